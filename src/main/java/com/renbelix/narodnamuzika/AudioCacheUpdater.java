/*
 * Marks one key of one cache file as downloaded, under the key's file name, in two steps. On the
 * main thread, a map registered for that file is updated right away and snapshotted. The queued
 * job then writes the snapshot out; when no map is registered it reads the file (or starts empty),
 * applies the same three changes, and writes that. Either way the broadcast is the prefix plus the
 * result and reuses the request intent for its extras.
 */
package com.renbelix.narodnamuzika;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Records a finished download (SET_DOWNLOADED: KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * that is not the current one. A map registered for that file is updated in memory and written
 * out; otherwise the file itself is read, updated and written back. The result, SAVED, ERROR or
 * CANCELLED, carries all the request's extras. It is started in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
		// Any other action does no work; it only lets an idle service stop.
		if (!"com.renbelix.narodnamuzika.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			stopIfIdle();
			return START_NOT_STICKY;
		}
		final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.renbelix.narodnamuzika.extra.KEY");
		final String path = intent.getStringExtra("com.renbelix.narodnamuzika.extra.PATH");
		// Only the bare name is stored, since every map resolves names against the shared cache
		// directory.
		final String name = new File(path).getName();
		// A registered map is changed here on the main thread, where its owner changes it too.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		final Map<String, CacheItem> items;
		if (map != null)
		{
			// The name is set first, so an earlier file of the key is deleted before the entry is
			// reported as DOWNLOADED to the map's listener.
			map.setFilename(key, name);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// The copy fixes what the later write will save, whatever changes the map sees
			// afterwards.
			items = map.getItems();
		}
		else
		{
			items = null;
		}
		enqueue(new Job()
		{
			@Override
			public String run()
			{
				return update(filename, key, name, items);
			}
		}, "com.renbelix.narodnamuzika.AudioCacheUpdater.broadcast.", intent);
		return START_NOT_STICKY;
	}

	private String update(String filename, String key, String name, Map<String, CacheItem> items)
	{
		if (destroyed)
		{
			return "CANCELLED";
		}
		try
		{
			File file = getFileStreamPath(filename);
			if (items == null)
			{
				// A missing file starts an empty map, so the update creates the file with this
				// single entry.
				AudioCacheMap map = file.exists() ? AudioCacheLoader.readMap(file) : new AudioCacheMap(null);
				map.setFilename(key, name);
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				items = map.getItems();
			}
			AudioCacheSaver.writeMap(items, file);
			return "SAVED";
		}
		catch (IOException | RuntimeException e)
		{
			return "ERROR";
		}
	}
}
