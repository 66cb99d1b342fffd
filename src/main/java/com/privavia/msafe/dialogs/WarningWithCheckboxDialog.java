/*
 * Base for warning dialogs with both OK and Cancel buttons, built on the same warning layout as
 * WarningDialog. Subclasses reach the text view and checkbox through protected fields once
 * super.onCreateDialog has run, then set the message or hide the checkbox. OK calls
 * onDoNotShowChecked when the box is ticked and then onConfirm. Cancel only dismisses and calls
 * neither hook.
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

public abstract class WarningWithCheckboxDialog extends BaseDialogFragment {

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

        this.warningText = (TextView)dialogView.findViewById(R.id.textViewWarning);
        this.doNotShowCheckBox = (CheckBox)dialogView.findViewById(R.id.checkBoxDoNotShow);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The preference hook runs first, so it has already run by the time onConfirm
                // acts.
                if(doNotShowCheckBox.isChecked()) onDoNotShowChecked();
                onConfirm();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        return builder.create();
    }
}
