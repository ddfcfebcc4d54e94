/*
 * Keeps the cache entries per URL (file name, cached flag, state, playback progress) in a
 * ConcurrentHashMap. Single lookups read that map without locking, while changes take the map's
 * monitor, so creating an entry on write and the checks that span several entries are atomic.
 * Paths are stored relative to the cache directory where possible and expanded again on read.
 * createPath picks file names that are unique against both the entries and the disk. The map
 * serialises to a simple DataOutputStream format: readFile and writeFile wrap it around the app's
 * private files under one global lock, and transferFrom merges another map in without overwriting.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by source URL. Setters create the entry they need;
 * getters never do. A change of an entry's state, or of its cached flag, is reported to
 * statusListener (with the entry's state), outside the map's lock. Files live in getDirectory(),
 * the app's folder on external storage.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String sourceUrl, String filePath, boolean success);
	}

	/**
	 * A shared stand-in for "no map": it tracks nothing and ignores every change.
	 */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null, true);

	/**
	 * The cache folder under external storage: the app's own files folder there
	 * (Android/data/<package>/files), which needs no storage permission from API 19.
	 */
	static final String DIRECTORY_NAME = "Android/data/" + AudioCacheMap.class.getName().substring(0, AudioCacheMap.class.getName().lastIndexOf('.')) + "/files/audio_cache";

	/**
	 * Caps the base name in createPath. The cap applies after unsafe characters are replaced and
	 * before the extension and any -N suffix are added.
	 */
	private static final int MAX_NAME_LENGTH = 64;

	/**
	 * Cache files are read and written one at a time, whichever service does it.
	 */
	private static final Object FILE_LOCK = new Object();

	/**
	 * volatile so a listener set on one thread is seen by setters running on another.
	 */
	public volatile CacheTaskHolder.Listener statusListener;

	/**
	 * Kept for the holder of the map (AudioCacheService), to be told of files deleted for it.
	 */
	public volatile DeleteListener deleteListener;

	/**
	 * Concurrent so getState, getPath, containsFile and isTracked can read without the lock.
	 * Writes still take the monitor so that entry creation and name checks don't race.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * True only for EMPTY_MAP. entry() then returns null, so every setter does nothing, and read()
	 * throws away what it parsed.
	 */
	private final boolean readOnly;

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this(deleteListener, false);
	}

	private AudioCacheMap(DeleteListener deleteListener, boolean readOnly)
	{
		this.deleteListener = deleteListener;
		this.readOnly = readOnly;
	}

	/**
	 * The cache directory's full path.
	 */
	public String getDirectory()
	{
		// Worked out on each call and never creates the directory; toFullPath and toFileName both
		// rely on it through EMPTY_MAP.
		return new File(Environment.getExternalStorageDirectory(), DIRECTORY_NAME).getPath();
	}

	/**
	 * A file name as CacheItem keeps it, turned into a full path: a name under the cache
	 * directory, or an absolute path as it is. "" for a null or empty name.
	 */
	static String toFullPath(String fileName)
	{
		if (fileName == null || fileName.length() == 0)
			return "";
		else if (new File(fileName).isAbsolute())
			return fileName;
		else
			return new File(EMPTY_MAP.getDirectory(), fileName).getPath();
	}

	/**
	 * The reverse of toFullPath: a path under the cache directory loses the directory.
	 */
	static String toFileName(String path)
	{
		if (path == null)
			return "";

		// The trailing separator stops a sibling folder such as audio_cache2 from matching the
		// prefix. The length check stops the directory itself from turning into an empty name.
		String directory = EMPTY_MAP.getDirectory() + File.separator;
		if (path.startsWith(directory) && path.length() > directory.length())
			return path.substring(directory.length());
		else
			return path;
	}

	/**
	 * Must be called holding this map's lock. Null for the empty map or a null key.
	 */
	private CacheItem entry(String key)
	{
		// Entries are created only here, so every setter starts tracking its key; getters use
		// items.get and never create.
		if (readOnly || key == null)
			return null;

		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void notifyStateChanged(String key, CacheItem.State state)
	{
		// Copied to a local so the volatile field can't turn null between the check and the call.
		// Callers invoke this after leaving the lock, so listener code never runs while the map is
		// locked.
		CacheTaskHolder.Listener listener = statusListener;
		if (listener != null)
			listener.onStateChanged(key, state);
	}

	public boolean isTracked(String key)
	{
		return key != null && items.containsKey(key);
	}

	/**
	 * A copy of the entry, or CacheItem.empty() when the key is untracked.
	 */
	public CacheItem getItem(String key)
	{
		synchronized (this)
		{
			CacheItem item = key != null ? items.get(key) : null;
			// A copy, so the caller can't change the stored entry or see it change underneath.
			return item != null ? new CacheItem(item) : CacheItem.empty();
		}
	}

	public CacheItem.State getState(String key)
	{
		// Lock-free read; an untracked key reports NONE.
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.state : CacheItem.State.NONE;
	}

	public void setState(String key, CacheItem.State state)
	{
		// A null state is stored as NONE, so a stored state is never null.
		if (state == null)
			state = CacheItem.State.NONE;

		boolean changed = false;
		synchronized (this)
		{
			CacheItem item = entry(key);
			if (item != null && item.state != state)
			{
				item.state = state;
				changed = true;
			}
		}

		// Reported after the lock is released, so a slow listener doesn't block other threads
		// using the map.
		if (changed)
			notifyStateChanged(key, state);
	}

	/**
	 * Stores a playback position. Resetting an untracked key to 0 leaves it untracked.
	 */
	public void setProgress(String key, int progress)
	{
		synchronized (this)
		{
			// For example, setProgress(url, 0) on a URL never seen does nothing, while
			// setProgress(url, 5000) creates the entry.
			if (progress != 0 || isTracked(key))
			{
				CacheItem item = entry(key);
				if (item != null)
					item.progress = progress;
			}
		}
	}

	/**
	 * Sets the cached flag; a change is reported with the entry's state.
	 */
	public void setDownloaded(String key, boolean downloaded)
	{
		boolean changed = false;
		CacheItem.State state = CacheItem.State.NONE;
		synchronized (this)
		{
			CacheItem item = entry(key);
			if (item != null && item.cached != downloaded)
			{
				item.cached = downloaded;
				// The entry's current state is reported, since the listener takes only a key and a
				// state.
				state = item.state;
				changed = true;
			}
		}

		if (changed)
			notifyStateChanged(key, state);
	}

	/**
	 * Takes the full path of the key's file; a path under the cache directory is kept as its name
	 * there.
	 */
	public void setPath(String key, String path)
	{
		synchronized (this)
		{
			CacheItem item = entry(key);
			if (item != null)
				item.fileName = toFileName(path);
		}
	}

	/**
	 * The full path of the key's file, or "" when it has none.
	 */
	public String getPath(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		// Relative names are expanded against the cache directory as it is now.
		return item != null ? toFullPath(item.fileName) : "";
	}

	/**
	 * True when the key is tracked, marked cached and has a file name.
	 */
	public boolean containsFile(String key)
	{
		CacheItem item = key != null ? items.get(key) : null;
		// All three must hold: a cached flag with no name, or a name with no flag, counts as no
		// file.
		return item != null && item.cached && item.fileName != null && item.fileName.length() > 0;
	}

	/**
	 * A new path under the cache directory for the URL's file: the URL's last path segment made
	 * safe, with its extension kept, and "-1", "-2", ... added before the extension while the name
	 * is taken by another key's entry or by a file on disk.
	 */
	public String createPath(String url)
	{
		String name = url != null ? url : "";
		int end = name.length();
		int query = name.indexOf('?');
		if (query >= 0)
			end = query;
		int fragment = name.indexOf('#');
		if (fragment >= 0 && fragment < end)
			end = fragment;
		name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1);

		String extension = "";
		int dot = name.lastIndexOf('.');
		// An extension counts only if the dot isn't the first character and one to eight
		// alphanumeric characters follow it. Otherwise the dot stays in the name.
		if (dot > 0 && name.length() - dot <= 9 && name.substring(dot + 1).matches("[A-Za-z0-9]+"))
		{
			extension = name.substring(dot).toLowerCase(Locale.US);
			name = name.substring(0, dot);
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > MAX_NAME_LENGTH)
			name = name.substring(0, MAX_NAME_LENGTH);
		// An empty name, as from a URL ending in '/', or a name starting with a dot gets the
		// prefix. For example, ".x" has no valid extension and becomes "audio.x".
		if (name.length() == 0 || name.startsWith("."))
			name = "audio" + name;

		File directory = new File(getDirectory());
		synchronized (this)
		{
			// The loop ends at the first free name, trying name, name-1, name-2 and so on.
			for (int i = 0; ; i++)
			{
				String fileName = (i == 0 ? name : name + "-" + i) + extension;
				// The URL's own entry is excluded, so the same URL can get its old name back when
				// that file no longer exists on disk.
				if (!isNameTaken(fileName, url) && !new File(directory, fileName).exists())
					return new File(directory, fileName).getPath();
			}
		}
	}

	/**
	 * Must be called holding this map's lock.
	 */
	private boolean isNameTaken(String fileName, String exceptKey)
	{
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			// Compares against stored names, which are relative for files inside the cache
			// directory.
			if (!entry.getKey().equals(exceptKey) && fileName.equals(entry.getValue().fileName))
				return true;
		}
		return false;
	}

	/**
	 * Adds copies of the other map's entries whose keys this map lacks; its own entries stay.
	 */
	public void transferFrom(AudioCacheMap other)
	{
		// Transferring from itself would change nothing, and the empty map never takes entries.
		if (other == null || other == this || readOnly)
			return;

		// The other map's snapshot is taken under its lock before this map's lock is taken, so the
		// two monitors are never held at once.
		List<Map.Entry<String, CacheItem>> entries = other.snapshot();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				// Existing keys win: if both maps track a URL, this map's state and progress stay.
				// Nothing is reported to statusListener for the added entries.
				if (!items.containsKey(entry.getKey()))
					items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Copies of every entry, taken under the lock.
	 */
	private List<Map.Entry<String, CacheItem>> snapshot()
	{
		List<Map.Entry<String, CacheItem>> result = new ArrayList<Map.Entry<String, CacheItem>>();
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
				result.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), new CacheItem(entry.getValue())));
		}
		return result;
	}

	/**
	 * Format: the count, then per entry the key, file name, cached flag, state name and
	 * progress.
	 */
	public void write(DataOutputStream out) throws IOException
	{
		List<Map.Entry<String, CacheItem>> entries = snapshot();
		// The count comes first, so read() knows how many records follow. writeUTF limits each
		// string to 65535 encoded bytes.
		out.writeInt(entries.size());
		for (Map.Entry<String, CacheItem> entry : entries)
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName != null ? item.fileName : "");
			out.writeBoolean(item.cached);
			// Stored by name, so reordering the State constants keeps old files readable; a name
			// that no longer exists reads back as NONE.
			out.writeUTF(item.state != null ? item.state.name() : CacheItem.State.NONE.name());
			out.writeInt(item.progress);
		}
	}

	/**
	 * Adds the entries written by write, replacing entries with the same keys; reports nothing. A
	 * download the file shows as running was cut off when it was written, so it comes back QUEUED;
	 * an unknown state name comes back NONE.
	 */
	public void read(DataInputStream in) throws IOException
	{
		// A zero or negative count reads no entries.
		int count = in.readInt();

		// Parsed into a separate map first, so a truncated stream that throws EOFException leaves
		// this map unchanged.
		Map<String, CacheItem> loaded = new ConcurrentHashMap<String, CacheItem>();
		for (int i = 0; i < count; i++)
		{
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = in.readUTF();
			item.cached = in.readBoolean();
			String stateName = in.readUTF();
			// Fields are read in the order write() writes them: key, name, flag, state, progress.
			item.progress = in.readInt();
			try
			{
				item.state = CacheItem.State.valueOf(stateName);
			}
			catch (IllegalArgumentException e)
			{
				item.state = CacheItem.State.NONE;
			}
			if (item.state == CacheItem.State.DOWNLOADING)
				item.state = CacheItem.State.QUEUED;
			loaded.put(key, item);
		}

		// The empty map parses the stream but keeps nothing.
		if (!readOnly)
		{
			synchronized (this)
			{
				items.putAll(loaded);
			}
		}
	}

	/**
	 * Reads a cache file from the app's files into a new map with no listeners. Throws
	 * FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap readFile(Context context, String fileName) throws IOException
	{
		// One lock for all cache files in the process, so the loader, saver and updater never read
		// or write a file at the same time.
		synchronized (FILE_LOCK)
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
			try
			{
				// The new map has no status or delete listener attached.
				AudioCacheMap map = new AudioCacheMap(null);
				map.read(in);
				return map;
			}
			finally
			{
				// Closing in finally frees the file even when read() throws.
				in.close();
			}
		}
	}

	/**
	 * Writes this map to a cache file in the app's files.
	 */
	void writeFile(Context context, String fileName) throws IOException
	{
		synchronized (FILE_LOCK)
		{
			// MODE_PRIVATE replaces any previous file, and the lock keeps readFile from seeing it
			// partly written.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
			try
			{
				write(out);
			}
			finally
			{
				out.close();
			}
		}
	}
}
