/*
 * Lets the user pick an export format and hands the choice to MainActivity. A spinner filled from
 * the export_extensions array drives a warning label: the label is shown for the TXT format and
 * hidden for MSAFE or when nothing is selected. Pressing Export closes the dialog and calls
 * exportToFile with the format that matches the spinner's current position.
 */
package com.privavia.msafe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.privavia.msafe.activities.MainActivity;
import com.privavia.msafe.core.ExportFormat;
import com.privavia.msafe.pro.R;

public class ExportDialog extends BaseDialogFragment {

    private AlertDialog dialog;

    private MainActivity activity;

    @Override
    public void onContextAttached(Context context) {
        // The host must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        activity = (MainActivity)context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.export_dialog, null);
        builder.setView(dialogView);

        builder.setTitle(getString(R.string.export));

        final TextView importWarningView = (TextView)dialogView.findViewById(R.id.textViewImportWarning);

        final Spinner spinner = (Spinner)dialogView.findViewById(R.id.spinnerExportExtensions);

        // The spinner position is later used directly as the ExportFormat code, so the order of
        // entries in export_extensions must match the codes that fromCode maps.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.export_extensions, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ExportFormat extension = ExportFormat.fromCode(i);
                // Only MSAFE and TXT are handled; any other format leaves the label's visibility
                // as it was.
                switch (extension) {
                    case MSAFE:
                        importWarningView.setVisibility(View.GONE);
                        break;

                    case TXT:
                        importWarningView.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                importWarningView.setVisibility(View.GONE);
            }
        });

        builder.setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                dismiss();

                // The format is read again from the spinner position here rather than taken from
                // the last onItemSelected callback.
                ExportFormat format = ExportFormat.fromCode(spinner.getSelectedItemPosition());
                activity.exportToFile(format);
            }
        });

        dialog = builder.create();

        return dialog;
    }
}
