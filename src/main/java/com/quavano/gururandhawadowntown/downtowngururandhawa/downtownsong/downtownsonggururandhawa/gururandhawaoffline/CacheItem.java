/*
 * Holds the cached flag, file name, playback state and stored position for one tracked URL. A
 * no-argument constructor makes a fresh item, and a package-private constructor duplicates another
 * item field by field.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * One entry of an AudioCacheMap: what is known about the offline copy of one source URL.
 * Instances handed out by AudioCacheMap.getItem are copies; changing them changes no map.
 */
public class CacheItem
{
	public enum State
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	/**
	 * True once the file is complete on the device.
	 */
	public boolean cached;

	/**
	 * The file's name under the cache directory (AudioCacheMap.getDirectory()); "" when none. A
	 * path outside that directory is kept whole.
	 */
	public String fileName = "";

	public State state = State.NONE;

	/**
	 * The stored playback position in milliseconds.
	 */
	public int progress;

	public CacheItem()
	{
	}

	/**
	 * Copies all four fields; fileName is an immutable String, so sharing it does not let a change
	 * to the copy reach the original.
	 */
	CacheItem(CacheItem other)
	{
		cached = other.cached;
		fileName = other.fileName;
		state = other.state;
		progress = other.progress;
	}

	/**
	 * A new untracked item: not cached, no file, state NONE.
	 */
	public static CacheItem empty()
	{
		// Each call builds a new instance, so a caller may change it without affecting any other
		// item.
		return new CacheItem();
	}
}
