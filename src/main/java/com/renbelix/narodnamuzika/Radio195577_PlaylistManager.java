/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Loading reads a
 * stored playlist through Playlist.PlaylistLoader and can reject copies older than a requested
 * age. Expanding builds a new playlist from the last loaded one plus four string-array resources.
 * Saving writes the current playlist back out. The latest result is kept in a static field shared
 * with other classes, and every status change is persisted to shared preferences so that
 * readStatus and the is* helpers can query it from any context. Cancel requests are caught in
 * onStartCommand on the main thread, so they can flag a loader or expander that is already
 * running.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195577_PlaylistManager extends IntentService
{
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195577.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195577.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195577.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195577.PlaylistManager.action.SAVE";
	private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195577.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195577.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Matches the start of the action, broadcast and preference names, but not the extra keys,
	 * which use a different prefix.
	 */
	public static String getPrefix()
	{
		return "com.renbelix.narodnamuzika.Radio195577.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any stored copy is accepted;
	 * without this extra the default is one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195577_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Static, so it is shared by every instance and by other classes; it is the input for expand
	 * and save and is replaced only by a successful load or expansion.
	 */
	static Playlist getCurrentPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it answers even when no
	 * service is running, and it reflects whatever status was written last.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private static Playlist lastPlaylist;

	static void setCurrentPlaylist(Playlist value)
	{
		lastPlaylist = value;
	}

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread; cancelled is only ever set to true, so it stays set for the life
	 * of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;

	/**
	 * The in-memory status starts as UNKNOWN, while the persisted value keeps its old content
	 * until the first setStatus call.
	 */
	public Radio195577_PlaylistManager()
	{
		super("Radio195577_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns null when the copy is stale, missing, unreadable, cancelled or failed; in the last
	 * two cases the status is left untouched, so it stays LOADING as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					if (maxAgeMillis > 0)
					{
						// Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old, diff
						// is 90,000,000, which is over the limit, so the copy is STALE.
						long diff = now - loader.timestamp;
						// A stored copy older than allowed, or dated in the future, is stale
						if (diff < 0 || diff > maxAgeMillis)
						{
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e)
			{
				// This must be caught before IOException, because FileNotFoundException is a
				// subclass of it and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader field is also used for saving, so the SAVING check keeps an in-progress save
		// from being cancelled; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// The status is set before the extras are read, so isLoadingOrExpanding already
				// reports true while the request is checked.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24*60*60*1000 = 86,400,000 ms, which is one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename))
				{
					final Playlist result = loadPlaylist(filename, maxAgeMillis);
					// This is checked even when a result exists, so a cancel arriving after the
					// load finished still ends as CANCELLED_LOADING with no result broadcast.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (result != null)
						{
							if (result != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is replaced only on success, so a failed load keeps
								// the previous playlist.
								lastPlaylist = result;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why the load failed, for example
							// STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed
							// without an exception.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from a snapshot of lastPlaylist; if none exists, it ends as
				// ERROR_EXPANDING with no playlist id in the broadcast.
				Playlist playlist = lastPlaylist;
				String expanderId = null;
				if (playlist != null)
				{
					expanderId = playlist.id;
					// Missing resource ids default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is caught below and ends as
					// ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still lets save be true here, and savePlaylist then rejects
					// it, so the request ends with an ERROR_SAVING broadcast after EXPANDED.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					// An earlier cancel stops the expansion before any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								try
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The source playlist's metadata is copied onto the expander
									// before expand, so the built playlist keeps it.
									expander.folder = playlist.folder;
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									result = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									// missing track data ends as ERROR_EXPANDING
									result = null;
								}
							}
						}
					}

					// Cancellation takes priority, so a result built before the cancel is dropped.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expanderId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, before lastPlaylist is
						// replaced by the expanded result.
						AudioService.onPlaylistExpanded(playlist);
						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expanderId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expanderId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded or expanded, lastPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing here. Handled by onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before queuing, so a cancel can reach work
	 * already running on the worker thread; the cancel intent is still passed to super and later
	 * ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					// The loader is cancelled by writing its state directly, which its isCancelled
					// check then sees.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes through a new loader wrapping the playlist, and stores it in the loader field so that
	 * onDestroy's SAVING check spares it; invalid input or an IOException falls through to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The current status name is always included, while filename and playlist id are added only
	 * when non-null, so receivers must expect either to be absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so readStatus called from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * With no stored key the result is UNKNOWN; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
}
