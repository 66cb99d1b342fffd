package com.privavia.msafe.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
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

/**
 * Lists entries whose selected ids are resolved through CredentialCache. Tapping an entry opens it
 * in EncodeActivity. Multi-select opens an action mode whose save action offers tag, PDF or device
 * targets.
 */
public final class MultipleResultsActivity extends Activity implements TargetSelectDialog.TargetSelectListener {
    private ListView listView;
    private AccountListAdapter credentialAdapter;

    private ActionMode actionMode;
    private NfcAdapter nfcAdapter;
    private boolean nfcAvailable;

    /**
     * In each target handler, any failure becomes a toast with the exception message. The action
     * mode is always finished in finally. actionMode is set in onCreateActionMode, so these
     * handlers run only while the mode is open.
     */
    @Override
    public void onTagSelected() {
        try {
            AccountListAdapter adapter = credentialAdapter;
            if (adapter == null)
                Intrinsics.throwNpe();
            ListView view = listView;
            if (view == null)
                Intrinsics.throwNpe();
            String[] selection = adapter.getCheckedIds(view.getCheckedItemPositions());
            ShareHelper.startNfcEncoding((Activity) this, selection, true);
        } catch (Exception e) {
            Toast.makeText((Context) this, (CharSequence) e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            ActionMode it = actionMode;
            if (it == null)
                Intrinsics.throwNpe();
            it.finish();
        }
    }

    @Override
    public void onPdfSelected() {
        try {
            AccountListAdapter adapter2 = credentialAdapter;
            if (adapter2 == null)
                Intrinsics.throwNpe();
            ListView view2 = listView;
            if (view2 == null)
                Intrinsics.throwNpe();
            String[] selection2 = adapter2.getCheckedIds(view2.getCheckedItemPositions());
            CredentialCache cache2 = CredentialCache.INSTANCE;
            Intrinsics.checkExpressionValueIsNotNull(selection2, "selection");
            List<Credential> list = cache2.findByIds(selection2);
            Uri uri = ShareHelper.buildPdfUri((Activity) this, list);
            PdfExporter.sendPdf((Activity) this, uri, null);
        } catch (Exception e2) {
            Toast.makeText((Context) this, (CharSequence) e2.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            ActionMode it2 = actionMode;
            if (it2 == null)
                Intrinsics.throwNpe();
            it2.finish();
        }
    }

    /**
     * Nothing to do here, because the file target is always disabled in onActionItemClicked.
     */
    @Override
    public void onFileSelected() {
    }

    @Override
    public void onDeviceSelected() {
        try {
            AccountListAdapter adapter = credentialAdapter;
            if (adapter == null)
                Intrinsics.throwNpe();
            ListView view = listView;
            if (view == null)
                Intrinsics.throwNpe();
            String[] selection = adapter.getCheckedIds(view.getCheckedItemPositions());
            CredentialCache cache = CredentialCache.INSTANCE;
            Intrinsics.checkExpressionValueIsNotNull(selection, "selection");
            List<Credential> list = cache.findByIds(selection);
            ShareHelper.saveEntries((Activity) this, list);
            // Of the three targets, only saving to the device also closes the activity.
            finish();
        } catch (Exception e) {
            Toast.makeText((Context) this, (CharSequence) e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            ActionMode it = actionMode;
            if (it == null)
                Intrinsics.throwNpe();
            it.finish();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate((Bundle) savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView((int) R.layout.multiple_results);
        setTitle((int) R.string.tagContents);
        // Without the NFC feature nfcAdapter stays null. The tag target is offered only when the
        // feature exists and an adapter was returned.
        nfcAvailable = getPackageManager().hasSystemFeature("android.hardware.nfc");
        if (nfcAvailable)
            nfcAdapter = NfcAdapter.getDefaultAdapter((Context) this);
        listView = (ListView) findViewById((int) R.id.listview);
        ListView it = listView;
        if (it == null)
            Intrinsics.throwNpe();
        // 3 is CHOICE_MODE_MULTIPLE_MODAL: checking an item starts the action mode handled by the
        // listener below.
        it.setChoiceMode(3);
        ListView it2 = listView;
        if (it2 == null)
            Intrinsics.throwNpe();
        it2.setOnItemClickListener((AdapterView.OnItemClickListener) new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                Intent intent = new Intent((Context) MultipleResultsActivity.this, EncodeActivity.class);
                AccountListAdapter adapter = getCredentialAdapter(MultipleResultsActivity.this);
                if (adapter == null)
                    Intrinsics.throwNpe();
                Credential credentials = adapter.getAccount(position);
                Intrinsics.checkExpressionValueIsNotNull((Object) credentials, "credentials");
                intent.putExtra("CREDENTIAL_ID", credentials.getId());
                // TEMPORARY is true because these entries are looked up in CredentialCache, as the
                // share handlers above also do.
                intent.putExtra("TEMPORARY", true);
                intent.putExtra("NEW", false);
                startActivityForResult(intent, 1);
            }
        });
        ListView it3 = listView;
        if (it3 == null)
            Intrinsics.throwNpe();
        it3.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            public void onDestroyActionMode(android.view.ActionMode mode) {
                Intrinsics.checkParameterIsNotNull((Object) mode, "mode");
            }

            public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
                Intrinsics.checkParameterIsNotNull((Object) mode, "mode");
                Intrinsics.checkParameterIsNotNull((Object) menu, "menu");
                MenuInflater it = mode.getMenuInflater();
                it.inflate((int) R.menu.multiple_results_selection, menu);
                // Kept so the target callbacks can close the mode once a target has run.
                actionMode = mode;
                return true;
            }

            public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
                Intrinsics.checkParameterIsNotNull((Object) mode, "mode");
                Intrinsics.checkParameterIsNotNull((Object) menu, "menu");
                // The menu never changes after creation, so no refresh is needed.
                return false;
            }

            public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {
                Intrinsics.checkParameterIsNotNull((Object) mode, "mode");
                Intrinsics.checkParameterIsNotNull((Object) item, "item");
                // Only the save action is handled. Any other item returns false.
                if (item.getItemId() != R.id.action_savePasswords)
                    return false;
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
                Intrinsics.checkParameterIsNotNull((Object) mode, "mode");
                ListView it = listView;
                if (it == null)
                    Intrinsics.throwNpe();
                int count = it.getCheckedItemCount();
                // At zero checked items the title is left alone. In modal mode the action mode
                // ends when the last item is unchecked. For several items, #1 is replaced by the
                // count, so 3 checked puts "3" in place of #1.
                switch (count) {
                    case 0:
                        return;
                    case 1:
                        quantity = getString(R.string.selectedSingular);
                        break;
                    default:
                        String text = getString(R.string.selectedPlural);
                        Intrinsics.checkExpressionValueIsNotNull((Object) text, "text");
                        quantity = new Regex("#1").replace((CharSequence) text, "" + count);
                }
                mode.setTitle(quantity);
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // The list is hidden before the timeout dialog so entries are not visible behind it. OK
        // closes the activity.
        if (SessionManager.checkTimeout()) {
            ListView it = listView;
            if (it == null)
                Intrinsics.throwNpe();
            it.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder((Context) this);
            builder.setTitle((CharSequence) getString(R.string.app_name));
            builder.setMessage((CharSequence) getString(R.string.msg_timeout));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int i) {
                    finish();
                }
            });
            builder.show();
        } else {
            ListView it3 = listView;
            if (it3 == null)
                Intrinsics.throwNpe();
            it3.setVisibility(View.VISIBLE);
            // The adapter is rebuilt on every resume, so returning from EncodeActivity shows the
            // current entries.
            credentialAdapter = new AccountListAdapter((Activity) this);
            ListView it2 = listView;
            if (it2 == null)
                Intrinsics.throwNpe();
            it2.setAdapter((ListAdapter) credentialAdapter);
            AccountListAdapter it4 = credentialAdapter;
            if (it4 == null)
                Intrinsics.throwNpe();
            it4.notifyDataSetChanged();
        }
    }

    /**
     * Static accessors that take the activity explicitly and expose its private fields to other
     * classes.
     */
    public static final AccountListAdapter getCredentialAdapter(MultipleResultsActivity activity) {
        return activity.credentialAdapter;
    }

    public static final void setActionMode(MultipleResultsActivity activity, ActionMode actionMode) {
        activity.actionMode = actionMode;
    }

    public static final ListView getListView(MultipleResultsActivity activity) {
        return activity.listView;
    }

    public static final boolean isNfcAvailable(MultipleResultsActivity activity) {
        return activity.nfcAvailable;
    }

    public static final NfcAdapter getNfcAdapter(MultipleResultsActivity activity) {
        return activity.nfcAdapter;
    }
}
