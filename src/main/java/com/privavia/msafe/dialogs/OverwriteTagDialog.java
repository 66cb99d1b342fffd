/*
 * Warns before a tag's contents are overwritten, using the OK-only warning base with its checkbox
 * left visible. On OK, a ticked checkbox first disables this warning through PreferenceStore, and
 * then the host's onOverwriteTagConfirmed runs.
 */
package com.privavia.msafe.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.privavia.msafe.core.PreferenceStore;
import com.privavia.msafe.pro.R;

public class OverwriteTagDialog extends WarningDialog {

    private OverwriteTagListener mListener;

    @Override
    protected void onDoNotShowChecked() {
        PreferenceStore.disableOverwriteTagContentsWarning();
    }

    @Override
    public void onContextAttached(Context context) {
        // The cast throws ClassCastException unless the host implements OverwriteTagListener.
        if(context != null) mListener = (OverwriteTagListener)context;
    }

    @Override
    protected void onConfirm() {
        mListener.onOverwriteTagConfirmed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        warningText.setText(R.string.overwriteTagWarning);
        return dialog;
    }

    public interface OverwriteTagListener {
        void onOverwriteTagConfirmed();
    }
}
