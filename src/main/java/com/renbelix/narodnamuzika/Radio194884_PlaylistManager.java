/*
 * Background service that loads, expands and saves playlists on its worker thread and reports the
 * results as local broadcasts. Each status change is stored both in memory and in shared
 * preferences, so the static helpers can answer status queries from any ContextWrapper without a
 * service instance. Expand and save act on the static currentPlaylist, which a successful load or
 * setCurrentPlaylist must fill first; a successful expand replaces it with the expanded playlist.
 * Cancel requests are caught in onStartCommand on the main thread and reach the running job
 * through the volatile cancelled flag and the loader and expander fields.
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

/**
 * PlaylistManager extends {@link android.app.IntentService}. PlaylistManager can be used to handle
 * playlists. It handles actions to load, expand, or save playlists in the background.
 */
public class Radio194884_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share getPrefix(); the EXTRA_ names below do not contain
	 * "Radio194884." and so do not share it.
	 */
	private static final String PREFERENCES_NAME = "com.renbelix.narodnamuzika.Radio194884.PlaylistManager";
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194884.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194884.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194884.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194884.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194884.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio194884.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194884.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194884.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Default age limit for ACTION_LOAD when the intent has no max-age extra; intents from
	 * createLoadIntent always carry 0, which turns the limit off.
	 */
	private static final long MILLISEC_PER_DAY = 86400000L;

	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
	 * setStatus has to run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared with setCurrentPlaylist and getCurrentPlaylist; ACTION_EXPAND and
	 * ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * The job in progress is kept in a field so onStartCommand and onDestroy, which run on the
	 * main thread, can cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio194884_PlaylistManager() {
		super("Radio194884_PlaylistManager");
	}

	/**
	 * Builds an explicit ACTION_LOAD intent for this service; the max age of 0 makes loadPlaylist
	 * accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio194884_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Loads playlist using a {@link Playlist.PlaylistLoader}
	 *
	 * @param fileName       (Partial) filename
	 * @param maxAgeMillisec Maximum age of the stored playlist in milliseconds; no limit if 0 or
	 *                       less
	 * @return Loaded playlist or null if loading was cancelled or if none could be loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
		Playlist result = null;
		PlaylistStatus statusAfterLoading = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the moment loading began; e.g. with maxAgeMillisec 86400000
				// and a stored timestamp 90000000 ms earlier, the age 90000000 exceeds the limit
				// and the result is STALE with a null playlist.
				long startedLoading = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed loader leaves statusAfterLoading and result null, so the
				// LOADING status set by onHandleIntent stays in place.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeLoaded = loader.timestamp;
					long playlistAgeMillisec = startedLoading - timeLoaded;
					// A negative age means the stored timestamp lies after the start time, which
					// is also treated as stale.
					if (maxAgeMillisec > 0 && (playlistAgeMillisec < 0 || playlistAgeMillisec > maxAgeMillisec)) {
						statusAfterLoading = PlaylistStatus.STALE;
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException exception) {
				statusAfterLoading = PlaylistStatus.NOT_FOUND;
			} catch (IOException exception) {
				exception.printStackTrace();
				statusAfterLoading = PlaylistStatus.ERROR_LOADING;
			}
			if (statusAfterLoading != null) {
				setStatus(statusAfterLoading);
			}
		}

		return result;
	}

	/**
	 * Reads current status of PlaylistManager from shared preferences
	 *
	 * @param context
	 * @return Status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when the key is absent; a stored name that matches no
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = null;
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			statusRead = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return statusRead;
	}

	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194884.PlaylistManager.";
	}

	/**
	 * Sets the playlist that the next actions work on
	 *
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves given playlist
	 *
	 * @param currentPlaylist
	 * @param fileName        (Partial) filename
	 */
	private void savePlaylist(Playlist currentPlaylist, String fileName) {
		// A null playlist or a null or empty name ends the save at once with ERROR_SAVING and an
		// error broadcast, which omits the filename when it is null.
		if (currentPlaylist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving goes through a loader wrapped around the playlist; while status is SAVING,
		// onDestroy leaves this loader uncancelled.
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Sets status of {@code PlaylistManager} and saves status to shared preferences
	 *
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so once it returns readStatus elsewhere sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends broadcast to signal error, includes status of broadcast and filename being loaded.
	 *
	 * @param fileName   (Partial) filename
	 * @param playlistId Id of playlist being expanded
	 */
	private void broadcastError(String fileName, String playlistId) {
		// send broadcast with status and filename
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast here goes through it and stays
		// inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so teardown does not mark a save in
		// progress as cancelled; a pending or running expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_PER_DAY);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
				// Any of the three cancel signals wins over the load result, giving
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// send broadcast with filename and playlist ID
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load, so the next expand or
						// save works on this playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// send broadcast with status and filename
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
					// loader failed without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy of the static field, so a setCurrentPlaylist call during the expansion
			// does not change which playlist is worked on.
			Playlist playlistToExpand = currentPlaylist;
			String currentPlaylistId = null;
			if (playlistToExpand != null) {
				currentPlaylistId = playlistToExpand.id;
				Playlist playlistExpanded = null;

				// Missing ids default to 0, for which getStringArray throws
				// Resources.NotFoundException; that is caught below and ends as ERROR_EXPANDING.
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a non-empty filename and the save flag; a null filename passes this
				// test and is then rejected by savePlaylist's guard.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					playlistExpanded = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				} else if (playlistToExpand != null) {
					final Resources resources = getResources();
					String[] fileNames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] types = null;
					if (resources != null) {
						// The expander is stored in the field before the slow work so a cancel
						// arriving meanwhile can reach it.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							try {
								fileNames = resources.getStringArray(fileResId);
								titles = resources.getStringArray(titleResId);
								descriptions = resources.getStringArray(descriptionResId);
								types = resources.getStringArray(typeResId);
								// set defaults
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.creator = playlistToExpand.creator;
								playlistExpanded = expander.expand(fileNames, titles, descriptions, types).build();
							} catch (Resources.NotFoundException exception) {
								// missing track data leaves playlistExpanded null, reported as ERROR_EXPANDING
							}
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expander reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (playlistExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlistExpanded != null) {
						// send broadcast with playlist ID
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist, so a later ACTION_SAVE
						// stores the expanded version.
						currentPlaylist = playlistExpanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// optionally save
					if (saveAfterExpanding) {
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(playlistExpanded, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else { // nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand()
		}
	}

	/**
	 * onStartCommand runs on the main thread while onHandleIntent may be busy with an earlier
	 * intent, so cancelling here reaches the running job; the cancel intent is still queued by
	 * super but does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel intent immediately
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
