/*
 * Clears the clipboard by replacing its primary clip with an empty plain-text clip when started
 * with an intent that carries extras; in every case the service then stops itself.
 */
package com.privavia.msafe.services;

import android.app.IntentService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

public class ClipboardDeletionService extends IntentService {
    private static final String TAG = "ClipboardDeletionService";

    public ClipboardDeletionService(){
        super("ClipboardDeletionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any extras trigger the clearing; their contents are never read.
        if (intent.getExtras() != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            // Empty label and text, so the previously copied value is no longer the primary clip.
            ClipData clip = ClipData.newPlainText("", "");
            clipboard.setPrimaryClip(clip);
        }

        stopSelf();
    }
}
