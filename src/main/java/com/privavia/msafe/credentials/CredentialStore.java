/*
 * Reads and writes credentials, the master password hash and the login-attempt counter in the
 * database opened through CredentialDbHelper. open must run before any other method, because
 * database stays null until then; close releases the helper. Each credential is one "contents"
 * text column written by CredentialCodec.encodeVersion2 and read back with decodeAny, and the
 * row's _id is copied onto the decoded object. The master password is stored as an MD5 hex string
 * in preferences row 1. A successful check or a newly set password also hands the plain password
 * to SessionManager.
 */
package com.privavia.msafe.credentials;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.privavia.msafe.core.CredentialCodec;
import com.privavia.msafe.core.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class CredentialStore {
    private final static String TAG = CredentialStore.class.getSimpleName();

    private CredentialDbHelper helper;
    private SQLiteDatabase database;
    /**
     * Order matters: mapCursor reads _id at index 0 and contents at index 1, and readPreference
     * reads index 1.
     */
    private String[] columns = { "_id", "contents" };

    private String[] auditColumns = { "audit_value" };

    public CredentialStore(Context context) {
        helper = new CredentialDbHelper(context);
    }

    /**
     * Any exception while mapping is logged and null is returned, so lists built from it can hold
     * null entries for rows that fail to decode.
     */
    private Credential mapCursor(Cursor cursor) {
        Credential credential = null;

        try {
            long id = cursor.getLong(0);

            credential = CredentialCodec.decodeAny(cursor.getString(1));
            credential.setId(id);
        } catch (Exception ex){
            Log.e(TAG, "error mapping cursor to credentials", ex);
        }

        return credential;
    }

    public Credential getCredential(long id) {
        Cursor cursor = database.query("credentials", columns, "_id = ?", new String[]{"" + id}, null, null, null);

        Credential credential;

        // On an empty result, moveToFirst leaves the cursor after the last row, which is how a
        // missing id is told apart.
        cursor.moveToFirst();

        if (!cursor.isAfterLast()) {
            credential = mapCursor(cursor);
        } else {
            credential = null;
        }

        cursor.close();
        return credential;
    }

    public Credential insertCredential(Credential credential) {
        ContentValues values = new ContentValues();

        values.put("contents", CredentialCodec.encodeVersion2(credential, true));
        long id = database.insert("credentials", null, values);

        // Re-reads the new row so the returned credential carries its _id; if insert failed it
        // returned -1, no row matches, and mapCursor's catch yields null.
        Cursor cursor = database.query("credentials", columns, "_id = " + id, null, null, null, null);
        cursor.moveToFirst();
        Credential mappedCred = mapCursor(cursor);
        cursor.close();
        return mappedCred;
    }

    public List<Credential> getCredentials(String[] ids) {
        List<Credential> credentials = new ArrayList<Credential>();

        StringBuilder idList = new StringBuilder();
        StringBuilder placeholders = new StringBuilder();

        // One placeholder per id: for ids {"4", "7"} this builds "_id IN (?, ?)" and logs "4, 7".
        for (int i = 0; i != ids.length; i++) {
            idList.append(ids[i]);
            placeholders.append("?");
            if (i < ids.length - 1) {
                idList.append(", ");
                placeholders.append(", ");
            }
        }

        Log.d(TAG, "getting credentials with ids " + idList.toString());

        // ids are bound as arguments, not spliced into the SQL
        Cursor cursor = database.query("credentials", columns, "_id IN (" + placeholders.toString() + ")", ids, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            credentials.add(mapCursor(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return credentials;
    }

    public void open() {
        this.database = helper.getWritableDatabase();
    }

    public void setLoginAttempts(int loginAttempts) {
        ContentValues values = new ContentValues();
        values.put("audit_value", String.valueOf(loginAttempts));

        // Updates only the row seeded by CredentialDbHelper; if that row is missing, nothing
        // changes.
        database.update("audit", values, "audit_name = 'loginAttempts'", null);
    }

    /**
     * Requires a master password to have been set, because otherwise readPreference returns null
     * and equals throws NullPointerException.
     */
    public boolean verifyMasterPassword(String password) {
        String existingMD5 = readPreference(1);
        String enteredMD5 = CredentialCodec.md5Hex(password);

        if (existingMD5.equals(enteredMD5)) {
            // The session receives the password only after the hashes match.
            SessionManager.setMasterPassword(password);
            return true;
        }
        return false;
    }

    private String readPreference(int index) {
        // The index is bound as a string, which matches the text _id column.
        Cursor c = database.query("preferences", columns, "_id = ?", new String[] { "" + index }, null, null, null);

        c.moveToFirst();
        String value;
        if (!c.isAfterLast()) {
            value = c.getString(1);
        } else {
            value = null;
        }
        c.close();

        return value;
    }

    public void close() {
        helper.close();
    }


    public void deleteCredential(long id) {
        Log.i(TAG, "Credentials deleted with id: " + id);
        // An id with no row deletes nothing.
        database.delete("credentials", "_id = " + id, null);
    }

    public void deleteCredential(Credential credential) {
        deleteCredential(credential.getId());
    }

    private void deleteMainPassword() {
        Log.i(TAG, "Deleted main password");
        database.delete("preferences", "_id = 1", null);
    }

    public void setMasterPassword(String newMasterPassword) {
        // _id is the primary key, so the old row must go before a second row with _id 1 can be
        // inserted.
        deleteMainPassword();
        SessionManager.setMasterPassword(newMasterPassword);

        String hashedPassword = CredentialCodec.md5Hex(newMasterPassword);

        ContentValues initialValues = new ContentValues();
        // The integer is stored under the column's text affinity as '1', which the string lookup
        // in readPreference matches.
        initialValues.put("_id", 1);
        initialValues.put("contents", hashedPassword);

        database.insert("preferences", null, initialValues);
    }

    public Boolean hasCredentials() {
        // Queries every row only to test whether at least one exists.
        Cursor c = database.query("credentials", columns, null, null, null, null, null);

        c.moveToFirst();

        Boolean hasCredentials = !c.isAfterLast();

        c.close();

        return hasCredentials;
    }

    public void updateCredential(Credential credential) {
        // The id must be a database _id, for example from insertCredential or getCredential; a
        // credential built with -1 updates no rows.
        long id = credential.getId();

        Log.i(TAG, "updating credentials with id " + id);

        String encryptedData = CredentialCodec.encodeVersion2(credential, true);
        ContentValues values = new ContentValues();
        values.put("contents", encryptedData);

        database.update("credentials", values, "_id = " + id, null);
    }

    public List<Credential> getAllCredentials() {
        List<Credential> credentials = new ArrayList<Credential>();

        Cursor cursor = database.query("credentials", columns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            credentials.add(mapCursor(cursor));
            cursor.moveToNext();
        }

        cursor.close();
        return credentials;
    }

    public Integer getLoginAttempts() {
        Cursor cursor = database.query("audit", auditColumns, "audit_name = ?", new String[]{ "loginAttempts" }, null, null, null);

        cursor.moveToFirst();
        // Assumes the audit row exists; an empty cursor makes getString throw, and a non-numeric
        // value throws NumberFormatException.
        Integer loginAttempts = Integer.valueOf(cursor.getString(0));
        cursor.close();
        return loginAttempts;
    }

    public void deleteAllCredentials() {
        Log.i(TAG, "deleting all credentials");
        // A null where clause removes every credential row, while preferences and audit are left
        // untouched.
        database.delete("credentials", null, null);
    }
}
