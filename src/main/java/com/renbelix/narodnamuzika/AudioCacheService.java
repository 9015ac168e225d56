/*
 * Android service that keeps the in-memory map of cached audio items for one named cache file and
 * hands the slow work to other services: AudioCacheLoader reads a cache file, AudioCacheSaver
 * writes one, FileDownloader fetches audio and AudioCacheUpdater records downloads that finished
 * for a cache file that is no longer current. Requests arrive as start intents or through the
 * CacheLoader methods, and the helpers answer with local broadcasts that four inner receivers turn
 * into state changes and AudioCache broadcasts for the rest of the app. The static cacheMaps
 * registry, keyed by cache file name, moves maps between this service and its helpers, because the
 * intents carry only the name. The pendingDownloads set and the activeDownloads counter keep the
 * service in the foreground while downloads run, and a save is triggered when the last one ends
 * and the cache is dirty.
 */
package com.renbelix.narodnamuzika;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered with LocalBroadcastManager run on the main thread, so the fields below are
 * read and changed there by the receivers and the request methods.
 */
public class AudioCacheService extends Service implements CacheLoader
{
	/**
	 * Name of the cache file that cacheMap belongs to; empty until setCurrentFile picks one. SAVE
	 * and LOAD requests without a name fall back to it, and every download is tagged with it so
	 * results can be matched to the right map after a switch.
	 */
	private String currentFilename = "";
	/**
	 * Name of the file a load was started for. loadFile ignores a second request for the same name
	 * until a matching result clears it.
	 */
	private String loadingFilename;
	/**
	 * Name of the file being saved. A saver result is acted on only when its name equals this, and
	 * startSaving skips a request for the same name.
	 */
	private String savingFilename;
	/**
	 * File to load once the running save ends. Each saver result loads it and resets it, and
	 * loadFile and the LOADED handler reset it when they handle that name.
	 */
	private String pendingFilename = "";
	/**
	 * Number of downloads handed to FileDownloader while the service is in the foreground. Each
	 * finished, cancelled or failed download of a tracked key decrements it. For example, two
	 * downloads give 2, the first result gives 1 and the notification stays, and the second gives
	 * 0, which saves the cache and leaves the foreground. It is clamped back to 0 so extra results
	 * cannot drive it negative.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The cache is dirty while lastUpdateTime is later than lastSaveTime. Both hold wall-clock
	 * milliseconds, so a change made in the same millisecond as a save's start counts as clean.
	 */
	private long lastUpdateTime;
	private long lastSaveTime;
	/**
	 * Taken when a save starts and copied to lastSaveTime when that save succeeds.
	 */
	private long savingStartTime;
	/**
	 * Package-private so the status listener can reach it through the service reference.
	 */
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Optional extra listener that receives each status change after the broadcast has been sent.
	 */
	private CacheLoader.StatusListener listener;
	/**
	 * Source URIs with a download in flight. The set is created lazily and set back to null once
	 * emptied, so every reader must allow null. It makes repeated download calls no-ops and
	 * decides which results may decrement activeDownloads.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Static, so the registry outlives any single service instance. startSaving registers the map
	 * under its name just before the saver starts, and the LOADED handlers look up the loaded map
	 * here by name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtained first because every registration and broadcast below goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);
		// The directory is static for all maps, so it is set before any map is created below.
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android O and later need the channel before the download notification passed to
		// startForeground can be shown. Low importance, no badge, lights or vibration, and hidden
		// on the lock screen keep the ongoing download notice quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);

			// Configure the notification channel.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already created a map. It is replaced only when it is null or
		// the shared EMPTY instance, and then the status listener is attached so each change marks
		// the cache dirty and is broadcast.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}
		cacheMap.statusListener = statusListener;

		// Each receiver is registered once per instance, and onDestroy unregisters it and sets it
		// back to null. The filter lists exactly the actions its onReceive handles.
		if (downloaderReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.renbelix.narodnamuzika.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.renbelix.narodnamuzika.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.renbelix.narodnamuzika.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.renbelix.narodnamuzika.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.renbelix.narodnamuzika.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.renbelix.narodnamuzika.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Reset at registration so a name left from earlier cannot make the first matching
				// save request look like a duplicate.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.renbelix.narodnamuzika.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.renbelix.narodnamuzika.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.renbelix.narodnamuzika.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.renbelix.narodnamuzika.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Reset for the same reason, so the first load request is not taken for a
				// duplicate.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter intentFilter =
					new IntentFilter("com.renbelix.narodnamuzika.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.renbelix.narodnamuzika.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.renbelix.narodnamuzika.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * Empty or null names are ignored, and a null map removes the entry. The map is created on
	 * first use. ConcurrentHashMap rejects null keys and values, which these checks keep out.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(filename,map);
				}
				else
				{
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before anything has been registered, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(filename);
		}
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it, so the action can be read directly.
		final String action = intent.getAction();
		if (action.equals("com.renbelix.narodnamuzika.AudioCache.action.START"))
		{
			// nothing to do, the service is just started
		}
		else if (action.equals("com.renbelix.narodnamuzika.AudioCache.action.SAVE_CACHE"))
		{
			String filename =
					intent.getStringExtra(
							"com.renbelix.narodnamuzika.extra.FILENAME");
			// A missing name falls back to the current file. When both are empty, startSaving
			// drops the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			boolean onlyIfChanged =
					intent.getBooleanExtra("com.renbelix.narodnamuzika.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED the save runs only while isDirty is true. Without it the save
			// always starts, though startSaving still skips a save already running for that name.
			if (!onlyIfChanged || isDirty())
			{
				saveFile(filename);
			}
		}
		else if (action.equals("com.renbelix.narodnamuzika.AudioCache.action.LOAD_CACHE"))
		{
			String filename =
					intent.getStringExtra(
							"com.renbelix.narodnamuzika.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			loadFile(filename);
		}
		else if (action.equals("com.renbelix.narodnamuzika.AudioCache.action.SET_ITEM"))
		{
			// not handled
		}
		else if (action.equals("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD"))
		{
			String from =
					intent.getStringExtra(
							"com.renbelix.narodnamuzika.extra.FROM_URI");
			boolean overwrite =
					intent.getBooleanExtra("com.renbelix.narodnamuzika.extra.OVERWRITE", false);
			boolean autoplay =
					intent.getBooleanExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
					intent.getParcelableExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT");

			// The boolean result is not needed here, because the outcome reaches listeners through
			// broadcasts.
			download(from, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.renbelix.narodnamuzika.AudioCache.action.DELETE"))
		{
			String from =
					intent.getStringExtra(
							"com.renbelix.narodnamuzika.extra.FROM_URI");
			deleteCachedFile(from);
		}

		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder is returned on every bind and wraps this service, so bound clients call the
		// CacheLoader methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so the save started by saveCache below finishes without
		// this instance getting its result.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// saveCache reads currentFilename and cacheMap, so it must run before the map is cleared
		// below.
		saveCache();

		// The map can stay in the static registry, so its callbacks are detached and it no longer
		// calls into this destroyed service.
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Saves the current map under the current name only when it is dirty. Without a current name,
	 * startSaving does nothing.
	 */
	private void saveCache()
	{
		if (isDirty())
		{
			startSaving(currentFilename, cacheMap);
		}
	}

	private boolean isDirty()
	{
		return (lastUpdateTime > lastSaveTime);
	}

	/**
	 * Called by a map when it deletes a cached file. It turns the result into a DELETED broadcast,
	 * or an ERROR broadcast whose localized message names the path.
	 */
	private AudioCacheMap.DeleteCallback mapDeleteListener = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onFileDeleted(String from, String to, boolean success)
		{
			if (success)
			{
				broadcastDeleted(from, to);
			}
			else
			{
				broadcastErrorWithMessage(from, getString(R.string.unable_to_delete_file, to));
			}
		}
	};
	/**
	 * Java runs field initializers in text order, so mapDeleteListener, declared above, is already
	 * set when this map is built.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);
	private CacheLoader.StatusListener statusListener = new CacheLoader.StatusListener()
	{
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheState status)
		{
			// Every status change marks the cache dirty. The broadcast carries the enum constant's
			// name as a string plus the item key.
			lastUpdateTime = System.currentTimeMillis();
			AudioCacheService service = AudioCacheService.this;
			final Intent intent = new Intent();
			intent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.renbelix.narodnamuzika.extra.STATUS", status.name());
			intent.putExtra("com.renbelix.narodnamuzika.extra.FILE", filename);
			service.localBroadcastManager.sendBroadcast(intent);
			if (listener != null)
			{
				listener.onStatusChanged(filename, status);
			}
		}
	};

	/**
	 * The builder is built once and reused, so progress updates change the same notification.
	 * setOnlyAlertOnce keeps repeated notify calls silent.
	 */
	private NotificationCompat.Builder createNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Makes filename current. If the registry already has a map for it, that map gets this
	 * service's callbacks, can absorb the old map's entries, and is adopted. If not, a map is
	 * registered under the name and a load starts. When LOADED arrives for the current file, the
	 * handler calls this again with merge set and then finds the registered or loaded map.
	 */
	private void switchTo(String filename, boolean merge)
	{
		AudioCacheMap map = getCacheMap(filename);
		if (map == null)
		{
			// Without merge the previous map is dropped here, so a caller that still needs it must
			// register it first, as setCurrentFile does. With merge it is kept, and the load result
			// merges it into the loaded map.
			if (!merge || cacheMap == null)
			{
				cacheMap = new AudioCacheMap(mapDeleteListener);
			}
			cacheMap.statusListener = statusListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		}
		else
		{
			map.deleteCallback = mapDeleteListener;
			map.statusListener = statusListener;
			if (merge)
			{
				if (cacheMap != null)
				{
					if (map != cacheMap)
					{
						map.merge(cacheMap);
					}
				}
			}
			cacheMap = map;
		}
		// Set in both branches. The loader receiver adopts a normal LOADED result only when its
		// name equals this.
		currentFilename = filename;
	}

	/**
	 * filename must be non-null, and empty or unchanged names do nothing. When a file was current,
	 * its map is registered and saved under the old name before switching without merge, so its
	 * entries stay in that file. On the first selection the entries gathered so far are merged
	 * into the new file's map.
	 */
	@Override
	public void setCurrentFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (!filename.equals(currentFilename))
				{
					if (currentFilename != null && currentFilename.length() > 0)
					{
						putCacheMap(currentFilename, cacheMap);
						saveFile(currentFilename);
						switchTo(filename, false);
					}
					else
					{
						switchTo(filename, true);
					}
				}
			}
			else
			{
				// With no map, for example after onDestroy cleared it, the new file is switched to
				// without merging anything.
				switchTo(filename, false);
			}
		}
	}

	private void saveFile(String filename)
	{
		startSaving(filename, cacheMap);
	}

	/**
	 * Asks the loader to read another cache file in merge-and-delete mode. The LOADED handler then
	 * merges the current entries into that map, adopts it as current and deletes the other file.
	 * Names marked not-found in the preferences and the current file are skipped, so a missing or
	 * already merged file is not requested again.
	 */
	@Override
	public void mergeAndDeleteCache(String filename)
	{
		if (filename.length() > 0)
		{
			boolean notFound = false;
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound)
			{
				if (!filename.equals(currentFilename))
				{
					Intent intent =
							new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.renbelix.narodnamuzika.extra.FILENAME", filename);
					intent.putExtra("com.renbelix.narodnamuzika.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Records a not-found flag in private preferences under "notfound_" plus the name. apply
	 * writes asynchronously. It is also called after a successful merge, so the merged file is
	 * never requested again.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Ignores requests with no name or no map, and a repeat for a file already being saved. A save
	 * for a different name replaces savingFilename, so results of the earlier save are then
	 * ignored. ContextCompat.startForegroundService uses startForegroundService on Android O and
	 * later, which requires the saver to call startForeground soon after it starts.
	 */
	private void startSaving(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null)
		{
			if (!filename.equals(savingFilename))
			{
				Intent intent =
						new Intent(this, AudioCacheSaver.class);
				// The map is registered under the name before the saver starts, because the intent
				// carries only the name.
				putCacheMap(filename, map);
				intent.putExtra("com.renbelix.narodnamuzika.extra.FILENAME", filename);
				savingFilename = filename;
				savingStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Handles saver results for the file in savingFilename and ignores results for any other name.
	 * Each result clears savingFilename and then starts the pending load, so a load queued behind
	 * a save runs only after the save ends. Only SAVED advances lastSaveTime and rebroadcasts
	 * success.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// The start time is used instead of the current time so changes made while the
					// saver ran keep the cache dirty. For example, a save starts at 1000, a status
					// changes at 1005 and SAVED arrives at 1010: lastSaveTime becomes 1000, which
					// is below 1005, so isDirty stays true.
					lastSaveTime = savingStartTime;
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.renbelix.narodnamuzika.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastGenericError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0)
					{
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * A load already running for the same name is not started again. Loads use plain startService,
	 * while saves start the saver as a foreground service.
	 */
	void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFilename))
			{
				Intent intent =
						new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.renbelix.narodnamuzika.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);

				if (filename.equals(pendingFilename))
				{
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles loader results. A merge-and-delete result folds another cache file into the current
	 * one. A normal result is taken only for the current file. Failures are reported only for
	 * normal loads whose name matches loadingFilename.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra("com.renbelix.narodnamuzika.extra.MERGE_AND_DELETE", false))
					{
						boolean merged = false;
						// The current file's own result is never merged into itself.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							AudioCacheMap map = getCacheMap(filename);
							if (map != null)
							{
								if (map != null)
								{
									map.deleteCallback = mapDeleteListener;
									map.statusListener = statusListener;
									// The current entries are merged into the loaded map, which
									// then becomes cacheMap and is registered under the current
									// name. The other file's entries now belong to the current
									// file.
									if (map != cacheMap)
									{
										if (cacheMap != null)
										{
											map.merge(cacheMap);
										}
									}
									cacheMap = map;
									putCacheMap(currentFilename, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's files
								// directory. The file is deleted in the background and the outcome
								// is not checked.
								File cacheFile = getFileStreamPath(filename);
								String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists())
								{
									new FileDeleteTask(new FileDeleteTask.Callback()
									{
										@Override
										public void onDeleteFinished(boolean success)
										{
											// the result of deleting the merged cache file is ignored
										}
									}
									).execute(path);
								}
								// The flag and the registry removal stop the merged file from
								// being loaded or merged again.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null)
								{
									cacheMaps.remove(filename);
								}
								merged = true;
							}
						}
						if (merged)
						{
							// The current map gained entries, so it is marked dirty and the next
							// save writes them out.
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename))
					{
						// The loaded map is now in the registry, so switchTo adopts it and merges
						// in the entries collected while the load ran.
						switchTo(filename, true);
						if (filename.equals(pendingFilename))
						{
							pendingFilename = "";
						}

						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.renbelix.narodnamuzika.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FILENAME");
				// A merge source that does not exist is only flagged so it is skipped later. No
				// error is broadcast.
				if (intent.getBooleanExtra("com.renbelix.narodnamuzika.extra.MERGE_AND_DELETE", false))
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastGenericError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FILENAME");
				// Errors from merge-and-delete loads are not reported. Normal load errors are
				// reported only when they match loadingFilename.
				if (!intent.getBooleanExtra("com.renbelix.narodnamuzika.extra.MERGE_AND_DELETE", false))
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastGenericError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * No-op once the map is gone. Otherwise the map updates the item's progress.
	 */
	public void setProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	public void setStatus(String key, CacheItem.CacheState status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * The set is created on first use. Adding a key twice leaves one entry.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	void broadcastDownloaded(String from, String to)
	{
		final Intent intent = new Intent();
		intent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", from);
		intent.putExtra("com.renbelix.narodnamuzika.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renbelix.narodnamuzika.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renbelix.narodnamuzika.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastGenericError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is empty, so this error cannot be tied to a particular item.
		intent.putExtra("com.renbelix.narodnamuzika.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String from, String to)
	{
		final Intent intent = new Intent();
		intent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", from);
		intent.putExtra("com.renbelix.narodnamuzika.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorWithMessage(String from, String message)
	{
		final Intent intent = new Intent();
		intent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.renbelix.narodnamuzika.extra.FILE", from);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true when a download for the key is already pending, when the file is already
	 * cached, or when a new download starts. Returns false when there is no map, the key is empty
	 * or no network is available. overwrite skips only the cache check below.
	 */
	public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (!isPendingDownload(from))
		{
			if (cacheMap == null)
			{
				return false;
			}
			if (from == null || from.length() == 0)
			{
				return false;
			}

			if (!overwrite && cacheMap.isDownloaded(from))
			{
				String to = cacheMap.getPath(from);
				File file = new File(to);
				// An entry marked downloaded whose file no longer exists falls through and is
				// downloaded again.
				if (file.exists())
				{
					cacheMap.setStatus(from, CacheItem.CacheState.READY);
					final Intent intent = new Intent();
					intent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", from);
					intent.putExtra("com.renbelix.narodnamuzika.extra.TO_PATH", to);
					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
			}

			if (NetworkState.isAvailable())
			{
				NotificationCompat.Builder builder = createNotificationBuilder();
				Notification notification = builder.setContentText("").build();
				activeDownloads++; // a download is handed to FileDownloader, increase active downloads
				// Every download calls startForeground with the notification id that progress
				// updates use, so one notification stands for all downloads.
				startForeground(R.id.audio_download_notification, notification);
				// set local cache queued
				cacheMap.setStatus(from, CacheItem.CacheState.QUEUED);
				// Creates the cache directory if it is missing before the target path is built.
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				// The generated name is stored first, so getPath below returns the final target
				// path.
				String filename = cacheMap.createFilename(from);
				cacheMap.setFilename(from, filename);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", from);
				intent.putExtra("com.renbelix.narodnamuzika.extra.TO_PATH", cacheMap.getPath(from));
				intent.putExtra("com.renbelix.narodnamuzika.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", autoplay);
				// The downloader echoes this name back, which lets the receivers tell whether a
				// result still belongs to the current map after a switch.
				intent.putExtra("com.renbelix.narodnamuzika.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.renbelix.narodnamuzika.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader never overwrites. The overwrite argument only decides whether the
				// cache check above runs.
				intent.putExtra("com.renbelix.narodnamuzika.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.renbelix.narodnamuzika.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				// The key is added after the downloader is started. The DOWNLOADING handler adds
				// it again, which a set ignores.
				addPendingDownload(from);
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}
	}

	public boolean enqueueDownload(String from)
	{
		return download(from, false, false, null);
	}

	/**
	 * Sends a cancel only for items that are QUEUED or DOWNLOADING. The status changes later, when
	 * the downloader's CANCELLED broadcast arrives.
	 */
	public void cancelDownload(String from)
	{
		if (cacheMap != null)
		{
			if (from != null && from.length() > 0)
			{
				CacheItem.CacheState status = cacheMap.getStatus(from);
				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
				{
					Intent intent =
							new Intent("com.renbelix.narodnamuzika.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", from);
					intent.putExtra("com.renbelix.narodnamuzika.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.renbelix.narodnamuzika.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	public CacheItem getCacheItem(String from)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(from);
		}
		// Without a map an empty item is returned instead of null.
		return CacheItem.empty();
	}

	public boolean hasItem(String from)
	{
		if (cacheMap != null)
		{
			return cacheMap.hasItem(from);
		}
		return false;
	}

	public boolean isDownloaded(String from)
	{
		if (cacheMap != null)
		{
			return cacheMap.isDownloaded(from);
		}
		return false;
	}

	public String getPath(String from)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(from);
		}
		return "";
	}

	/**
	 * Joins the name onto the cache directory without checking that the file exists.
	 */
	public String getFilePath(String fileName)
	{
		if (cacheMap != null)
		{
			return new File(cacheMap.getDirectory(), fileName).getPath();
		}
		return "";
	}

	boolean isPendingDownload(String from)
	{
		return (pendingDownloads != null && from != null && pendingDownloads.contains(from));
	}

	public void setDownloaded(String from, boolean downloaded)
	{
		if (cacheMap != null)
		{
			cacheMap.setDownloaded(from, downloaded);
		}
	}

	/**
	 * Returns true whenever the key is marked downloaded, and false otherwise. If the file exists,
	 * it is deleted in the background and the item is reset only when the delete succeeds,
	 * followed by DELETED or an error broadcast. A missing file resets the item at once with no
	 * broadcast, and an empty path returns true without any change.
	 */
	public boolean deleteCachedFile(final String from)
	{
		if (cacheMap != null && from != null && from.length() > 0 && cacheMap.isDownloaded(from))
		{
			final String to = cacheMap.getPath(from);
			if (to != null && to.length() > 0)
			{
				File file = new File(to);
				if (file.exists())
				{
					new FileDeleteTask(new FileDeleteTask.Callback()
					{
						@Override
						public void onDeleteFinished(boolean success)
						{
							if (success)
							{
								cacheMap.setDownloaded(from, false);
								cacheMap.setStatus(from, CacheItem.CacheState.READY);
								broadcastDeleted(from, to);
							}
							else
							{
								broadcastErrorWithMessage(from, getString(R.string.unable_to_delete_file, to));
							}
						}
					}
					).execute(to);
					return true;
				}
				cacheMap.setDownloaded(from, false);
				cacheMap.setStatus(from, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}

	/**
	 * Handles downloader results. Each one is applied when its tag matches the current file or the
	 * current map already holds the key. These are separate if statements, but each action string
	 * matches only one of them.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String attemptedCurrentFilename = intent.getStringExtra("com.renbelix.narodnamuzika.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = attemptedCurrentFilename != null && attemptedCurrentFilename.equals(currentFilename);
			if ("com.renbelix.narodnamuzika.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String from =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FROM_URI");
				// The hasItem check lets a result for a key that also exists in the current map
				// update it after a switch.
				if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.hasItem(from)))
				{
					String to =
							intent.getStringExtra("com.renbelix.narodnamuzika.extra.TO_PATH");
					cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(from);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", from);
					downloadingIntent.putExtra("com.renbelix.narodnamuzika.extra.TO_PATH", to);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.renbelix.narodnamuzika.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String from =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FROM_URI");
				if (from != null && from.length() > 0)
				{
					if (isCurrentFile || cacheMap.hasItem(from))
					{
						String to =
								intent.getStringExtra("com.renbelix.narodnamuzika.extra.TO_PATH");
						cacheMap.setDownloaded(from, true);
						cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent =
									intent.getParcelableExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// the autoplay target is no longer available
								}
							}
						}

						// Computed before the key is removed below, because the removal would make
						// isPendingDownload false.
						boolean decrementActiveCount = isCurrentFile || isPendingDownload(from);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						AudioCacheService.this.broadcastDownloaded(from, to);
						if (decrementActiveCount)
						{
							activeDownloads--;
							// For example, with two downloads running, this first result brings
							// the count to 1 and nothing else happens. The second brings it to 0,
							// saves the cache if dirty and removes the notification.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveCache();
								stopForeground(true);
							}
						}
					}
					// A download started for another cache file goes to AudioCacheUpdater so that
					// file records it. All downloader extras, including autoplay, are copied, and
					// the file name, key and path are added. This happens even when the current
					// map also had the key and was updated above.
					if (!isCurrentFile)
					{
						// the download belongs to another cache file, let the updater store it there
						final String path = intent.getStringExtra("com.renbelix.narodnamuzika.extra.TO_PATH");
						if (attemptedCurrentFilename != null && !attemptedCurrentFilename.isEmpty() && from != null && !from.isEmpty() && path != null && !path.isEmpty())
						{
							Intent intentUpdate = new Intent("com.renbelix.narodnamuzika.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								intentUpdate.putExtras(intent.getExtras());
							}
							intentUpdate.putExtra("com.renbelix.narodnamuzika.extra.AUDIO_CACHE_FILENAME", attemptedCurrentFilename);
							intentUpdate.putExtra("com.renbelix.narodnamuzika.extra.KEY", from);
							intentUpdate.putExtra("com.renbelix.narodnamuzika.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
						}
					}
				}
			}
			if ("com.renbelix.narodnamuzika.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.hasItem(from)))
				{
					String filename = "";
					final long current = intent.getLongExtra("com.renbelix.narodnamuzika.extra.PROGRESS_BYTES", 0);
					final long max = intent.getLongExtra("com.renbelix.narodnamuzika.extra.TOTAL_BYTES", 0);
					String to =
							intent.getStringExtra("com.renbelix.narodnamuzika.extra.TO_PATH");
					if (to != null)
					{
						// Keeps only the last path segment for the notification text. Both
						// separators are tried, and a path with neither is used whole.
						int index = to.lastIndexOf('/');
						if (index < 0)
						{
							index = to.lastIndexOf('\\');
						}
						if (index >= 0)
						{
							filename = to.substring(index + 1);
						}
						else
						{
							filename = to;
						}
					}
					NotificationCompat.Builder builder = createNotificationBuilder();
					// When TOTAL_BYTES is missing, the maximum is 0.
					Notification notification = builder.setContentText(filename).setProgress((int) max, (int) current, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.renbelix.narodnamuzika.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.hasItem(from)))
				{
					cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
					boolean decrementActiveCount = isCurrentFile || isPendingDownload(from);
					if (decrementActiveCount)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.renbelix.narodnamuzika.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrentFile || cacheMap.hasItem(from)))
				{
					cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
					String message =
							intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
					// A non-empty downloader message is rebroadcast, and otherwise a generic error
					// is sent.
					if (message != null && message.length() > 0)
					{
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.renbelix.narodnamuzika.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.renbelix.narodnamuzika.extra.FILE", message);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else
					{
						AudioCacheService.this.broadcastGenericError();
					}
					boolean decrementActiveCount = isCurrentFile || isPendingDownload(from);
					if (decrementActiveCount)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that were forwarded because their cache file
	 * was no longer current. SAVED fires autoplay and broadcasts DOWNLOADED. Every result for a
	 * key still in pendingDownloads also decrements activeDownloads, so the foreground state ends
	 * even when the download finished under another file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String from =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.KEY");
				if (from != null && from.length() > 0)
				{
					String to =
							intent.getStringExtra("com.renbelix.narodnamuzika.extra.PATH");

					if (intent.getBooleanExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// the autoplay target is no longer available
							}
						}
					}

					// The key can still be pending here, because download added it while that
					// other file was current.
					boolean isPending = isPendingDownload(from);
					if (isPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from, to);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
					else
					{
						// An untracked key still gets a DOWNLOADED broadcast but leaves the
						// counter unchanged.
						broadcastDownloaded(from, to);
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String from =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.KEY");
				if (from != null && from.length() > 0)
				{
					// Cancelled or failed updates send no broadcast. They only release a tracked
					// key and the foreground state.
					boolean decrementActiveCount = isPendingDownload(from);
					if (decrementActiveCount)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.renbelix.narodnamuzika.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String from =
						intent.getStringExtra("com.renbelix.narodnamuzika.extra.KEY");
				if (from != null && from.length() > 0)
				{
					boolean decrementActiveCount = isPendingDownload(from);
					if (decrementActiveCount)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
