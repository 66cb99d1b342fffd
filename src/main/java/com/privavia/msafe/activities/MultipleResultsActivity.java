/*
 * Lists credentials through AccountListAdapter and lets the user export a multiple selection.
 * Tapping an item opens EncodeActivity for that one credential, marked temporary. Checking items
 * starts a contextual action mode whose save action opens TargetSelectDialog, and the dialog's
 * callbacks export the checked ids to an NFC tag, a PDF or the device. Each export callback ends
 * the action mode whether or not it succeeded, and shows any exception message as a toast.
 * onResume either hides the list behind a timeout dialog or rebuilds the adapter.
 */
package com.privavia.msafe.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import com.privavia.msafe.adapters.AccountListAdapter;
import com.privavia.msafe.core.PdfExporter;
import com.privavia.msafe.core.SessionManager;
import com.privavia.msafe.core.ShareHelper;
import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.credentials.CredentialCache;
import com.privavia.msafe.dialogs.TargetSelectDialog;
import com.privavia.msafe.pro.R;

import java.util.List;

public final class MultipleResultsActivity extends Activity implements TargetSelectDialog.TargetSelectListener {
    private ListView listView;
    private AccountListAdapter credentialAdapter;

    /**
     * Set in onCreateActionMode; the target callbacks use it to close the selection bar when they
     * finish.
     */
    private ActionMode actionMode;
    private NfcAdapter nfcAdapter;
    /**
     * Whether the device has NFC hardware; nfcAdapter is fetched only when it does, and both
     * decide whether the tag target is offered.
     */
    private boolean nfcAvailable;

    @Override
    public void onTagSelected() {
        try {
            // Checked list positions are mapped to credential ids by the adapter before NFC
            // encoding is started for them.
            String[] selection = credentialAdapter.getCheckedIds(listView.getCheckedItemPositions());
            ShareHelper.startNfcEncoding(this, selection, true);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            // The action mode ends after success or failure alike; this relies on actionMode
            // having been set when the mode was created.
            actionMode.finish();
        }
    }

    @Override
    public void onPdfSelected() {
        try {
            String[] selection = credentialAdapter.getCheckedIds(listView.getCheckedItemPositions());
            Intrinsics.checkExpressionValueIsNotNull(selection, "selection");
            // Selected credentials are resolved by id from the in-memory cache, rendered to a PDF
            // URI, and handed to PdfExporter to send.
            List<Credential> list = CredentialCache.INSTANCE.findByIds(selection);
            Uri uri = ShareHelper.buildPdfUri(this, list);
            PdfExporter.sendPdf(this, uri, null);
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            actionMode.finish();
        }
    }

    /**
     * Left empty because the file target is disabled when the dialog is built in
     * onActionItemClicked.
     */
    @Override
    public void onFileSelected() {
    }

    @Override
    public void onDeviceSelected() {
        try {
            String[] selection = credentialAdapter.getCheckedIds(listView.getCheckedItemPositions());
            Intrinsics.checkExpressionValueIsNotNull(selection, "selection");
            List<Credential> list = CredentialCache.INSTANCE.findByIds(selection);
            ShareHelper.saveEntries(this, list);
            // After saving to the device the activity finishes, and the finally block still ends
            // the action mode.
            finish();
        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            actionMode.finish();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.multiple_results);
        setTitle(R.string.tagContents);
        nfcAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        if (nfcAvailable)
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        listView = (ListView) findViewById(R.id.listview);
        // Checking an item starts the action mode handled by the listener below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                // A single tap opens one credential, flagged temporary and not new, with request
                // code 1.
                Intent intent = new Intent(MultipleResultsActivity.this, EncodeActivity.class);
                Credential credentials = credentialAdapter.getAccount(position);
                Intrinsics.checkExpressionValueIsNotNull(credentials, "credentials");
                intent.putExtra("CREDENTIAL_ID", credentials.getId());
                intent.putExtra("TEMPORARY", true);
                intent.putExtra("NEW", false);
                startActivityForResult(intent, 1);
            }
        });
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            public void onDestroyActionMode(android.view.ActionMode mode) {
                Intrinsics.checkParameterIsNotNull(mode, "mode");
            }

            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                Intrinsics.checkParameterIsNotNull(mode, "mode");
                Intrinsics.checkParameterIsNotNull(menu, "menu");
                mode.getMenuInflater().inflate(R.menu.multiple_results_selection, menu);
                actionMode = mode;
                return true;
            }

            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                Intrinsics.checkParameterIsNotNull(mode, "mode");
                Intrinsics.checkParameterIsNotNull(menu, "menu");
                // Returning false tells the framework the menu did not need updating.
                return false;
            }

            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                Intrinsics.checkParameterIsNotNull(mode, "mode");
                Intrinsics.checkParameterIsNotNull(item, "item");
                // Only the save action is handled; other items return false so the framework can
                // process them.
                if (item.getItemId() != R.id.action_savePasswords)
                    return false;
                // The tag target needs both NFC hardware and an adapter; file export is always off
                // and device saving always on.
                boolean canWriteNfc = nfcAvailable && nfcAdapter != null;
                TargetSelectDialog dialog = new TargetSelectDialog();
                dialog.setTagEnabled(canWriteNfc);
                dialog.setFileEnabled(false);
                dialog.setDeviceEnabled(true);
                dialog.show(getFragmentManager(), "NoticeDialogFragment");
                return true;
            }

            public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
                String quantity;
                Intrinsics.checkParameterIsNotNull(mode, "mode");
                int count = listView.getCheckedItemCount();
                // A count of 0 leaves the title as it is. Example: with 3 items checked, #1 in the
                // plural text becomes 3.
                switch (count) {
                    case 0:
                        return;
                    case 1:
                        quantity = getString(R.string.selectedSingular);
                        break;
                    default:
                        String text = getString(R.string.selectedPlural);
                        Intrinsics.checkExpressionValueIsNotNull(text, "text");
                        quantity = new Regex("#1").replace(text, "" + count);
                }
                mode.setTitle(quantity);
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // On timeout the list is hidden before the dialog is shown so entries are not visible
        // behind it; OK finishes the activity.
        if (SessionManager.checkTimeout()) {
            listView.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.msg_timeout));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int i) {
                    finish();
                }
            });
            builder.show();
        } else {
            listView.setVisibility(View.VISIBLE);
            // The adapter is rebuilt on every resume that passes the timeout check, so
            // credentialAdapter stays null until the first such resume.
            credentialAdapter = new AccountListAdapter(this);
            listView.setAdapter(credentialAdapter);
            credentialAdapter.notifyDataSetChanged();
        }
    }
}
