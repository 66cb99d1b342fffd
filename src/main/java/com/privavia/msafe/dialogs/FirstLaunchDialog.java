/*
 * Builds the first-launch help dialog in one of two modes chosen by the ready flag. When ready, it
 * reveals the ready and greetings texts, and its Next button hands control to the host through
 * onFirstLaunchNext. Otherwise it shows the help with a plain OK button that only dismisses. The
 * flag is read once, inside onCreateDialog, so setReady must be called before the dialog is
 * created for it to take effect.
 */
package com.privavia.msafe.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.privavia.msafe.pro.R;

public final class FirstLaunchDialog extends BaseDialogFragment {
    private FirstLaunchListener listener;

    private boolean ready;

    public interface FirstLaunchListener {
        void onFirstLaunchNext();
    }

    @Override
    protected void onContextAttached(Context context) {
        // There is no null check here: the host context must implement FirstLaunchListener or the
        // cast throws ClassCastException.
        this.listener = (FirstLaunchListener)context;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.help, null);
        builder.setView(dialogView);
        TextView readyTextView = (TextView)dialogView.findViewById(R.id.textViewFirstLaunchTextReady);
        TextView greetingsTextView = (TextView)dialogView.findViewById(R.id.textViewFirstLaunchGreetings);
        int okText = 0;
        DialogInterface.OnClickListener okOnClickListener = null;
        // When not ready, the two text views keep whatever visibility the help layout gives them.
        if (this.ready) {
            readyTextView.setVisibility(View.VISIBLE);
            greetingsTextView.setVisibility(View.VISIBLE);
            okText = R.string.buttonNext;
            okOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    listener.onFirstLaunchNext();
                }
            };
        } else {
            okText = R.string.button_ok;
            okOnClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    FirstLaunchDialog.this.dismiss();
                }
            };
        }
        builder.setPositiveButton(okText, okOnClickListener);
        return builder.create();
    }
}
