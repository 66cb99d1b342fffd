/*
 * List adapter showing credentials from CredentialCache as rows of title and username, sorted once
 * when the adapter is built. Positions index that sorted list, so getAccount, getCheckedIds and
 * getView agree on which credential a row is.
 */
package com.privavia.msafe.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privavia.msafe.credentials.Credential;
import com.privavia.msafe.credentials.CredentialCache;
import com.privavia.msafe.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;
    private List<Credential> accounts;

    public AccountListAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        loadAccounts();
    }

    private void loadAccounts() {
        // Sorts the list returned by getAll in place, in Credential's natural order; nothing in
        // this adapter reloads it later.
        this.accounts = CredentialCache.INSTANCE.getAll();
        // Sorted here so positions used by getAccount and getCheckedIds match the displayed
        // rows.
        Collections.sort(this.accounts);
    }

    public Credential getAccount(int position) {
        return accounts.get(position);
    }

    /**
     * The checked array may also hold positions marked false, which are skipped; e.g. {0:true,
     * 2:false, 3:true} yields the string ids of the credentials at positions 0 and 3.
     */
    public String[] getCheckedIds(SparseBooleanArray checked) {
        List<String> checkedItems = new ArrayList<String>();
        for (int i = 0; i < checked.size(); i++) {
            int position = checked.keyAt(i);
            if (checked.get(position)) {
                checkedItems.add("" + accounts.get(position).getId());
            }
        }
        return checkedItems.toArray(new String[checkedItems.size()]);
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        // Both getItem and getItemId return the position itself, not the credential or its id.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is, and only its two text views are refilled.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.list_row, null);
        }
        TextView textViewUsername = (TextView) vi.findViewById(R.id.textViewUsername);
        TextView textViewTitle = (TextView) vi.findViewById(R.id.textViewService);

        Credential credential = accounts.get(position);

        // Setting all values in listView
        textViewTitle.setText(credential.getTitle());
        textViewUsername.setText(credential.getUsername());
        return vi;
    }
}
