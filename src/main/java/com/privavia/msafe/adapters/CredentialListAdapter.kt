/*
 * Backs a list view of stored credentials. It reads every credential from CredentialStore, keeps
 * only those whose title contains the filter (ignoring case), sorts them, and shows each title and
 * username in a list_row view. Positions in the checked SparseBooleanArray index this filtered,
 * sorted list, so getCheckedIds and deleteChecked must run before the list is rebuilt.
 * deleteChecked then rebuilds the list itself.
 */
package com.privavia.msafe.adapters

import android.content.Context
import android.util.Log
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.privavia.msafe.activities.MainActivity
import com.privavia.msafe.credentials.Credential
import com.privavia.msafe.credentials.CredentialStore
import com.privavia.msafe.pro.R
import java.util.Collections

class CredentialListAdapter(private val activity: MainActivity) : BaseAdapter() {
    private var credentials: MutableList<Credential> = ArrayList()
    private var filter: String? = null

    init {
        // The inflater lives in the companion, so each new adapter overwrites it, and getView
        // depends on this line having run.
        inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        loadCredentials()
    }

    private fun loadCredentials() {
        val credentialStore = CredentialStore(
                activity)
        credentialStore.open()
        val loadedCredentials = credentialStore.allCredentials
        credentials = ArrayList()

        for (credential in loadedCredentials) {
            // Both sides are lowercased, so the filter "BANK" keeps the title "My bank". A null
            // filter keeps every credential.
            if (this.filter == null || credential.title.toLowerCase().contains(this.filter!!.toLowerCase())) {
                credentials.add(credential)
            }
        }

        // Sorting uses Credential's natural order, so positions follow the sorted order after
        // every reload.
        Collections.sort(credentials)
        credentialStore.close()
    }

    fun getCredential(position: Int): Credential {
        return credentials[position]
    }

    fun setFilter(filter: String) {
        this.filter = filter
        // The filter takes effect at once because the list is rebuilt from the store.
        this.loadCredentials()
    }

    fun getCheckedIds(checked: SparseBooleanArray): Array<String> {
        val ids = ArrayList<String>()

        val sz = checked.size()

        // keyAt returns every position that was ever toggled, and get(pos) keeps only those still
        // checked. For example, {1:true, 3:false} yields one id.
        for (i in 0..sz - 1) {
            val pos = checked.keyAt(i)

            if (checked.get(pos)) {
                val c = credentials[pos]

                // Each entry is the credential id as text, not its position.
                ids.add("" + c.id)
            }
        }
        return ids.toTypedArray()
    }

    fun deleteChecked(checked: SparseBooleanArray) {
        val credentialStore = CredentialStore(
                activity)
        credentialStore.open()

        val sz = checked.size()

        for (i in 0..sz - 1) {
            val pos = checked.keyAt(i)
            if (checked.get(pos)) {
                val c = credentials[pos]

                Log.i(TAG, "deleting credential " + c.title + "(position " + pos + ")")
                credentialStore.deleteCredential(c)
            }
        }

        credentialStore.close()
        // Deletions use positions from the list as it was before this reload, which then drops the
        // removed credentials.
        this.loadCredentials()
    }

    override fun getCount(): Int {
        return credentials.size
    }

    override fun getItem(position: Int): Any {
        // This returns the position boxed, not the credential; getCredential returns the object
        // itself.
        return Integer.valueOf(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, memView: View?, parent: ViewGroup): View {
        var convertView = memView

        if (convertView == null) {
            // A recycled view is reused as it is, and only its two texts are reset below.
            convertView = CredentialListAdapter.inflater!!.inflate(R.layout.list_row, null)
        }

        val username = convertView!!.findViewById(R.id.textViewUsername) as TextView
        val service = convertView.findViewById(R.id.textViewService) as TextView

        val c = credentials[position]
        service.text = c.title
        username.text = c.username
        return convertView
    }

    companion object {
        private var inflater: LayoutInflater? = null
        private val TAG = CredentialListAdapter::class.java.simpleName
    }
}
