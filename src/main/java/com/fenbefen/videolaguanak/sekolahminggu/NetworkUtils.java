/*
 * Static connectivity checks built on ConnectivityManager's active network. init must run first,
 * because every check reads the stored Context and throws NullPointerException while it is null.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity as the cache reads it. AudioCacheService hands in the application
 * Context once in onCreate; the checks read the active network through it.
 */
final class NetworkUtils {
	private static Context appContext;

	private NetworkUtils() {
	}

	static void init(Context context) {
		// Keeping the application Context rather than the caller's avoids holding a Service or
		// Activity in a static field.
		appContext = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/**
	 * True when some network is connected.
	 */
	static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static boolean isWifi() {
		NetworkInfo info = activeNetwork();
		// Only the active network counts, so a connected Wi-Fi that is not the active network
		// gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	static boolean isMobile() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * True when downloads may run: connected over Wi-Fi or mobile data.
	 */
	static boolean canDownload() {
		// Other connected types, such as Ethernet, give false here even though isAvailable is
		// true.
		return isWifi() || isMobile();
	}
}
