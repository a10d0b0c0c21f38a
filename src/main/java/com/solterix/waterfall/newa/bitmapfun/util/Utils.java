package com.solterix.waterfall.newa.bitmapfun.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {

	/** True from Honeycomb (API 11) on, where the action bar exists. */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
