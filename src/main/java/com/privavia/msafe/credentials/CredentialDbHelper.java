/*
 * Creates and migrates the SQLite schema of "credentials.db" at version 3. The schema has tables
 * for credentials, temporary credentials, preferences and an audit table seeded with a
 * login-attempt counter of "0". onCreate builds the full version 3 schema for a new database, and
 * onUpgrade adds only what older versions lack.
 */
package com.privavia.msafe.credentials;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CredentialDbHelper extends SQLiteOpenHelper {
    private final static String TAG = CredentialDbHelper.class.getSimpleName();

    public CredentialDbHelper(Context context) {
        // Raising this version number makes the framework call onUpgrade with the stored older
        // version.
        super(context, "credentials.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table credentials(_id integer primary key autoincrement, contents text not null);");

        db.execSQL(
                "create table temporary_credentials(_id integer primary key autoincrement, contents text not null);");

        db.execSQL(
                "create table preferences(_id text primary key, " + "contents text not null);");

        db.execSQL("create table audit(audit_name text primary key, audit_value text not null);");
        ContentValues values = new ContentValues();
        values.put("audit_name", "loginAttempts");
        values.put("audit_value", "0");

        // CredentialStore's read and update of loginAttempts assume this row exists.
        db.insert("audit", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "upgrading from " + oldVersion + " to " + newVersion);

        // Version 1 lacks temporary_credentials, while version 2 already has it.
        if (oldVersion == 1) {
            db.execSQL(
                "create table temporary_credentials(_id integer primary key autoincrement, contents text not null);");
        }
        // Neither version 1 nor version 2 has audit, so upgrading from 1 to 3 runs both blocks and
        // upgrading from 2 runs only this one.
        if (oldVersion == 1 || oldVersion == 2) {
            db.execSQL("create table audit(audit_name text primary key, audit_value text not null);");
            ContentValues values = new ContentValues();
            values.put("audit_name", "loginAttempts");
            values.put("audit_value", "0");

            db.insert("audit", null, values);
        }
    }
}
