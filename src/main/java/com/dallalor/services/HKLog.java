/*
 * Static wrappers over android.util.Log at error, warning and info level, under one fixed tag.
 */
package com.dallalor.services;

import android.util.Log;

public class HKLog {

	private static final String TAG = "HKMediaPlayer";

	public static void e(String msg) {
		// Concatenation turns a null message into the text "null" before it reaches Log.
		Log.e(TAG, "" + msg);
	}

	public static void w(String msg) {
		Log.w(TAG, "" + msg);
	}

	public static void i(String msg) {
		Log.i(TAG, "" + msg);
	}
}
