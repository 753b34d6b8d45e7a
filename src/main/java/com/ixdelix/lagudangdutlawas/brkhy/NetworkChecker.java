package com.ixdelix.lagudangdutlawas.brkhy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether a network is connected, through the application context that
 * AudioCacheService hands over when it is created.
 */
final class NetworkChecker {
	/**
	 * Null until setContext runs, so checking connectivity before that throws.
	 */
	private static Context context;

	private NetworkChecker() {
	}

	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	static boolean checkNetworkConnectivity() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// True only when an active network exists and is connected.
		return info != null && info.isConnected();
	}
}
