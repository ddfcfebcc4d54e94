/*
 * Saves a registered map away from the main thread. Each start first promotes the service to the
 * foreground with an ongoing notification. The IntentService worker then looks the map up by name
 * and writes it under AudioCacheMap's file lock. enterForeground is static so AudioCacheUpdater
 * can reuse the same notification with its own id. A request that checks the flag after onDestroy
 * set it reports CANCELLED without writing.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME (AudioCacheService.findMap) to that cache file in
 * the app's files and broadcasts SAVER_BROADCAST_PREFIX + SAVED, ERROR (no such map, or the write
 * failed) or CANCELLED (the service was stopped first), each with EXTRA_FILENAME. Started as a
 * foreground service, it enters the foreground on every start.
 */
public class AudioCacheSaver extends IntentService
{
	static final String CHANNEL_ID = "audio_cache";

	private volatile boolean stopping;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Shows a small ongoing notification on the "audio_cache" channel (AudioCacheService.onCreate
	 * creates it before it starts the saver or the updater) and makes the service a foreground one.
	 */
	static void enterForeground(Service service, int notificationId)
	{
		// NotificationCompat ignores the channel id on platforms that have no channels.
		Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
		.setContentTitle(service.getString(R.string.audio_cache_saving))
		.setCategory(NotificationCompat.CATEGORY_SERVICE)
		.setSmallIcon(android.R.drawable.stat_sys_download)
		.setOnlyAlertOnce(true)
		.setOngoing(true)
		.setShowWhen(false)
		.build();
		// Run from onStartCommand, so a service started with startForegroundService calls
		// startForeground soon after each start, as the platform requires.
		service.startForeground(notificationId, notification);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Done on every start, before the intent is queued, so each start is matched even while
		// the worker is busy with an earlier one.
		enterForeground(this, R.id.audio_cache_saver_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Looked up before the stopping check, so an unknown name reports ERROR even during
		// shutdown.
		AudioCacheMap map = AudioCacheService.findMap(fileName);
		String result;

		if (map == null)
			result = "ERROR";
		else if (stopping)
			result = "CANCELLED";
		else
		{
			try
			{
				// Writes the shared live map; write() copies it under the map's lock first, so
				// setters running meanwhile don't mix into the output.
				map.writeFile(this, fileName);
				result = "SAVED";
			}
			catch (IOException | IllegalArgumentException e)
			{
				// IllegalArgumentException covers a file name that openFileOutput rejects, such as
				// one containing a path separator.
				result = "ERROR";
			}
		}

		Intent resultIntent = new Intent(AudioCacheService.SAVER_BROADCAST_PREFIX + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(resultIntent);
	}

	@Override
	public void onDestroy()
	{
		stopping = true;
		// true removes the ongoing notification along with the foreground status.
		stopForeground(true);
		super.onDestroy();
	}
}
