/*
 * Collects a new password twice and reports it to the host through SetPasswordListener. The OK
 * button is rewired once the dialog is shown, so that failed checks leave the dialog open. A
 * password under five characters, or a mismatched confirmation, only shows a toast. A valid
 * password is passed to onPasswordSet before the dialog closes. Cancel notifies
 * onPasswordCancelled and then dismisses.
 */
package com.privavia.msafe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.privavia.msafe.pro.R;

public class SetPasswordDialog extends BaseDialogFragment {

    private EditText passwordField;

    private EditText confirmField;

    private SetPasswordListener listener;

    @Override
    public void onContextAttached(Context context) {
        // There is no null check here: the host context must implement SetPasswordListener or the
        // cast throws ClassCastException.
        this.listener = (SetPasswordListener)context;
    }

    public interface SetPasswordListener {
        void onPasswordSet(String newPassword);
        void onPasswordCancelled();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.set_password, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.setPassword);

        passwordField = (EditText)dialogView.findViewById(R.id.editTextPassword);
        confirmField = (EditText)dialogView.findViewById(R.id.editTextPasswordConfirm);

        // An empty listener is still needed so that the builder creates the positive button; its
        // real handler is installed in onShow.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                listener.onPasswordCancelled();
                dismiss();
            }
        });

        // Create the AlertDialog object and return it
        final AlertDialog dialog = builder.create();
        // The button only exists once the dialog is shown. A View.OnClickListener set on it
        // replaces the AlertDialog handler that would otherwise dismiss the dialog on every click.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String pwd = passwordField.getText().toString();
                        String pwdConfirm = confirmField.getText().toString();

                        // Length is checked before equality, so "abcd" with a mismatched
                        // confirmation reports too short. "abcde" typed twice passes both checks.
                        if (pwd.length() < 5) {
                            Toast.makeText(getActivity(), R.string.passwordIsTooShort, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (!pwd.equals(pwdConfirm)) {
                            Toast.makeText(getActivity(), R.string.passwordsDoNotMatch, Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            listener.onPasswordSet(pwd);
                            dialog.dismiss();
                        }

                    }
                });
            }
        });

        return dialog;
    }
}
