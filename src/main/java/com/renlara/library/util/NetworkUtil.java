/*
 * Answers whether a network is connected and what kind it is, both from the active NetworkInfo. A
 * missing ConnectivityManager or a missing active network counts as no network.
 */
package com.renlara.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active connection from ConnectivityManager.
 */
public class NetworkUtil {

	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 0 without a connection, 1 on Wi-Fi, 2 on any other connection.
	 */
	public static Integer getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// An active network that is not yet connected also counts as none.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}
}
