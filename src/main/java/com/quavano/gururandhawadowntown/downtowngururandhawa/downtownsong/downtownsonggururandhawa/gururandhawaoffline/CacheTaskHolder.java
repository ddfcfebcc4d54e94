/*
 * Declares the two by-key setters that update a cache item's position and state, plus a nested
 * callback that reports each state change.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

/**
 * Something that keeps cache items up to date (AudioCacheService). Listener hears of every state
 * change of an item.
 */
public interface CacheTaskHolder
{
	interface Listener
	{
		void onStateChanged(String key, CacheItem.State newState);
	}

	void setProgress(String key, int progress);

	void setState(String key, CacheItem.State state);
}
