/*
 * Loads the typeface from the app assets into a static field, replacing any typeface loaded
 * earlier.
 */
package com.privavia.msafe.core;

import android.app.Activity;
import android.graphics.Typeface;

public class FontLoader {
	private static Typeface typeface;
	public static void loadFont(Activity activity) {
		typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/Diavlo_BOOK_II_37.otf");
	}
}
