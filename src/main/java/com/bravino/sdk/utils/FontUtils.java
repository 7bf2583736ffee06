package com.bravino.sdk.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typeface of the ad texts. No font file ships with the SDK, so it is the platform's.
 */
public class FontUtils {

	public static Typeface getFont(Context context) {
		return Typeface.SANS_SERIF;
	}
}
