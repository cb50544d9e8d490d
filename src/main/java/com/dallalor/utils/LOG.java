/*
 * Static error and debug logging under the app's single tag.
 */
package com.dallalor.utils;

import android.util.Log;

public class LOG {

	private static final String TAG = "DallaLor";

	public static void e(String msg) {
		// Concatenation turns a null message into the text "null" before it reaches Log.
		Log.e(TAG, "" + msg);
	}

	public static void d(String msg) {
		Log.d(TAG, "" + msg);
	}
}
