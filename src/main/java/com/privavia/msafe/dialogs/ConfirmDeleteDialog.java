/*
 * Asks the user to confirm deleting a selection. It reuses the OK/Cancel warning layout from its
 * base, replaces the message and hides the checkbox. OK is forwarded to the hosting context
 * through ConfirmDeleteListener.
 */
package com.privavia.msafe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.privavia.msafe.pro.R;

public class ConfirmDeleteDialog extends WarningWithCheckboxDialog {

    private ConfirmDeleteListener mListener;

    public interface ConfirmDeleteListener {
        void onDeleteConfirmed();
    }

    @Override
    protected void onConfirm() {
        mListener.onDeleteConfirmed();
    }

    @Override
    public void onContextAttached(Context context) {
        // The host context must implement ConfirmDeleteListener, or this cast throws
        // ClassCastException. A null context leaves the listener unset.
        if(context != null) mListener = (ConfirmDeleteListener)context;
    }

    @Override
    protected void onDoNotShowChecked() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        warningText.setText(R.string.confirmDeleteSelection);
        doNotShowCheckBox.setVisibility(View.GONE);
        return dialog;
    }
}
