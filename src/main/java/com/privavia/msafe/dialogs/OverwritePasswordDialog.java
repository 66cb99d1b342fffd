/*
 * Asks for confirmation before a password is overwritten, using the OK/Cancel warning base with
 * the checkbox hidden. OK forwards to the host's onOverwritePasswordConfirmed, while Cancel just
 * dismisses.
 */
package com.privavia.msafe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.privavia.msafe.pro.R;

public class OverwritePasswordDialog extends WarningWithCheckboxDialog {

    private OverwritePasswordListener mListener;

    @Override
    protected void onConfirm() {
        mListener.onOverwritePasswordConfirmed();
    }

    public interface OverwritePasswordListener {
        void onOverwritePasswordConfirmed();
    }

    @Override
    public void onContextAttached(Context context) {
        // The host must implement OverwritePasswordListener or this cast throws
        // ClassCastException. With a null context the listener stays unset.
        if(context != null) mListener = (OverwritePasswordListener)context;
    }

    @Override
    protected void onDoNotShowChecked() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        warningText.setText(R.string.overwritePassword);
        doNotShowCheckBox.setVisibility(View.GONE);
        return dialog;
    }
}
