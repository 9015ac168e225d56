/*
 * Each start request becomes one job on the shared worker queue. The job looks up the registered
 * map for FILENAME, snapshots its items, and writes them through writeMap. writeMap and
 * createNotification are shared with AudioCacheUpdater, and the file layout written here is what
 * AudioCacheLoader.readMap expects. A request ends in a broadcast of the prefix plus SAVED, ERROR
 * or CANCELLED.
 */
package com.renbelix.narodnamuzika;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's private files, one request after another, and broadcasts SAVED, or ERROR when there is no
 * map or the write fails, or CANCELLED for a request still waiting when the service is destroyed.
 * It is started in the foreground, so it shows a notification until its last request ends.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Called for every request before any work, so the foreground promise is kept even when
		// the job fails.
		startForeground(R.id.audio_cache_saver_notification, createNotification(this));
		final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.extra.FILENAME");
		enqueue(new Job()
		{
			@Override
			public String run()
			{
				return save(filename);
			}
		}, "com.renbelix.narodnamuzika.AudioCacheSaver.broadcast.", new Intent()
				.putExtra("com.renbelix.narodnamuzika.extra.FILENAME", filename));
		return START_NOT_STICKY;
	}

	private String save(String filename)
	{
		if (destroyed)
		{
			return "CANCELLED";
		}
		// There is nothing to save unless a map was registered under this name beforehand.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null)
		{
			return "ERROR";
		}
		try
		{
			// The snapshot is taken on the worker thread under the map's lock. The disk writing
			// then runs without the lock.
			writeMap(map.getItems(), getFileStreamPath(filename));
			return "SAVED";
		}
		catch (IOException e)
		{
			return "ERROR";
		}
	}

	/**
	 * The notification of the cache services started in the foreground, on the channel that
	 * AudioCacheService creates.
	 */
	static Notification createNotification(Service service)
	{
		// The "audio_cache" channel must exist on Android 8 and later for this notification to
		// appear.
		return new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Writes a format version, the count, then per entry the key, state name, downloaded flag, file
	 * name and progress. It writes a temporary file first and renames it over the old one.
	 */
	static void writeMap(Map<String, CacheItem> items, File file) throws IOException
	{
		// The new content goes to "<name>.tmp" first, so a failed write leaves the previous file
		// as it was.
		File temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try
		{
			out.writeInt(AudioCacheLoader.FORMAT_VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.downloaded);
				// writeUTF cannot take null, so a missing file name is stored as "".
				out.writeUTF(item.fileName == null ? "" : item.fileName);
				out.writeInt(item.progress);
			}
		}
		finally
		{
			// Closing flushes the buffer before the rename. If a write throws, the exception
			// passes on before the rename is tried.
			out.close();
		}
		// When the rename fails, the temporary file is removed and the old file stays. The
		// caller's ERROR then reports the failure.
		if (!temp.renameTo(file))
		{
			temp.delete();
			throw new IOException("unable to replace " + file);
		}
	}
}
