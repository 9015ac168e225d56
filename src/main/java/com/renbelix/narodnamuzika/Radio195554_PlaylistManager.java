/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records its progress
 * through setStatus. That keeps the status in a volatile field and also persists it in
 * SharedPreferences, so the static readStatus/isExpanding helpers can query it from any context.
 * The static currentPlaylist links the actions: a successful load or expand replaces it, and later
 * expand and save intents read it. A playlist therefore has to be loaded or set with
 * setCurrentPlaylist before expand or save can succeed. Cancel requests are handled in
 * onStartCommand on the main thread by flagging the running loader and expander.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195554_PlaylistManager extends IntentService {

	// Intent actions.
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195554.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195554.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195554.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195554.PlaylistManager.action.CANCEL";

	// Broadcast actions.
	private static final String BROADCAST_PREFIX = "com.renbelix.narodnamuzika.Radio195554.PlaylistManager.broadcast.";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with that manager in this
	 * process get them.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

	// Name of the SharedPreferences that hold the latest status.
	private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195554.PlaylistManager";

	// Intent extras.
	// Used by ACTION_EXPAND, ACTION_LOAD, ACTION_SAVE, and the broadcasts.
	public static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

	// Used by ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE.
	// Sent with BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_SAVED and BROADCAST_ERROR.
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	// Optionally used by ACTION_LOAD.
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";

	// Optionally used by ACTION_EXPAND.
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	// Sent with BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED and BROADCAST_ERROR.
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

	// Sent by broadcasts BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED.
	// For possible values, see PlaylistStatus.
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

	/**
	 * Static, so every service instance and the static accessors see the same playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader for the current load or save, so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;

	// Expands the current playlist from resource arrays.
	private volatile Playlist.PlaylistExpander playlistExpander;

	/* True if playlist managaer was canceled. */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate. Every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without the extra
	 * gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context,
				Radio195554_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Creates the IntentService; the name given to the superclass is used for the worker thread.
	 */
	public Radio195554_PlaylistManager() {
		super("Radio195554_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist, or null if the file is stale, missing, unreadable, or the
	 * loader was cancelled or failed. Stale, missing and unreadable files set a status here. A
	 * cancelled or failed loader leaves the status the caller set (LOADING), and the caller's
	 * cancel check handles the cancelled case.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist newPlaylist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return newPlaylist;
		}
		try {
			// Taken before the load, so age is measured from when loading started.
			final long now = System.currentTimeMillis();
			fileLoader.load(this, filename);
			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
				final long age = now - fileLoader.timestamp;
				// Example: with the default limit of 86,400,000 ms and a file stamped two days
				// earlier, age is 172,800,000, so the file is STALE. A timestamp in the future
				// gives a negative age and is also STALE. With maxAgeMillis 0 no file is ever
				// stale.
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}
				newPlaylist = fileLoader.getPlaylist(this);
				// Playlist was loaded.
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told first. The caller only then stores currentPlaylist and
				// broadcasts.
				AudioService.onPlaylistLoaded(newPlaylist);
				return newPlaylist;
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works even when no service instance is
	 * running. It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus latestStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && (settings.contains("STATUS"))) {
			final String latestStatusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			latestStatus = PlaylistStatus.valueOf(latestStatusName);
		}
		return latestStatus;
	}

	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195554.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null or empty filename, or no playlist, ends as ERROR_SAVING plus an error broadcast.
	 * Otherwise the status goes SAVING, the file is written, then the status goes SAVED and
	 * BROADCAST_PLAYLIST_SAVED is sent.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Kept in fileLoader so onDestroy can see it. onDestroy leaves it running while the status
		// is SAVING.
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) {
			return;
		}
		try {
			fileLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast that playlist was saved.
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			// Receivers' IntentFilters must include CATEGORY_DEFAULT, because an intent's
			// categories all have to appear in the filter for it to match.
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Takes the reason from the status field, so callers must call setStatus before this. The
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Broadcast error.
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers all read the persisted status. Example: while an expand is running, both
	 * isLoadingOrExpanding and isSavingOrExpanding return true.
	 */
	static final boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus latestStatus = readStatus(context);
		return latestStatus == PlaylistStatus.EXPANDING;
	}

	static final boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus latestStatus = readStatus(context);
		return (latestStatus == PlaylistStatus.LOADING) || (latestStatus == PlaylistStatus.EXPANDING);
	}

	static final boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus latestStatus = readStatus(context);
		return (latestStatus == PlaylistStatus.SAVING) || (latestStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only when no save is in progress, so a save that has started is
		// not interrupted here.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService can deliver a null intent; there is nothing to do then.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is missing, files older than one day count as stale.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Broadcast error.
				broadcastError(filename, null);
				return;
			}

			// Load the playlist.
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// If the service, the loader or the expander was cancelled, report the load as cancelled.
			if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				// Broadcast error.
				broadcastError(filename, null);
				return;
			}

			// currentPlaylist is stored before the broadcast, so receivers calling
			// getCurrentPlaylist get the new playlist.
			if (playlist != null) {
				if (playlist != null) {
					// Broadcast that playlist was loaded.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// Broadcast that playlist was not loaded.
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
			// loader failed without throwing.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String currentPlaylistId = null;
			// currentPlaylist can be changed by another thread while this method is still processing, so work on a
			// local reference.
			final Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Broadcast error.
				broadcastError(null, currentPlaylistId);
				return;
			}
			currentPlaylistId = playlist.id;

			// Resource ids of the file names, titles, descriptions and track types.
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = "";
			boolean saveAfterExpanding = false;

			// A missing extra leaves the id at 0, which is never a valid resource. getStringArray
			// then throws NotFoundException, and the expand ends as ERROR_EXPANDING.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save happens only when requested and the filename is not empty. A null filename
			// still passes this test, and savePlaylist then reports ERROR_SAVING.
			saveAfterExpanding = ("".equals(filename)) ? false :
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Expand the playlist.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Broadcast error.
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				// Fetch the files, titles, descriptions, and track types.
				final Resources resources = getResources();
				if (resources != null) {
					// The new playlist takes the id, name, author, creator, description and
					// category of the source playlist, with its tracks built from the four
					// resource arrays.
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (playlistExpander != null) {
						try {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.author = playlist.author;
							playlistExpander.creator = playlist.creator;
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						} catch (final Resources.NotFoundException e) {
							// missing track data ends as ERROR_EXPANDING
							expandedPlaylist = null;
						}
					}
				}
			}
			// The expander may have been cancelled while expanding.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Broadcast error.
				broadcastError(null, currentPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				// AudioService receives the source playlist object. currentPlaylist is then
				// replaced by the expanded one before the broadcast, and any requested save writes
				// the expanded playlist.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					// Broadcast that playlist was expanded.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Broadcast error.
				broadcastError(null, currentPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds. If nothing was loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// The cancel was already applied in onStartCommand; this queued copy has nothing left
			// to do.
			return;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// We got the cancel command.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
