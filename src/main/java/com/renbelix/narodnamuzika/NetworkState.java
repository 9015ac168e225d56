/*
 * Static helpers that report whether a network is connected, whether it is Wi-Fi and whether it is
 * unmetered. They read the ConnectivityManager through a context that init() stores. Before init()
 * no manager exists, so every check returns false.
 */
package com.renbelix.narodnamuzika;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network conditions the offline cache checks. AudioCacheService hands it the application
 * context when it is created; the screens only ask while they hold that service, and until then
 * every answer is false.
 */
public class NetworkState
{
	private static Context context;

	static void init(Context appContext)
	{
		// Only the application context is kept, so the static field never holds a screen.
		context = appContext.getApplicationContext();
	}

	private static ConnectivityManager getManager()
	{
		return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static NetworkInfo getActiveNetwork()
	{
		ConnectivityManager manager = getManager();
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// A network that exists but is not connected is treated the same as no network.
		return info != null && info.isConnected() ? info : null;
	}

	/**
	 * True while any network is connected.
	 */
	public static boolean isAvailable()
	{
		return getActiveNetwork() != null;
	}

	/**
	 * True while the connected network is Wi-Fi.
	 */
	public static boolean isWifi()
	{
		NetworkInfo info = getActiveNetwork();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * True while the connected network is not metered, so queued downloads may run.
	 */
	public static boolean isDownloadAllowed()
	{
		// The manager cannot be null here, because an active network was only found through it.
		return getActiveNetwork() != null && !getManager().isActiveNetworkMetered();
	}
}
