/*
 * Writes debug-level log messages under one fixed tag for the downloader.
 */
package com.renlara.library.downloader.util;

import android.util.Log;

public class Logger {

	private static final String TAG = "Downloader";

	public static void show(String msg) {
		Log.d(TAG, msg);
	}
}
