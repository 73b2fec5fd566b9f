/*
 * Reports whether the active network is connected or available, reading it from the
 * ConnectivityManager of AndromoApplication.getContext. A missing context, manager or active
 * network makes both checks return false.
 */
package com.cydevia.lagucoldplay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state through the application's ConnectivityManager.
 */
public class NetworkChecker {
	private static NetworkInfo getActiveNetwork() {
		Context context = AndromoApplication.getContext();
		if (context == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	public static boolean isConnected() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	public static boolean isAvailable() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isAvailable();
	}
}
