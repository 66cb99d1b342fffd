/*
 * Base for warning dialogs that offer only an OK button. It inflates the shared warning layout and
 * exposes its text view and do-not-show checkbox to subclasses. Subclasses set the message and may
 * hide the checkbox after calling super.onCreateDialog. On OK, a ticked checkbox triggers
 * onDoNotShowChecked before onConfirm runs.
 */
package com.privavia.msafe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privavia.msafe.pro.R;

public abstract class WarningDialog extends BaseDialogFragment {

    protected TextView warningText;

    protected abstract void onConfirm();

    protected abstract void onDoNotShowChecked();

    protected CheckBox doNotShowCheckBox;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.warning, null);

        builder.setView(dialogView);

        // These fields stay null until this method runs, so subclasses must call
        // super.onCreateDialog before touching them.
        this.warningText = (TextView)dialogView.findViewById(R.id.textViewWarning);
        this.doNotShowCheckBox = (CheckBox)dialogView.findViewById(R.id.checkBoxDoNotShow);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(doNotShowCheckBox.isChecked()) onDoNotShowChecked();
                onConfirm();
            }
        });

        return builder.create();
    }
}
