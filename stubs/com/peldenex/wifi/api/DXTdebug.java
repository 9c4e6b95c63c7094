/*
 * Stand-in for the card maker's debug log (com.peldenex.wifi.api, not served by any registry):
 * each channel writes to the Android log.
 */
package com.peldenex.wifi.api;

import android.util.Log;

public class DXTdebug {
	private static final String TAG = "DXT";

	public static void debug_read(String msg) {
		Log.d(TAG, msg);
	}

	public static void debug_brian(String msg) {
		Log.d(TAG, msg);
	}

	public static void debug_autoConnect(String msg) {
		Log.d(TAG, msg);
	}

	public static void debug_exception(String msg) {
		Log.e(TAG, msg);
	}
}
