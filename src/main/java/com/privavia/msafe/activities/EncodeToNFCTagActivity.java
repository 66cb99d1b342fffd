/*
 * Writes credential data to an NFC tag while this activity is in the foreground. onCreate reads
 * what to write from the launching intent. onResume checks the session, turns on foreground
 * dispatch and shows a "touch tag" prompt. The tag then arrives through onNewIntent, which calls
 * writeTag and finishes the activity afterwards. writeTag either writes a list of credentials,
 * looked up by id, as one message with a record per credential, or tries four pre-encoded single
 * strings in a fixed order until one fits the tag. Tags without NDEF are formatted with the
 * message when they allow it, and each outcome is reported by a toast.
 */
package com.privavia.msafe.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.privavia.msafe.core.CredentialCodec;
import com.privavia.msafe.core.SessionManager;
import com.privavia.msafe.credentials.CredentialCache;
import com.privavia.msafe.credentials.CredentialStore;
import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.pro.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EncodeToNFCTagActivity extends Activity {
    private static final String TAG = EncodeToNFCTagActivity.class.getSimpleName();

    /**
     * Single-credential payloads read from the launching intent; writeSingleContents tries them in
     * the order encodedContents, encodedContentsNoBase64, encodedServiceAndPassword,
     * encodedPassword.
     */
    private String encodedContents;
    private String encodedContentsNoBase64;
    private String encodedPassword;
    private String encodedServiceAndPassword;
    /**
     * When true, the ids in multipleContents are looked up in CredentialCache instead of being
     * read from the CredentialStore database.
     */
    private boolean temporary;

    /**
     * Credential ids to write as one multi-record message; when non-null this takes precedence
     * over the single-content fields.
     */
    private String[] multipleContents;

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] intentFilters;
    /**
     * True only between enableDispatch and disableDispatch; onNewIntent ignores tag intents while
     * it is false.
     */
    private boolean foregroundEnabled = false;

    /**
     * Wraps one string in a list so the same record-building path as the multi-credential write is
     * used, giving a message with exactly one record.
     */
    private NdefMessage createSingleMessage(String content) {
        List<String> list = new ArrayList<String>();
        list.add(content);
        return createMessage(list);
    }

    private NdefMessage createMessage(List<String> contentsList) {
        // prepare a list of NDEF Records
        List<NdefRecord> records = new ArrayList<NdefRecord>();
        for (String content : contentsList) {
            // getBytes() uses the platform default charset, so the payload size in bytes can
            // exceed the string length for non-ASCII text.
            byte[] payload = content.getBytes();
            // Each string becomes a MIME record of type text/plain with an empty id, and records
            // keep the order of the input list.
            NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/plain".getBytes(), new byte[0], payload);
            records.add(record);
        }

        // prepare the message
        NdefMessage message = new NdefMessage(records.toArray(new NdefRecord[records.size()]));
        return message;
    }

    private void enableDispatch() {
        foregroundEnabled = true;

        intentFilters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };

        // Foreground dispatch may only be enabled while the activity is resumed, which is why this
        // is reached from onResume.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
    }

    /**
     * The path depends only on whether MULTIPLE_CONTENTS was supplied; exceptions propagate to
     * onNewIntent, which reports them and finishes.
     */
    private void writeTag(Tag tag) throws FormatException, IOException {
        if (multipleContents != null) {
            writeMultipleContents(tag);
        } else {
            writeSingleContents(tag);
        }
    }

    /**
     * Called when the waiting prompt is cancelled; clearing the flag makes any tag intent that
     * still arrives be ignored.
     */
    private void disableDispatch() {
        foregroundEnabled = false;
        nfcAdapter.disableForegroundDispatch(this);
    }

    private void writeMultipleContents(Tag tag) throws FormatException, IOException {
        CredentialStore store = new CredentialStore(this);

        List<Credential> credentials;
        // Temporary credentials come from the in-memory cache; the others are read from the store,
        // which is opened only for this lookup and closed again.
        if (temporary) {
            credentials = CredentialCache.INSTANCE.findByIds(multipleContents);
        } else {
            store.open();
            credentials = store.getCredentials(multipleContents);
            store.close();
        }

        List<String> encodedCredentials = new ArrayList<String>();
        for (Credential credential : credentials) {
            // Each credential is encoded with encodeVersion2 and false as its second argument, and
            // becomes one record of the message.
            String encoded = CredentialCodec.encodeVersion2(credential, false);
            encodedCredentials.add(encoded);
        }

        int size;
        NdefMessage message = createMessage(encodedCredentials);
        // The whole message's byte length is compared with the tag capacity; this path has no
        // shorter fallback, so a tag that is too small keeps its old contents.
        size = message.toByteArray().length;

        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            ndef.connect();
            int maxSize = ndef.getMaxSize();
            if (!ndef.isWritable()) {
                Toast toast = Toast.makeText(this, R.string.tagIsReadOnly, Toast.LENGTH_LONG);
                toast.show();
                return;
            } else {
                // Example: a 400-byte message for three credentials on a tag with a 300-byte
                // capacity takes this branch and nothing is written.
                if (maxSize < size) {
                    Toast toast = Toast.makeText(this, getString(R.string.tagSizeTooSmallForMultipleMessage), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                } else {
                    ndef.writeNdefMessage(message);
                    Toast toast = Toast.makeText(this, R.string.wroteContentsToTag, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
        } else {
            NdefFormatable format = NdefFormatable.get(tag);
            if (format != null) {
                try {
                    format.connect();
                    // The tag is formatted and given the message in one step; format failures are
                    // caught here and shown as a toast instead of reaching onNewIntent.
                    format.format(message);
                    Toast toast = Toast.makeText(this, R.string.formattedTagAndWroteContents, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                } catch (IOException e) {
                    Log.e(TAG, "error formatting NFC tag", e);
                    Toast toast = Toast.makeText(this, R.string.failedToFormatTag, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.tagDoesNotSupportNDEF, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

        }
    }

    private void writeSingleContents(Tag tag) throws FormatException, IOException {
        // All four candidate messages are built first so their serialized sizes can be compared
        // with the tag capacity before anything is written.
        NdefMessage m1 = createSingleMessage(encodedContents);
        NdefMessage m2 = createSingleMessage(encodedContentsNoBase64);
        NdefMessage m3 = createSingleMessage(encodedServiceAndPassword);
        NdefMessage m4 = createSingleMessage(encodedPassword);

        int size1 = m1.toByteArray().length;
        int size2 = m2.toByteArray().length;
        int size3 = m3.toByteArray().length;
        int size4 = m4.toByteArray().length;

        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            ndef.connect();
            int maxSize = ndef.getMaxSize();
            if (!ndef.isWritable()) {
                Toast toast = Toast.makeText(this, R.string.tagIsReadOnly, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // The too-small text is shown only when every candidate is larger than the tag; #1 and
            // #2 in it are replaced with the capacity and the size of m1.
            if (maxSize < size1 && maxSize < size2 && maxSize < size4 && maxSize < size3) {
                String message = getString(R.string.tagSizeTooSmallMessage).replace("#1", ndef.getMaxSize() + "").replace("#2", size1 + "");

                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            // fall back to shorter contents when the tag is too small
            NdefMessage message;
            Toast toast;
            // Candidates are taken in order, the first one smaller than the capacity wins.
            // Example: capacity 200 and sizes 300, 250, 180, 90 select m3 and warn that the
            // username was not saved.
            if (maxSize > size1) {
                message = m1;
                toast = Toast.makeText(this, R.string.wroteContentsToTag, Toast.LENGTH_LONG);
            } else if (maxSize > size2) {
                message = m2;
                toast = Toast.makeText(this, R.string.wroteContentsToTag, Toast.LENGTH_LONG);
            } else if (maxSize > size3) {
                message = m3;
                toast = Toast.makeText(this, R.string.tagSizeTooSmallUsernameNotSaved, Toast.LENGTH_LONG);
            } else {
                message = m4;
                toast = Toast.makeText(this, R.string.tagSizeTooSmallUsernameAndServiceNotSaved, Toast.LENGTH_LONG);
            }

            ndef.writeNdefMessage(message);
            // Shown only once the write went through; a failed write shows its own message.
            toast.show();
        } else {
            NdefFormatable format = NdefFormatable.get(tag);
            if (format != null) {
                try {
                    format.connect();
                    // Formatting always writes m1, the first candidate, without the size-based
                    // choice used on the NDEF path.
                    format.format(m1);
                    Toast.makeText(this, R.string.formattedTagAndWroteContents, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    Log.e(TAG, "error formatting NFC tag", e);
                    Toast.makeText(this, R.string.failedToFormatTag, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.tagDoesNotSupportNDEF, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.empty);

        Intent intent = getIntent();
        // getStringArrayExtra returns null when the extra is absent, which sends writeTag down the
        // single-content path.
        this.multipleContents = intent.getStringArrayExtra("MULTIPLE_CONTENTS");
        this.encodedContents = intent.getStringExtra("ENCODED_CONTENTS");
        this.temporary = intent.getBooleanExtra("TEMPORARY", false);

        this.encodedContentsNoBase64 = intent.getStringExtra("ENCODED_CONTENTS_NO_BASE64");
        this.encodedPassword = intent.getStringExtra("ENCODED_PASSWORD_NO_BASE64");
        this.encodedServiceAndPassword = intent.getStringExtra("ENCODED_SERVICE_AND_PASSWORD_NO_BASE64");

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The PendingIntent reopens this same activity with SINGLE_TOP, so a discovered tag is
        // delivered to onNewIntent of the running instance rather than to a new one.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        this.intentFilters = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Intents that arrive while dispatch is off, or that carry another action, are ignored and
        // the activity stays open.
        if (foregroundEnabled && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            try {
                this.writeTag(tag);
            } catch (Exception e) {
                Log.e(TAG, "error writing to tag", e);
                Toast toast = Toast.makeText(this, R.string.failedToWriteToNFCTag, Toast.LENGTH_LONG);
                toast.show();
            } finally {
                // finish runs after success, a reported failure or an exception alike, so one tag
                // touch ends the activity.
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A locked session closes the activity without writing, and a timed-out one shows a
        // non-cancelable dialog whose OK button finishes it; dispatch is enabled only when neither
        // applies.
        if (SessionManager.isLocked()) {
            finish();
        } else if (SessionManager.checkTimeout()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.msg_timeout));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        } else {
            this.enableDispatch();

            String message = getString(R.string.touchTagToDevice);
            // Cancelling the prompt, for example with the back key, turns dispatch off before
            // finishing.
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(message).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    EncodeToNFCTagActivity.this.disableDispatch();
                    EncodeToNFCTagActivity.this.finish();
                }
            }).create();
            dialog.show();
        }
    }
}
