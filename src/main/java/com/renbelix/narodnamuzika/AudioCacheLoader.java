/*
 * Each start request becomes one job on the shared worker queue. The job reads the named cache
 * file, registers the resulting map, and ends in a broadcast whose action is the prefix plus the
 * result word. readMap is also used by AudioCacheUpdater, so it must stay in step with
 * AudioCacheSaver.writeMap field for field.
 */
package com.renbelix.narodnamuzika;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, one request after another, registers the map
 * with AudioCacheService.putCacheMap and then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR, and a request still waiting when the service is
 * destroyed CANCELLED. Every broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	/**
	 * Header of the format that AudioCacheSaver writes.
	 */
	static final int FORMAT_VERSION = 1;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A missing FILENAME extra is null and ends as ERROR. A missing MERGE_AND_DELETE is false.
		// The flag is only echoed back in the broadcast.
		final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.extra.FILENAME");
		final boolean mergeAndDelete = intent.getBooleanExtra("com.renbelix.narodnamuzika.extra.MERGE_AND_DELETE", false);
		// The job runs later on the worker thread, so the extras are captured in finals now. The
		// result becomes, for example, the action "...AudioCacheLoader.broadcast.LOADED".
		enqueue(new Job()
		{
			@Override
			public String run()
			{
				return load(filename);
			}
		}, "com.renbelix.narodnamuzika.AudioCacheLoader.broadcast.", new Intent()
				.putExtra("com.renbelix.narodnamuzika.extra.FILENAME", filename)
				.putExtra("com.renbelix.narodnamuzika.extra.MERGE_AND_DELETE", mergeAndDelete));
		// START_NOT_STICKY: a service killed while working is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	private String load(String filename)
	{
		// Requests still queued when onDestroy runs end here without touching the file.
		if (destroyed)
		{
			return "CANCELLED";
		}
		if (filename == null || filename.length() == 0)
		{
			return "ERROR";
		}
		// getFileStreamPath resolves the name inside the app's private files directory.
		File file = getFileStreamPath(filename);
		if (!file.exists())
		{
			return "FILE_NOT_FOUND";
		}
		try
		{
			AudioCacheMap map = readMap(file);
			// The map is registered before LOADED goes out, so a receiver can fetch it straight
			// away.
			AudioCacheService.putCacheMap(filename, map);
			return "LOADED";
		}
		catch (IOException | RuntimeException e)
		{
			return "ERROR";
		}
	}

	/**
	 * Reads the format of AudioCacheSaver.writeMap into a new map with no callbacks.
	 */
	static AudioCacheMap readMap(File file) throws IOException
	{
		// The new map has no delete callback and no status listener. Every key is new, so
		// setFilename finds no earlier name and deletes nothing, unless the file repeats a key.
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			// A file of another format is refused as a whole rather than misread.
			if (in.readInt() != FORMAT_VERSION)
			{
				throw new IOException("unknown cache file format");
			}
			// The count comes from the file. A zero or negative count reads no entries and gives
			// an empty map.
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String key = in.readUTF();
				CacheItem.CacheState state = CacheItem.CacheState.valueOf(in.readUTF());
				boolean downloaded = in.readBoolean();
				// The saver writes "" for an entry with no file name, and getPath treats "" as
				// having no file.
				String fileName = in.readUTF();
				int progress = in.readInt();
				map.setStatus(key, state);
				map.setDownloaded(key, downloaded);
				map.setFilename(key, fileName);
				map.setProgress(key, progress);
			}
		}
		finally
		{
			in.close();
		}
		return map;
	}
}
