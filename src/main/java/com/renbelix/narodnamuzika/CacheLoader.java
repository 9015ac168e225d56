/*
 * Two calls on the current cache file, plus a listener that is told when a file's cache state
 * changes.
 */
package com.renbelix.narodnamuzika;

/**
 * The cache file calls the station screens make on AudioCacheService.
 */
public interface CacheLoader
{
	/**
	 * Makes the named cache file the current one.
	 */
	void setCurrentFile(String filename);

	/**
	 * Merges the named cache file into the current one and deletes it.
	 */
	void mergeAndDeleteCache(String filename);

	/**
	 * Gets the cache file name and its new CacheItem state.
	 */
	interface StatusListener
	{
		void onStatusChanged(String file, CacheItem.CacheState status);
	}
}
