/*
 * Keeps one cache map as the current record of downloaded audio files, and drives four worker
 * services through it: FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 * The workers are started with intents and report back through local broadcasts. Four inner
 * receivers catch those reports, update the map and the bookkeeping fields, and send the results
 * again under the public BROADCAST_ names. The shared state is currentFile, cacheMap,
 * pendingDownloads and activeDownloads. activeDownloads keeps the service in the foreground until
 * the last download ends, and then a changed map is saved. loadingFile and savingFile stop a
 * second load or save of the same file from starting while one is running.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheTaskHolder
{
	/**
	 * Every action, broadcast and extra name below is built on this prefix, so the receivers
	 * registered in onCreate match only names made here.
	 */
	static final String PACKAGE_PREFIX = "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.";

	public static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "AudioCache.broadcast.";
	public static final String ACTION_PREFIX = PACKAGE_PREFIX + "AudioCache.action.";
	public static final String EXTRA_PREFIX = PACKAGE_PREFIX + "extra.";

	/**
	 * Workers broadcast on these prefixes plus a suffix such as SAVED, LOADED, PROGRESS or ERROR;
	 * each inner receiver compares the action against prefix plus suffix.
	 */
	static final String DOWNLOADER_BROADCAST_PREFIX = PACKAGE_PREFIX + "FileDownloader.broadcast.";
	static final String SAVER_BROADCAST_PREFIX = PACKAGE_PREFIX + "AudioCacheSaver.broadcast.";
	static final String LOADER_BROADCAST_PREFIX = PACKAGE_PREFIX + "AudioCacheLoader.broadcast.";
	static final String UPDATER_BROADCAST_PREFIX = PACKAGE_PREFIX + "AudioCacheUpdater.broadcast.";
	static final String UPDATER_ACTION_SET_DOWNLOADED = PACKAGE_PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";

	/**
	 * Public results that clients can listen for through LocalBroadcastManager; each carries
	 * CATEGORY_DEFAULT, which the receiving filter must accept.
	 */
	public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";
	public static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";

	public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";

	/**
	 * Per-file flags are stored in this preferences file under the key "notfound_" plus the cache
	 * file name.
	 */
	private static final String NOTFOUND_PREFS = "AudioCacheService"; // shared preference file
	private static final String NOTFOUND_PREFIX = "notfound_"; // key prefix

	public static final String ACTION_LOAD_CACHE = ACTION_PREFIX + "LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = ACTION_PREFIX + "SAVE_CACHE";

	public static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
	public static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

	public static final String ACTION_START = ACTION_PREFIX + "START";

	public static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
	public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

	public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
	public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";

	static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
	static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
	static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";

	/**
	 * Static, so registered maps outlive one service instance and can be found by name anywhere in
	 * the process; the ConcurrentHashMap is created on the first registerMap with a usable name.
	 */
	private static Map<String, AudioCacheMap> cachedMaps; // key file name, value cache map

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Both are wall-clock millis; the map counts as unsaved while the last change is newer than
	 * the last confirmed save.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Raised once per queued download and lowered when a download finishes, is cancelled or fails;
	 * at zero the foreground notification is removed and a pending save starts.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Null whenever empty, so every reader goes through isPending, which checks for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the cache file whose load is running, or "" when none; startLoader refuses a second
	 * start for the same name.
	 */
	private String loadingFile;
	private String savingFile;

	/**
	 * Starts empty, and saves or loads without a name do nothing until setCurrentFile gives one,
	 * because startSaver and startLoader reject empty names.
	 */
	String currentFile = "";

	private String pendingLoad = "";

	/**
	 * A null map removes the entry for that name, and a null or empty name is ignored. Both guards
	 * matter because ConcurrentHashMap rejects null keys and values.
	 */
	public static void registerMap(String file, AudioCacheMap map)
	{
		if (file != null && file.length() > 0)
		{
			if (cachedMaps == null)
				cachedMaps = new ConcurrentHashMap<String, AudioCacheMap>();

			if (cachedMaps != null)
			{
				if (map != null)
				{
					cachedMaps.put(file, map);
					return;
				}
				else
					cachedMaps.remove(file);
			}
		}
	}

	/**
	 * Reads the flag that markNotFound sets for a merged and deleted cache file, defaulting to
	 * false. An empty name always gives false.
	 */
	static boolean isNotFound(Context context, String file)
	{
		boolean result = false;

		if (file.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS, Context.MODE_PRIVATE);
			if (prefs != null)
				result = prefs.getBoolean(NOTFOUND_PREFIX + file, false);
		}

		return result;
	}

	/**
	 * Saves only the current file's map, and only when a state change is newer than the last
	 * confirmed save.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFile, cacheMap);
		}
	}

	/**
	 * Skips the call when the same file is already being saved. savingFile is cleared only by the
	 * saver's SAVED, CANCELLED or ERROR broadcast, so the next save of that file waits for one of
	 * them.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFile))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// Only the file name travels in the intent, so the map is put in the static registry
			// first, under that name, where findMap can reach it.
			registerMap(fileName, map);
			intent.putExtra(EXTRA_FILENAME, fileName);
			savingFile = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for a null or empty key, or before any map has been registered.
	 */
	public static AudioCacheMap findMap(String key)
	{
		if (key != null && key.length() > 0 && cachedMaps != null)
			return cachedMaps.get(key);
		else
			return null;
	}

	private static void markNotFound(Context context, String file)
	{
		if (file != null && file.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_PREFS, Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean(NOTFOUND_PREFIX + file, true);
					// apply() updates the in-memory preferences at once and writes the file in the
					// background, so isNotFound sees the flag right away.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Example: a state change at 5000 ms after a save confirmed at 4000 ms gives true; a SAVED
	 * broadcast at 6000 ms then makes it false until the next change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so progress updates change only the text and bar of the same
	 * notification. The "audio_cache" channel id must match the channel created in onCreate on
	 * Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * Drops the set once its last URL is gone, which keeps the field null whenever there is
	 * nothing pending.
	 */
	private void removePending(String sourceUrl)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove(sourceUrl);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	private void addPending(String uri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(uri);
	}

	/**
	 * Given to every map this service uses; it turns the map's delete results into a DELETED
	 * broadcast or an ERROR broadcast carrying the path in its message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleted(String sourceUrl, String filePath, boolean success)
		{
			if (success)
				sendDeleted(sourceUrl, filePath);
			else
				sendErrorMessage(sourceUrl, getString(R.string.unable_to_delete_file, filePath));
		}
	};

	/**
	 * Created with only the delete listener; onCreate attaches statusListener before any work is
	 * done.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

	/**
	 * Installed as the statusListener of each map the service adopts. Each callback stamps
	 * lastChangeTime, which is what makes hasUnsavedChanges true, and sends the state name and key
	 * as STATUS_CHANGE.
	 */
	private CacheTaskHolder.Listener statusListener = new CacheTaskHolder.Listener()
	{
		@Override
		public void onStateChanged(String key, CacheItem.State newState)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, newState.name());
			intent.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null)
				listener.onStateChanged(key, newState);
		}
	};

	/**
	 * Generic failure with an empty EXTRA_FILE, used when no key or message is at hand, such as a
	 * failed save or load.
	 */
	void sendError()
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void startSave(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	public void setProgress(String key, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	public void setState(String key, CacheItem.State state)
	{
		if (cacheMap != null)
			cacheMap.setState(key, state);
	}

	void sendDownloaded(String uri, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * When the name has no registered map, a fresh empty map becomes current and a load from disk
	 * is started; the old map is not passed on in that case. When a registered map exists, it
	 * takes over both listeners and, if transferExisting is set, receives the old current map
	 * through transferFrom before replacing it.
	 */
	void setCurrentFile(String fileName, boolean transferExisting)
	{
		AudioCacheMap map = findMap(fileName);
		if (map == null)
		{
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			registerMap(fileName, cacheMap);
			startLoader(fileName);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if (transferExisting && cacheMap != null && map != cacheMap)
				map.transferFrom(cacheMap);
			cacheMap = map;
		}
		currentFile = fileName;
	}

	/**
	 * Returns true when the URL is already pending, already cached on disk, or has just been
	 * queued. Returns false for an empty URL, a missing map, or no network. Only a queued download
	 * raises activeDownloads and enters the foreground, so a refused one leaves neither behind.
	 */
	public boolean download(String sourceUrl, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent)
	{
		boolean result = true;

		// A URL already in pendingDownloads returns true without queuing it again.
		if (!isPending(sourceUrl))
		{
			if (cacheMap != null && sourceUrl != null && sourceUrl.length() > 0)
			{
				if (!overwrite && cacheMap.containsFile(sourceUrl))
				{
					String existingFilePath = cacheMap.getPath(sourceUrl);
					// A recorded entry whose file has gone from disk falls through, so the
					// download below runs again.
					if (new File(existingFilePath).exists())
					{
						cacheMap.setState(sourceUrl, CacheItem.State.READY);
						Intent intent = new Intent();
						intent.setAction(BROADCAST_ALREADY_IN_CACHE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra(EXTRA_FROM_URI, sourceUrl);
						intent.putExtra(EXTRA_TO_PATH, existingFilePath);
						localBroadcastManager.sendBroadcast(intent);

						// The copy is there already: play it now, as after a download.
						if (autoPlay)
							sendAutoplay(autoplayIntent);

						return true;
					}
				}
				// The foreground notification is posted before FileDownloader is started.
				// activeDownloads counts this download so that the matching finish, cancel or
				// error can bring the count back down.
				if (NetworkChecker.isOnline())
				{
					Notification notification = getNotificationBuilder().setContentText("").build();
					activeDownloads++;
					startForeground(R.id.audio_download_notification, notification);
					cacheMap.setState(sourceUrl, CacheItem.State.QUEUED);

					new File(cacheMap.getDirectory()).mkdirs();
					// A new target path is created and stored on the entry, and the intent then
					// reads it back from the map.
					String newPath = cacheMap.createPath(sourceUrl);
					cacheMap.setPath(sourceUrl, newPath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, sourceUrl);
					intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(sourceUrl));
					intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
					intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
					// The downloader returns this name in its broadcasts. FileDownloaderReceiver
					// compares it with currentFile to decide whether the result belongs to the
					// current map or must go to AudioCacheUpdater for another cache file.
					intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
					intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

					if (autoplayIntent != null)
						intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

					// The downloader always gets overwrite false; the caller's overwrite flag only
					// decides whether the cached-copy check above is skipped.
					intent.putExtra(EXTRA_OVERWRITE, false);
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);

					startService(intent);
					// Recorded after the start, so isPending is already true by the time the
					// downloader's broadcasts are handled on the main thread.
					addPending(sourceUrl);
				}
				else
					result = false;
			}
			else
				result = false;
		}

		return result;
	}

	public boolean download(String sourceUrl)
	{
		return download(sourceUrl, false, false, null);
	}

	/**
	 * Refuses an empty name or a file whose load is already running; loadingFile is cleared by the
	 * loader's LOADED, CANCELLED or ERROR broadcast.
	 */
	void startLoader(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			loadingFile = fileName;
			startService(intent);

			// A load that was waiting for this file is now started, so the waiting request is
			// cleared.
			if (fileName.equals(pendingLoad))
				pendingLoad = "";
		}
	}

	/**
	 * Returns false for a null map, an empty URL, no network or a URL with no record. It returns
	 * true once the delete is started, and also when the stored path is empty and nothing is done.
	 */
	public boolean delete(final String sourceUrl)
	{
		boolean result = true;

		if (cacheMap != null && sourceUrl != null && sourceUrl.length() > 0)
		{
			// Deletion is only attempted while NetworkChecker reports the device online.
			if (NetworkChecker.isOnline() && cacheMap.containsFile(sourceUrl))
			{
				final String path = cacheMap.getPath(sourceUrl);
				if (path != null && path.length() > 0)
				{
					if (new File(path).exists())
					{
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback()
						{
							@Override
							public void onResult(boolean success)
							{
								if (success)
								{
									cacheMap.setDownloaded(sourceUrl, false);
									cacheMap.setState(sourceUrl, CacheItem.State.READY);
									sendDeleted(sourceUrl, path);
								}
								else
									sendErrorMessage(sourceUrl, getString(R.string.unable_to_delete_file, path));
							}
						});
						deleteTask.execute(path);
					}
					else
					{
						// The file is already gone from disk, so only the record is reset and no
						// DELETED broadcast is sent.
						cacheMap.setDownloaded(sourceUrl, false);
						cacheMap.setState(sourceUrl, CacheItem.State.READY);
					}
				}
			}
			else
				result = false;
		}
		else
			result = false;

		return result;
	}

	/**
	 * These accessors fall back to CacheItem.empty(), false or "" when cacheMap is null, as it is
	 * after onDestroy.
	 */
	public CacheItem getItem(String key)
	{
		if (cacheMap != null)
			return cacheMap.getItem(key);
		else
			return CacheItem.empty();
	}

	public boolean isTracked(String key)
	{
		if (cacheMap != null)
			return cacheMap.isTracked(key);
		else
			return false;
	}

	public boolean containsFile(String key)
	{
		if (cacheMap != null)
			return cacheMap.containsFile(key);
		else
			return false;
	}

	public String getPath(String key)
	{
		if (cacheMap != null)
			return cacheMap.getPath(key);
		else
			return "";
	}

	/**
	 * The full path of a CacheItem's fileName: that file under the cache directory.
	 */
	String getCachePath(String fileName)
	{
		return AudioCacheMap.toFullPath(fileName);
	}

	void sendLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void sendCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	void sendDeleted(String sourceUrl, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, sourceUrl);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	public void markDownloaded(String sourceUrl, boolean downloaded)
	{
		if (cacheMap != null)
			cacheMap.setDownloaded(sourceUrl, downloaded);
	}

	private CacheTaskHolder.Listener listener;

	/**
	 * Each bind returns a new wrapper around this service instance, so bound clients can call its
	 * public methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinderWrapper<AudioCacheService>(this);
	}

	/**
	 * Acts only on reports for the file in savingFile, so a stale report for an earlier save
	 * cannot clear the current one. Success, cancel and error all clear savingFile and start any
	 * deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ((SAVER_BROADCAST_PREFIX + "SAVED").equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile))
				{
					// The save time is stamped on confirmation, not when the save started.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFile = "";

					if (pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if ((SAVER_BROADCAST_PREFIX + "CANCELLED").equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile))
				{
					sendCancelled(fileName);
					savingFile = "";

					if (pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
			}
			else if ((SAVER_BROADCAST_PREFIX + "ERROR").equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(savingFile))
				{
					sendError();
					savingFile = "";

					if (pendingLoad != null && pendingLoad.length() > 0)
					{
						startLoader(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the two kinds of load. A plain load makes the loaded map current. A merge-and-delete
	 * load folds the loaded file into the current one and then removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ((LOADER_BROADCAST_PREFIX + "LOADED").equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0)
				{
					// A merge whose file is already current is skipped, and so is one whose loaded
					// map was never registered; neither sends LOADED.
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						boolean mergeAndDelete = true;
						if (fileName.equals(currentFile))
							mergeAndDelete = false;

						if (mergeAndDelete)
						{
							AudioCacheMap map = findMap(fileName);
							if (map != null)
							{
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								// The loaded map receives the current map through transferFrom and
								// replaces it, but it is registered under currentFile. The merged
								// data is therefore saved under the current name.
								if (map != cacheMap && cacheMap != null)
									map.transferFrom(cacheMap);
								cacheMap = map;
								registerMap(currentFile, cacheMap);

								// The merged source lives in the app's private files directory; it
								// is deleted there, and its result is not checked.
								File file = getFileStreamPath(fileName);
								String deletePath = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback()
									{
										@Override
										public void onResult(boolean success)
										{
											// do nothing
										}
									});
									deleteTask.execute(deletePath);
								}
								// Flagging the file as not found and dropping its registry entry
								// means it will not be merged again and its old map cannot be
								// picked up by name.
								markNotFound(AudioCacheService.this, fileName);
								if (cachedMaps != null)
									cachedMaps.remove(fileName);
							}
							else
								mergeAndDelete = false;
						}

						if (mergeAndDelete)
						{
							// The merge counts as a change, so the next saveIfChanged writes the
							// merged map.
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(fileName);
						}
					}
					else
					{
						// A plain load for a file that is no longer current is ignored; it only ends the
						// load, so the file can be loaded again.
						if (fileName.equals(currentFile))
						{
							setCurrentFile(fileName, true);
							if (fileName.equals(pendingLoad))
								pendingLoad = "";
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(fileName);
							loadingFile = "";
						}
						else if (fileName.equals(loadingFile))
							loadingFile = "";
					}
				}
			}
			else if ((LOADER_BROADCAST_PREFIX + "CANCELLED").equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFile))
				{
					sendCancelled(fileName);
					loadingFile = "";
				}
			}
			else if ((LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND").equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A missing merge source is only flagged; it is not reported as an error, because
				// nothing was expected to be there.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					markNotFound(AudioCacheService.this, fileName);
				else
				{
					if (fileName != null && fileName.equals(loadingFile))
					{
						sendError();
						loadingFile = "";
					}
				}
			}
			else if ((LOADER_BROADCAST_PREFIX + "ERROR").equals(action))
			{
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Merge loads fail silently, while a plain load of the tracked file is reported
				// with sendError.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					if (fileName != null && fileName.equals(loadingFile))
					{
						sendError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Each branch accepts a report when its cache-file name is current or the URL is tracked by
	 * the current map. Reports for other URLs of other files are left to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String intentFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean current = intentFile != null && intentFile.equals(currentFile);

			if ((DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING").equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0)
				{
					// A download queued earlier for another cache file is still shown here if the
					// current map also tracks its URL.
					if (current || cacheMap.isTracked(uri))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setState(uri, CacheItem.State.DOWNLOADING);

						// Adding it again keeps isPending true even when the download was started
						// by another service instance whose pending set was lost.
						addPending(uri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(BROADCAST_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
						downloadingIntent.putExtra(EXTRA_TO_PATH, path);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ((DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED").equals(action))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0)
				{
					if (current || cacheMap.isTracked(uri))
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setDownloaded(uri, true);
						cacheMap.setState(uri, CacheItem.State.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
							sendAutoplay(intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));

						// Checked before removePending, which would otherwise make isPending false
						// and skip the count decrement.
						boolean haveDeltaNotification = false;
						if (current || isPending(uri))
							haveDeltaNotification = true;

						removePending(uri);

						sendDownloaded(uri, path);

						if (haveDeltaNotification)
						{
							activeDownloads--;
							// Example: two queued downloads give a count of 2. The first
							// DOWNLOADED leaves 1 and keeps the notification. The second reaches
							// 0, saves a changed map and removes the notification. A count pushed
							// below zero is reset to 0.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For another cache file, AudioCacheUpdater gets every downloader extra plus
					// the file name, key and path, so it can mark the entry in that file and carry
					// the autoplay request on.
					if (!current)
					{
						String path = intent.getStringExtra(EXTRA_TO_PATH);

						if (intentFile != null && intentFile.length() > 0 && uri.length() > 0 && path != null && path.length() > 0)
						{
							Intent updateIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, intentFile);
							updateIntent.putExtra(EXTRA_KEY, uri);
							updateIntent.putExtra(EXTRA_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ((DOWNLOADER_BROADCAST_PREFIX + "PROGRESS").equals(action))
			{
				String from = intent.getStringExtra(EXTRA_FROM_URI);

				if (from != null && from.length() > 0)
				{
					if (current || cacheMap.isTracked(from))
					{
						long downloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						String fileName = "";

						// The notification shows only the last path segment. For example
						// "/cache/audio/track.mp3" becomes "track.mp3"; backslashes are tried only
						// when there is no forward slash, and a path with neither is shown whole.
						if (filePath != null)
						{
							int lastSlashPos = filePath.lastIndexOf('/');
							if (lastSlashPos < 0)
								lastSlashPos = filePath.lastIndexOf('\\');
							if (lastSlashPos >= 0)
								fileName = filePath.substring(lastSlashPos + 1);
							else
								fileName = filePath;
						}

						// Both byte counts are narrowed to int for the progress bar and reposted
						// under the same id, so the foreground notification itself is updated.
						Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int)total, (int)downloaded, false)
						.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ((DOWNLOADER_BROADCAST_PREFIX + "CANCELLED").equals(action))
			{
				String from = intent.getStringExtra(EXTRA_FROM_URI);

				if (from != null && from.length() > 0)
				{
					if (current || cacheMap.isTracked(from))
					{
						cacheMap.setState(from, CacheItem.State.CANCELLED);

						// As with DOWNLOADED, only a download counted here lowers activeDownloads.
						if (current || isPending(from))
						{
							removePending(from);
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ((DOWNLOADER_BROADCAST_PREFIX + "ERROR").equals(action))
			{
				String from = intent.getStringExtra(EXTRA_FROM_URI);

				if (from != null && from.length() > 0)
				{
					if (current || cacheMap.isTracked(from))
					{
						cacheMap.setState(from, CacheItem.State.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// The downloader's message goes in EXTRA_FILE, while sendErrorMessage puts
						// its message in EXTRA_ERROR_MESSAGE; listeners need to read both.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction(BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_FILE, errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
							sendError();

						if (current || isPending(from))
						{
							removePending(from);
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater's reports on downloads made for cache files other than the current
	 * one. SAVED also sends the autoplay request that travelled with the copied extras.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ((UPDATER_BROADCAST_PREFIX + "SAVED").equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(EXTRA_PATH);
					if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
						sendAutoplay(intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));

					// Only a download still pending here lowers activeDownloads; otherwise
					// DOWNLOADED is broadcast without touching the count.
					if (isPending(key))
					{
						removePending(key);

						sendDownloaded(key, path);
						activeDownloads--;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						sendDownloaded(key, path);
				}
			}
			else if ((UPDATER_BROADCAST_PREFIX + "CANCELLED").equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				// Cancels and errors from the updater change only the counters, and only for
				// pending keys; no broadcast is sent.
				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ((UPDATER_BROADCAST_PREFIX + "ERROR").equals(action))
			{
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0 && isPending(key))
				{
					removePending(key);
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Carries both the key and a readable message, unlike sendError.
	 */
	void sendErrorMessage(String uri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the play request of a download-and-play; null means there is none.
	 */
	private static void sendAutoplay(PendingIntent autoplayIntent)
	{
		if (autoplayIntent != null)
		{
			try
			{
				autoplayIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				// ignored: the autoplay target is no longer available
			}
		}
	}

	/**
	 * Null-safe for both the set and the URL, since the set is dropped whenever it empties.
	 */
	boolean isPending(String uri)
	{
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		// START and SET_ITEM do nothing beyond starting the service, which runs onCreate and
		// registers the receivers on the first start.
		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A save or load request without a name targets the current file; if that is empty
			// too, startSaver or startLoader ignores it.
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			// With ONLY_IF_CHANGED the save is skipped unless hasUnsavedChanges() is true; without
			// it the save always starts.
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
				startSave(fileName);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;
			startLoader(fileName);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false),
			intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else if (action.equals(ACTION_DELETE))
		{
			delete(intent.getStringExtra(EXTRA_FROM_URI));
		}

		// After the system kills the service it is not recreated with a null intent; a new start
		// command is needed.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, when clients bind again while
		// the service is still alive.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.setContext(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The notification channel exists only from Android O on and must be created before
		// startForeground uses "audio_cache". Low importance with no lights, vibration or badge
		// keeps the progress notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The map from the field initializer is kept; a new one is made only when it is null or
		// the shared EMPTY_MAP.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
			cacheMap = new AudioCacheMap(deleteListener);

		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED");
			filter.addAction(DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING");
			filter.addAction(DOWNLOADER_BROADCAST_PREFIX + "PROGRESS");
			filter.addAction(DOWNLOADER_BROADCAST_PREFIX + "CANCELLED");
			filter.addAction(DOWNLOADER_BROADCAST_PREFIX + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(SAVER_BROADCAST_PREFIX + "SAVED");
			filter.addAction(SAVER_BROADCAST_PREFIX + "CANCELLED");
			filter.addAction(SAVER_BROADCAST_PREFIX + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// No save can be running for a freshly created instance, so the guard is reset
				// with the receiver.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(LOADER_BROADCAST_PREFIX + "LOADED");
			filter.addAction(LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND");
			filter.addAction(LOADER_BROADCAST_PREFIX + "CANCELLED");
			filter.addAction(LOADER_BROADCAST_PREFIX + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_PREFIX + "SAVED");
			filter.addAction(UPDATER_BROADCAST_PREFIX + "CANCELLED");
			filter.addAction(UPDATER_BROADCAST_PREFIX + "ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so no worker report can change state while the service
		// shuts down.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run while cacheMap is still set, because the save reads it.
		saveIfChanged();

		if (cacheMap != null)
		{
			// The map stays in the static registry, so its listeners are detached to keep its
			// callbacks from reaching the destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
}
