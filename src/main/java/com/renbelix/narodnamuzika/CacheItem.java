/*
 * Per-address cache entry holding a state, an offline flag, a cache file name and a progress
 * value, with a factory for keys that have nothing cached.
 */
package com.renbelix.narodnamuzika;

/**
 * One entry of an AudioCacheMap: the state of a source address and the name of its file in the
 * cache directory.
 */
public class CacheItem
{
	/**
	 * A new entry starts as NONE with no file name.
	 */
	public CacheState state = CacheState.NONE;
	/**
	 * True while the file is kept offline.
	 */
	public boolean downloaded;
	/**
	 * Name of the file in the cache directory, empty while none was chosen.
	 */
	public String fileName = "";
	/**
	 * Download progress, left at 0 until it is set.
	 */
	public int progress;

	/**
	 * A fresh entry with nothing cached, for keys that have none.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}
}
