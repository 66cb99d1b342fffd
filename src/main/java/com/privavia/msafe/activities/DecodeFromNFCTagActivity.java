/*
 * Screen that, while in the foreground, captures NFC tags carrying text/plain NDEF data and turns
 * their record payloads into credentials through CredentialCodec.decodeAny. onCreate prepares the
 * pending intent and filter, onResume checks SessionManager before enabling foreground dispatch
 * and prompting for a tag, and onPause turns dispatch off again. A tag then arrives in
 * onNewIntent: one record opens ResultActivity with the credential in extras, and several records
 * refill CredentialCache and open MultipleResultsActivity. Any failure while decoding shows a
 * warning and closes the screen.
 */
package com.privavia.msafe.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.privavia.msafe.core.CredentialCodec;
import com.privavia.msafe.core.SessionManager;
import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.credentials.CredentialCache;
import com.privavia.msafe.pro.R;

public class DecodeFromNFCTagActivity extends Activity {
    private static final String TAG = DecodeFromNFCTagActivity.class.getName();
    /**
     * These three are built in onCreate and used by enableNfcForeground each time onResume gets
     * past the session checks.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;

    private void enableNfcForeground() {
        this.nfcAdapter.enableForegroundDispatch(this, this.pendingIntent, this.intentFilters, null);
    }

    /**
     * Accepts tag- or NDEF-discovered intents; a tag with no NDEF extras yields one message
     * holding a single empty TNF_UNKNOWN record, and any other action finishes the activity and
     * returns null.
     */
    private NdefMessage[] parseNdefMessages(Intent intent) {
        String action = intent.getAction();
        NdefMessage[] msgs = null;
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMsgs = intent
                    .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = (NdefMessage) rawMsgs[i];
                }
            } else {
                // Unknown tag type
                byte[] empty = new byte[]{};
                NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN,
                        empty, empty, empty);
                NdefMessage msg = new NdefMessage(
                        new NdefRecord[]{record});
                msgs = new NdefMessage[]{msg};
            }
        } else {
            Log.d(TAG, "Unknown intent.");
            finish();
        }
        return msgs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        super.setContentView(R.layout.empty);

        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // SINGLE_TOP makes a dispatched tag reach this running instance through onNewIntent
            // instead of starting a new one.
            Intent nfcIntent = new Intent(this, this.getClass()).addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, nfcIntent, 0);
            IntentFilter iFilter = new IntentFilter(
                    NfcAdapter.ACTION_NDEF_DISCOVERED);
            // Only NDEF-discovered intents whose record has MIME type text/plain match.
            iFilter.addDataType("text/plain");
            intentFilters = new IntentFilter[]{iFilter};
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "error decoding from NFC tag", ex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                // Only the first message is read; this branch always passes NDEF_DISCOVERED, so
                // parseNdefMessages returns a non-null array here.
                NdefMessage[] msgs = parseNdefMessages(intent);
                NdefMessage msg = msgs[0];
                int count = msg.getRecords().length;

                Intent retIntent = null;

                if (count > 1) {
                    // Cleared first so the list holds only this tag's credentials; if a later
                    // record fails to decode, the ones already added stay in the cache.
                    CredentialCache.INSTANCE.clear();
                    //there are more than 1 records
                    for (int i = 0; i < count; i++) {
                        // Payload bytes become text with the platform default charset.
                        String enc = new String(msg.getRecords()[i].getPayload());
                        Credential credential = CredentialCodec.decodeAny(enc);
                        CredentialCache.INSTANCE.add(credential);
                    }

                    retIntent = new Intent(this, MultipleResultsActivity.class);
                } else {
                    String enc = new String(msg.getRecords()[0].getPayload());
                    retIntent = new Intent(this, ResultActivity.class);
                    Credential c = CredentialCodec.decodeAny(enc);

                    // The service name travels as SERVICE, taken from the credential's title.
                    retIntent.putExtra("USERNAME", c.getUsername());
                    retIntent.putExtra("PASSWORD", c.getPassword());
                    retIntent.putExtra("SERVICE", c.getTitle());
                    retIntent.putExtra("NEW", false);
                }

                startActivityForResult(retIntent, 1);
            }
        } catch (Exception ex) {
            // Any exception in this handler shows the decryption warning and ends the activity.
            Toast.makeText(this, R.string.decryptionFailedWarning, Toast.LENGTH_LONG)
                    .show();

            this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A locked session closes the screen, and a timed-out one waits for OK on a non-cancelable
        // dialog; in both cases dispatch is not enabled, so no tag is read.
        if (SessionManager.isLocked()) {
            this.finish();

            return;
        } else if (SessionManager.checkTimeout()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.app_name));
            builder.setMessage(this.getString(R.string.msg_timeout));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            DecodeFromNFCTagActivity.this.finish();
                        }
                    });

            builder.show();

            return;
        }


        enableNfcForeground();

        String message = getString(R.string.touchTagToDevice);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Cancelling the prompt, for example with Back, finishes the activity.
        builder.setTitle(message).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // user clicked cancel
                        DecodeFromNFCTagActivity.this.finish();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
