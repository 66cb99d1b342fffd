/*
 * Shows the opening help as a warning with only an OK button. If the do-not-show checkbox is
 * ticked when OK is pressed, the help-on-opening preference is disabled; confirming does nothing
 * else.
 */
package com.privavia.msafe.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.privavia.msafe.core.PreferenceStore;
import com.privavia.msafe.pro.R;

public class HelpOnOpeningDialog extends WarningDialog {

    @Override
    protected void onDoNotShowChecked() {
        PreferenceStore.disableHelpOnOpening();
    }

    @Override
    protected void onConfirm() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        warningText.setText(R.string.helpOnOpening);
        return dialog;
    }
}
