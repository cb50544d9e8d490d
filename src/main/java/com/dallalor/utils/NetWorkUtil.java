/*
 * Looks up the currently active network through ConnectivityManager to report whether it is
 * connected, whether it is Wi-Fi, and its type. Each public method treats a missing manager, no
 * active network, or a network that is not connected as offline.
 */
package com.dallalor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetWorkUtil {

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager is handled the same as having no active network.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * @return 当前网络类型 (ConnectivityManager.TYPE_*), 无网络时为 -1
	 */
	public static int getConnectedType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// A connected Wi-Fi network returns ConnectivityManager.TYPE_WIFI.
		return info != null && info.isConnected() ? info.getType() : -1;
	}
}
