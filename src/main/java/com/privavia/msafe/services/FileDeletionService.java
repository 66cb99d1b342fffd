/*
 * On the IntentService worker thread, takes a directory path from the filesDir extra and has
 * SessionManager clear it; an intent without that extra clears nothing.
 */
package com.privavia.msafe.services;

import android.app.IntentService;
import android.content.Intent;

import com.privavia.msafe.core.SessionManager;

public class FileDeletionService extends IntentService {
    public FileDeletionService(){
        super("FileDeletionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filesDir = intent.getStringExtra("filesDir");
        if (filesDir != null) {
            SessionManager.clearDirectory(filesDir);
        }

        stopSelf();
    }
}
