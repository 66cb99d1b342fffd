/*
 * Static wrapper over the app's default SharedPreferences, reading flags and settings and writing
 * one-way disable and clear flags. init must run before any other method, because both fields
 * start null and every method uses one of them.
 */
package com.privavia.msafe.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore
{
    private static SharedPreferences preferences;
    /**
     * One editor is shared by all writers; each write ends with commit, which stores the change
     * synchronously.
     */
    private static SharedPreferences.Editor editor;
    
    public static void init(Activity activity)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = preferences.edit();
    }
    
    public static boolean isRandomPasswordButtonShown()
    {
        return preferences.getBoolean("showGenerateRandomPasswordButton", false); 
    }
    
    public static boolean isExportToFile()
    {
        return preferences.getBoolean("exportToFile", false); 
    }
    
    public static void disableHelpOnOpening()
    {
        editor.putBoolean("showHelpOnOpening", false);
        editor.commit();
    }
    
    /**
     * The help, warning and firstLaunch flags default to true, so they stay on until their disable
     * or clear method runs.
     */
    public static boolean shouldShowHelpOnOpening()
    {
        return preferences.getBoolean("showHelpOnOpening", true);
    }
    
    public static void disableHelpOnSavingToDevice()
    {
    	editor.putBoolean("showHelpOnSavingToDevice", false);
    	editor.commit();
    }
    
    public static boolean shouldShowHelpOnSavingToDevice()
    {
    	return preferences.getBoolean("showHelpOnSavingToDevice", true);
    }
    
    public static boolean isFirstLaunch()
    {
    	return preferences.getBoolean("firstLaunch", true);
    }
    
    public static void clearFirstLaunch()
    {
    	editor.putBoolean("firstLaunch", false);
    	editor.commit();
    }
    
    public static void disableOverwriteTagContentsWarning()
    {
    	editor.putBoolean("showOverwriteTagContentsWarning", false);
    	editor.commit();
    }
    
    public static boolean shouldShowOverwriteTagContentsWarning()
    {
        return preferences.getBoolean("showOverwriteTagContentsWarning", true);
    }
    
    public static boolean isNotesFieldShown()
    {
        return preferences.getBoolean("showNotesField", false);
    }
    
    /**
     * The timeout is stored as a string and parsed; "2" applies when the key is unset, and a
     * non-numeric value throws NumberFormatException.
     */
    public static int getTimeoutSetting()
    {
        return Integer.parseInt(preferences.getString("preferences_timeout", "2"));
    }
}
