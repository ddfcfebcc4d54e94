/*
 * An IntentService, so intents are handled one at a time on its worker thread. Each non-null
 * intent ends in exactly one local broadcast, and the action's suffix gives the outcome. The
 * stopping flag is set by onDestroy and checked both before and after the file read. That way a
 * map read after teardown began is never registered.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files into a new AudioCacheMap,
 * registers it with AudioCacheService.registerMap under that name, and broadcasts
 * LOADER_BROADCAST_PREFIX + LOADED, or FILE_NOT_FOUND, ERROR, or CANCELLED when the service was
 * stopped before the map was registered. Every broadcast carries EXTRA_FILENAME and
 * EXTRA_MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * volatile because onDestroy writes it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean stopping;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;

		// A missing name can't name a file, so the request fails without touching storage.
		if (fileName == null || fileName.length() == 0)
			result = "ERROR";
		else if (stopping)
			result = "CANCELLED";
		else
		{
			try
			{
				AudioCacheMap map = AudioCacheMap.readFile(this, fileName);
				// Checked again after the read, which may take a while: a map loaded after
				// shutdown began is dropped rather than registered.
				if (stopping)
					result = "CANCELLED";
				else
				{
					AudioCacheService.registerMap(fileName, map);
					result = "LOADED";
				}
			}
			catch (FileNotFoundException e)
			{
				result = "FILE_NOT_FOUND";
			}
			catch (IOException | IllegalArgumentException e)
			{
				// IllegalArgumentException covers a file name that openFileInput rejects, such as
				// one containing a path separator.
				result = "ERROR";
			}
		}

		Intent resultIntent = new Intent(AudioCacheService.LOADER_BROADCAST_PREFIX + result);
		// The DEFAULT category lets receivers whose intent filters require it match.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		// Echoes the request's flag, false when it was absent, so the receiver can act on the
		// original request.
		resultIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		broadcastManager.sendBroadcast(resultIntent);
	}

	@Override
	public void onDestroy()
	{
		stopping = true;
		super.onDestroy();
	}
}
