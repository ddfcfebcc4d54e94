/*
 * Handles one request at a time on the IntentService worker. It checks the action and the three
 * extras, then takes the live registered map when there is one, so its listeners hear the changes,
 * or else a map read from disk. Path, flag and state are applied in that order, and the file is
 * written back under the shared file lock. Each start enters the foreground through
 * AudioCacheSaver.enterForeground with its own notification id. onDestroy sets stopping and
 * removes the notification.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. ACTION_SET_DOWNLOADED
 * with EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY and EXTRA_PATH: takes the map registered under that
 * name, else reads the file (a missing file starts empty), marks the key downloaded at that path
 * and writes the file. Broadcasts UPDATER_BROADCAST_PREFIX + SAVED with every extra of the request
 * (so EXTRA_KEY, EXTRA_PATH, EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT travel back), or ERROR /
 * CANCELLED with EXTRA_KEY and EXTRA_AUDIO_CACHE_FILENAME. Started as a foreground service, it
 * enters the foreground on every start.
 */
public class AudioCacheUpdater extends IntentService
{
	/**
	 * The same string as AudioCacheService's constant, so senders using either one match.
	 */
	static final String ACTION_SET_DOWNLOADED = AudioCacheService.UPDATER_ACTION_SET_DOWNLOADED;

	/**
	 * volatile because onDestroy writes it on the main thread while the worker thread reads it.
	 */
	private volatile boolean stopping;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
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
		AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
		String result;

		// Any missing piece fails the whole request; for example, an empty EXTRA_PATH gives ERROR
		// and nothing is written.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || fileName == null || fileName.length() == 0
		|| key == null || key.length() == 0 || path == null || path.length() == 0)
			result = "ERROR";
		else if (stopping)
			result = "CANCELLED";
		else
		{
			try
			{
				AudioCacheMap map = AudioCacheService.findMap(fileName);
				if (map == null)
				{
					try
					{
						map = AudioCacheMap.readFile(this, fileName);
					}
					catch (FileNotFoundException e)
					{
						// A missing file is not an error: the entry goes into a new map, and the
						// write below creates the file.
						map = new AudioCacheMap(null);
					}
				}
				// setPath runs first so the path is in place by the time setDownloaded and
				// setState report. Each setter creates the entry if needed.
				map.setPath(key, path);
				map.setDownloaded(key, true);
				// setDownloaded reports the old state if the flag changed, then this call reports
				// DOWNLOADED if the state changed, so a listener may hear about one update twice.
				map.setState(key, CacheItem.State.DOWNLOADED);
				map.writeFile(this, fileName);
				result = "SAVED";
			}
			catch (IOException | IllegalArgumentException e)
			{
				result = "ERROR";
			}
		}

		Intent resultIntent = new Intent(AudioCacheService.UPDATER_BROADCAST_PREFIX + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only success copies every request extra. The three puts below then write the values read
		// earlier, so every result carries the key, path and cache file name, each null when the
		// request lacked it.
		if ("SAVED".equals(result))
			resultIntent.putExtras(intent);
		resultIntent.putExtra(AudioCacheService.EXTRA_KEY, key);
		resultIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
		resultIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
		broadcastManager.sendBroadcast(resultIntent);
	}

	@Override
	public void onDestroy()
	{
		stopping = true;
		stopForeground(true);
		super.onDestroy();
	}
}
