/*
 * Shows the settings screen inflated from the preferences XML resource; PreferenceActivity saves
 * each changed value to the default shared preferences.
 */
package com.privavia.msafe.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.privavia.msafe.pro.R;

/**
 * The settings PreferenceStore reads: generate-password button, notes field, export to file and
 * the timeout in minutes.
 */
public class QuickPrefsActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
