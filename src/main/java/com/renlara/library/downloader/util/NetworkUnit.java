/*
 * Tells whether the device has an active, connected network by asking NetworkUtil.
 */
package com.renlara.library.downloader.util;

import android.content.Context;

import com.renlara.library.util.NetworkUtil;

public class NetworkUnit {

	public static boolean isNetworkAvailable(Context context) {
		return NetworkUtil.isNetworkConnected(context);
	}
}
