/*
 * Forwards the fragment's attach event to an overridable hook, only after the framework's own
 * onAttach has run.
 */
package com.privavia.msafe.dialogs;

import android.app.DialogFragment;
import android.content.Context;

/**
 * Base of every dialog. onContextAttached runs when the fragment attaches to its activity, so
 * subclasses can take their listener from it. Does nothing by default.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs after super, so a subclass sees a fully attached fragment.
        onContextAttached(context);
    }

    protected void onContextAttached(Context context) {
    }
}
