/*
 * Confirms a password reset with the OK-only warning base. The message is replaced and the
 * checkbox hidden, so OK simply relays to the host's onResetPasswordConfirmed; this base dialog
 * has no Cancel button.
 */
package com.privavia.msafe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.privavia.msafe.pro.R;

public final class ResetPasswordDialog extends WarningDialog {
    private ResetPasswordListener listener;

    public interface ResetPasswordListener {
        void onResetPasswordConfirmed();
    }

    @Override
    protected void onDoNotShowChecked() {
    }

    @Override
    protected void onContextAttached(Context context) {
        if (context != null) {
            // The host must implement ResetPasswordListener or this cast throws
            // ClassCastException. A null context leaves the listener unset.
            this.listener = (ResetPasswordListener)context;
        }
    }

    @Override
    protected void onConfirm() {
        listener.onResetPasswordConfirmed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        this.warningText.setText(R.string.resetPasswordWarning);
        this.doNotShowCheckBox.setVisibility(View.GONE);
        return dialog;
    }
}
