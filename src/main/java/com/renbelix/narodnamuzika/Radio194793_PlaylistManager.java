/*
 * Runs playlist jobs one intent at a time on a background worker: loading a playlist from a file,
 * expanding the current playlist with track arrays from app resources, and saving it to a file.
 * Each step records a PlaylistStatus both in the status field and in private shared preferences,
 * so the static helpers can report progress without a service instance. Results go out as
 * in-process broadcasts that carry the filename, the playlist id or the status name. A loaded or
 * expanded playlist becomes the static current playlist that later expand and save requests work
 * on. A cancel request is caught in onStartCommand before it is queued, and it flags the loader
 * and expander.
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

public class Radio194793_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; volatile so that
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds whichever loader ran last, for a load or a save, so onStartCommand and onDestroy can
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which
	 * IntentService stops once its queue is empty; expand and save requests read it from here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by ACTION_CANCEL on the main thread and checked by the worker during a load or an
	 * expand.
	 */
	private volatile boolean cancelled;

	public Radio194793_PlaylistManager() {
		super("Radio194793_PlaylistManager");
	}

	/**
	 * Action and broadcast names are built from getPrefix(), while the extra keys below use their
	 * own literal prefix.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private final static String PREFERENCES_NAME = "com.renbelix.narodnamuzika.Radio194793.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";
	
	public static final String FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

	public static final String STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as accepting a
	 * playlist of any age; without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194793_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the data is
	 * young enough. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND,
	 * ERROR_LOADING, or still LOADING when the loader failed or was cancelled without throwing.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			try
			{
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Age runs from loader.timestamp to the start of this load. Example: a maximum
					// of 86,400,000 ms (one day) and a timestamp two hours earlier give elapsed
					// 7,200,000, so the playlist is FRESH. A timestamp later than start gives a
					// negative age, which counts as STALE unless the maximum is non-positive.
					final long elapsed = start - loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxPlaylistAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxPlaylistAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException for a
	 * string that is not a PlaylistStatus name, but setStatus only stores name() values.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194793.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist to filename by wrapping it in a PlaylistLoader. A null playlist, or a
	 * null or empty filename, sets ERROR_SAVING and broadcasts an error without touching the file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onDestroy sees it; while the status is SAVING, onDestroy
			// leaves it running instead of cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new status as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(Radio194793_PlaylistManager.PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status name, so receivers can tell which step failed;
	 * the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String currentPlaylistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(FILENAME, filename);
		}
		if (currentPlaylistId != null)
		{
			broadcast.putExtra(PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any ContextWrapper of the app
	 * whether or not the service is alive.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class goes through it and
		// stays inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so stopping the service does not interrupt writing
		// the file; loads and expansions that are pending or running are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, so load, expand and save
	 * never overlap within one instance. An ACTION_CANCEL intent matches none of the branches
	 * here.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// A missing extra defaults to 86,400,000 ms, one day; createLoadIntent always puts
				// 0 instead.
				final long maxPlaylistAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
					// Cancellation wins over a result: a playlist that finished loading is dropped
					// if the service or loader was cancelled meanwhile.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes the shared current playlist before listeners
							// hear of it, so a receiver calling getCurrentPlaylist gets it.
							currentPlaylist = playlist;
							broadcast.putExtra(FILENAME, filename);
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// status is whatever loadPlaylist left, for example STALE when the file
						// was older than the maximum age or NOT_FOUND when the file does not
						// exist.
						broadcast.putExtra(STATUS, status.name());
						broadcast.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the expansion works on one playlist even if
				// setCurrentPlaylist replaces it meanwhile.
				final Playlist currentPlaylist = Radio194793_PlaylistManager.currentPlaylist;
				Playlist playlist = null;
				if (currentPlaylist != null)
				{
					final String currentPlaylistId = currentPlaylist.id;
					// Missing resource ids default to 0, for which getStringArray throws
					// Resources.NotFoundException, ending in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(FILENAME);
					// An empty filename turns saving off; a null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if (currentPlaylist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (expander != null)
								{
									try
									{
										final String[] files = resources.getStringArray(filesResId);
										final String[] titles = resources.getStringArray(titlesResId);
										final String[] descriptions = resources.getStringArray(descriptionsResId);
										final String[] trackTypes = resources.getStringArray(trackTypesResId);
										// The expanded playlist keeps the id, name and these
										// descriptive fields of the current one, and its tracks
										// are built from the four parallel resource arrays.
										expander.description = currentPlaylist.description;
										expander.author = currentPlaylist.author;
										expander.category = currentPlaylist.category;
										expander.creator = currentPlaylist.creator;
										playlist = expander.expand(files, titles, descriptions, trackTypes).build();
									}
									catch (final Resources.NotFoundException e)
									{
										// missing track data leaves playlist null: ERROR_EXPANDING
									}
								}
							}
						}
					}

					// A cancelled expander takes priority even if build() produced a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the snapshot taken before expansion; the expanded
						// playlist replaces the static field only afterwards.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio194793_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving comes after the EXPANDED broadcast, so the persisted status moves
						// on to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// A null currentPlaylist, as before any load, makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent. The volatile fields carry the flags across
	 * threads, and every intent is still passed on to IntentService for queuing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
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
}
