package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether downloads may start. Callers have no Context, so the answer is a flag: true until the
 * app says otherwise, through setOnline or through update, which reads the system's active
 * network (that needs the ACCESS_NETWORK_STATE permission; without it the flag stays as it was).
 */
public final class NetworkChecker
{
	private static volatile boolean online = true;

	private NetworkChecker()
	{
	}

	public static boolean isOnline()
	{
		return online;
	}

	public static void setOnline(boolean isOnline)
	{
		online = isOnline;
	}

	/**
	 * Sets the flag from the active network and returns it.
	 */
	public static boolean update(Context context)
	{
		try
		{
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null)
			{
				NetworkInfo info = manager.getActiveNetworkInfo();
				online = info != null && info.isConnected();
			}
		}
		catch (SecurityException e)
		{
			// no permission to read the network state: the flag stays as it was
		}

		return online;
	}
}
