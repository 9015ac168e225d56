package com.renbelix.narodnamuzika;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a cache file from the app's private files, one request after another, registers the map
 * with AudioCacheService.putCacheMap and then broadcasts LOADED. A missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR, and a request still waiting when the service is
 * destroyed CANCELLED. Every broadcast carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service
{
	/**
	 * Header of the format that AudioCacheSaver writes.
	 */
	static final int FORMAT_VERSION = 1;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean destroyed;
	private int pending;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.extra.FILENAME");
		final boolean mergeAndDelete = intent.getBooleanExtra("com.renbelix.narodnamuzika.extra.MERGE_AND_DELETE", false);
		pending++;
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				String result = load(filename);
				final Intent broadcast = new Intent("com.renbelix.narodnamuzika.AudioCacheLoader.broadcast." + result);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.renbelix.narodnamuzika.extra.FILENAME", filename);
				broadcast.putExtra("com.renbelix.narodnamuzika.extra.MERGE_AND_DELETE", mergeAndDelete);
				LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(broadcast);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (--pending == 0)
						{
							stopSelf();
						}
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	private String load(String filename)
	{
		if (destroyed)
		{
			return "CANCELLED";
		}
		if (filename == null || filename.length() == 0)
		{
			return "ERROR";
		}
		File file = getFileStreamPath(filename);
		if (!file.exists())
		{
			return "FILE_NOT_FOUND";
		}
		try
		{
			AudioCacheMap map = readMap(file);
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
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try
		{
			if (in.readInt() != FORMAT_VERSION)
			{
				throw new IOException("unknown cache file format");
			}
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				String key = in.readUTF();
				CacheItem.CacheState state = CacheItem.CacheState.valueOf(in.readUTF());
				boolean downloaded = in.readBoolean();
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

	@Override
	public void onDestroy()
	{
		destroyed = true;
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
