/*
 * Confirms deleting a password with the OK/Cancel warning base dialog. The message is swapped in
 * and the checkbox hidden, so OK only relays to the host's onDeletePasswordConfirmed and Cancel
 * just dismisses.
 */
package com.privavia.msafe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.privavia.msafe.pro.R;

public final class DeletePasswordDialog extends WarningWithCheckboxDialog {

    private DeletePasswordListener listener;

    public interface DeletePasswordListener {
        void onDeletePasswordConfirmed();
    }

    @Override
    protected void onConfirm() {
        listener.onDeletePasswordConfirmed();
    }

    @Override
    protected void onContextAttached(Context context) {
        if (context != null) {
            // Casting throws ClassCastException unless the host implements DeletePasswordListener.
            // A null context skips the assignment.
            this.listener = (DeletePasswordListener)context;
        }
    }

    @Override
    protected void onDoNotShowChecked() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        this.warningText.setText(R.string.deletePasswordWarning);
        this.doNotShowCheckBox.setVisibility(View.GONE);
        return dialog;
    }
}
