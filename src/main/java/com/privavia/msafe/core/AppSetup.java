/*
 * Runs the startup steps in order (font, preferences, files directory) and then records that setup
 * has completed.
 */
package com.privavia.msafe.core;

import android.app.Activity;

public class AppSetup {
	private static boolean initialized = false;
	public static void initialize(Activity activity) {
		FontLoader.loadFont(activity);
		PreferenceStore.init(activity);
		SessionManager.initFilesDir(activity);
		initialized = true;
	}
	
	public static boolean isInitialized() {
		return initialized;
	}
	
}
