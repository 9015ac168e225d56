package com.renbelix.narodnamuzika;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a finished download (SET_DOWNLOADED: KEY, PATH) in the cache file AUDIO_CACHE_FILENAME
 * that is not the current one. A map registered for that file is updated in memory and written
 * out; otherwise the file itself is read, updated and written back. The result, SAVED, ERROR or
 * CANCELLED, carries all the request's extras. It is started in the foreground.
 */
public class AudioCacheUpdater extends Service
{
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean destroyed;
	private int pending;

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
		if (!"com.renbelix.narodnamuzika.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			if (pending == 0)
			{
				stopForeground(true);
				stopSelf();
			}
			return START_NOT_STICKY;
		}
		final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.renbelix.narodnamuzika.extra.KEY");
		final String path = intent.getStringExtra("com.renbelix.narodnamuzika.extra.PATH");
		final String name = new File(path).getName();
		// A registered map is changed here on the main thread, where its owner changes it too.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		final Map<String, CacheItem> items;
		if (map != null)
		{
			map.setFilename(key, name);
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			items = map.getItems();
		}
		else
		{
			items = null;
		}
		pending++;
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				String result = update(filename, key, name, items);
				final Intent broadcast = new Intent("com.renbelix.narodnamuzika.AudioCacheUpdater.broadcast." + result);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtras(intent);
				LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(broadcast);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (--pending == 0)
						{
							stopForeground(true);
							stopSelf();
						}
					}
				});
			}
		});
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
