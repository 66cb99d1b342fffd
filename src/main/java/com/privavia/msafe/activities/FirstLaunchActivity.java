/*
 * Runs first-launch setup through two dialogs: onCreate shows an introduction dialog, whose next
 * callback opens a non-cancelable password dialog. The password callback stores the master
 * password and starts MainActivity, while cancelling the password dialog finishes this activity.
 * Results come back through the dialogs' listener interfaces, which this activity implements.
 */
package com.privavia.msafe.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.privavia.msafe.core.PreferenceStore;
import com.privavia.msafe.core.SessionManager;
import com.privavia.msafe.credentials.CredentialStore;
import com.privavia.msafe.dialogs.FirstLaunchDialog;
import com.privavia.msafe.dialogs.SetPasswordDialog;
import com.privavia.msafe.pro.R;

public final class FirstLaunchActivity extends Activity implements FirstLaunchDialog.FirstLaunchListener, SetPasswordDialog.SetPasswordListener {
    private static final String TAG = FirstLaunchActivity.class.getSimpleName();

    /**
     * Holder object with only private construction and no members of its own.
     */
    public static final Companion Companion = new Companion(null);

    @Override
    public void onFirstLaunchNext() {
        SetPasswordDialog dialog = new SetPasswordDialog();
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "NoticeDialogFragment");
    }

    @Override
    public void onPasswordSet(String password) {
        // Throws if password is null, before any preference or store is touched.
        Intrinsics.checkParameterIsNotNull(password, "password");

        Log.d(TAG, "setting new password");

        PreferenceStore.clearFirstLaunch();

        CredentialStore store = new CredentialStore(this);
        // The store is opened only for setting the master password and closed straight after.
        store.open();
        store.setMasterPassword(password);
        store.close();

        Toast.makeText(this, R.string.passwordSaved, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, MainActivity.class);
        SessionManager.resetTimer();
        // This activity is not finished here, so it stays on the back stack beneath MainActivity.
        startActivity(intent);
    }

    @Override
    public void onPasswordCancelled() {
        Log.d(TAG, "canceled");
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.empty);
        FirstLaunchDialog dialog = new FirstLaunchDialog();
        // setReady(true) is applied before show; the dialog reports back through
        // onFirstLaunchNext.
        dialog.setReady(true);
        dialog.show(getFragmentManager(), "NoticeDialogFragment");
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
