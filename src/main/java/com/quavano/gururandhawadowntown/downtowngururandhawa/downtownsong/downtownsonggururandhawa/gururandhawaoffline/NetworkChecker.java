/*
 * Answers whether the device currently has a connected network, querying ConnectivityManager on
 * every call through a stored application Context.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether downloads may start: the device's active network, asked each time through the
 * application Context that the app hands over once (needs ACCESS_NETWORK_STATE).
 */
public final class NetworkChecker
{
	private static Context context;

	private NetworkChecker()
	{
	}

	/**
	 * Must run before isOnline(), which uses the stored context.
	 */
	static void setContext(Context appContext)
	{
		context = appContext.getApplicationContext();
	}

	public static boolean isOnline()
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}
}
