/*
 * Runs playlist work on the background worker of an IntentService. Each queued intent either loads
 * a playlist file through Playlist.PlaylistLoader, expands the current playlist from string-array
 * resources through Playlist.PlaylistExpander, or saves the current playlist. The result is kept
 * in the static currentPlaylist, which outlives each service instance and is read or replaced by
 * each action. Every step records a PlaylistStatus in a private SharedPreferences file, so the
 * static query helpers work without a running service, and outcomes are reported through local
 * broadcasts. A cancel intent is caught in onStartCommand on the main thread and reaches the
 * worker through volatile fields.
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

// Playlist loading, expanding and saving manager
public class Radio194795_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND
	 * replace it only on success, so a failed or cancelled action leaves the previous playlist in
	 * place.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread; volatile makes
	 * the write visible to the worker.
	 */
	private volatile boolean cancelled;

	/**
	 * These hold the loader or expander now in use, so onStartCommand and onDestroy can cancel it
	 * from another thread; savePlaylist also puts its saving loader in playlistStore.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
	 * broadcast read it, so the status must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio194795_PlaylistManager() {
		super("Radio194795_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts report status changes to other components of the app
		broadcaster = LocalBroadcastManager.getInstance(this);	
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel
	 * takes effect while a long load or expand is still running; the cancel intent is still handed
	 * to super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here, since onHandleIntent processes the
		// queued intents one at a time
		if (intent != null
				&& ACTION_CANCEL_LOAD_EXPAND_PLAYLIST.equals(intent
						.getAction())) {
			cancelled = true;
			// The loader is cancelled by setting its state field directly, while the expander has
			// its own cancel method.
			if (playlistStore != null)
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Dispatches by action on the worker thread. Intents run one after another, so a LOAD queued
	 * before an EXPAND finishes first, and the EXPAND then finds that playlist in currentPlaylist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day (86,400,000 ms), but createLoadIntent always
				// supplies 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
				// A null or empty filename skips loading and goes straight to ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {

					// loadPlaylist returns null for a stale, missing or unreadable file and leaves
					// the reason in status; the cancel checks below run first, so a playlist that
					// finished loading after a cancel is still discarded.
					Playlist loadedPlaylist = loadPlaylist(filename,
							maxAgeMillis);
					// Discard the loaded playlist if the work was cancelled
					if (cancelled
							|| (playlistStore != null && playlistStore
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) { // successful load
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only after the cancel checks pass, so a cancelled load
							// never becomes the current playlist.
							currentPlaylist = loadedPlaylist;
							// send the filename and the new playlist id
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.id);
							// Broadcast the intent
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcast the intent
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on the playlist left by an earlier LOAD or EXPAND; if there is none, the
				// request ends in ERROR_EXPANDING with no id in the broadcast.
				Playlist loadedPlaylist = currentPlaylist;

				if (loadedPlaylist != null) {
					// Expanding a playlist; if the playlist is to be saved, then
					// the filename should be specified with the intent
					// For optional saving of expanded playlist

					Playlist expandedPlaylist = null;
					// Captured before expansion so that cancel and error broadcasts name the
					// playlist that was being expanded.
					final String existingPlaylistId = loadedPlaylist.id;
					// Missing resource extras default to 0, which is not a valid resource id;
					// getStringArray then throws Resources.NotFoundException and the request ends
					// in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so a save can still be
					// requested; savePlaylist then rejects it with ERROR_SAVING.
					final boolean toSave = (!"".equals(filename))
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;

					} else {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so a cancel
							// arriving in the meantime can reach it.
							playlistExpander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) {
								try {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander expander = playlistExpander;
									// The constructor takes only the id and name, so the remaining
									// metadata is copied over from the loaded playlist.
									expander.author = loadedPlaylist.author;
									expander.category = loadedPlaylist.category;
									expander.description = loadedPlaylist.description;
									expander.creator = loadedPlaylist.creator;
									expandedPlaylist = expander.expand(files,
											titles, descriptions, trackTypes)
											.build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
								}
							}
						}
					}
					// Checked before the success case, so an expansion cancelled midway is
					// reported as cancelled even if it returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);

					} else if (expandedPlaylist != null) {
						// Expansion was successful

						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(loadedPlaylist);

						// Let listeners know that the playlist was expanded
						if (expandedPlaylist != null) { // successful expand
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							// Broadcast the intent
							broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so listeners hear about the
						// expanded playlist before any SAVED or save-error broadcast.
						if (toSave)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends
				// in ERROR_SAVING inside savePlaylist.
				Playlist loadedPlaylist = currentPlaylist;

				// Save the playlist to the specified filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			}

			else if (ACTION_CANCEL_LOAD_EXPAND_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		} // if
	} // onHandleIntent

	/**
	 * Loads the file synchronously, then rejects it as STALE when maxAgeMillis is positive and the
	 * stored timestamp is in the future or older than the limit. For example, with maxAgeMillis
	 * 86,400,000 and a timestamp three days old, the age is 259,200,000, so the method returns
	 * null with status STALE. A cancelled or failed load returns null and leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		// A new loader is made for each call; keeping it in the field lets a cancel reach it while
		// the load runs.
		this.playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			// Read before load, so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			try {
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long lastLoadedMillis = now
							- playlistStore.timestamp;
					if (maxAgeMillis > 0
							&& (lastLoadedMillis < 0 || lastLoadedMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return newPlaylist;
					}
					newPlaylist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(newPlaylist);

				}

			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts SAVED with the filename. A
	 * null playlist, a null or empty filename, or an IOException sets ERROR_SAVING and broadcasts
	 * an error instead.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		try {
			if (playlistToSave != null && filename != null
					&& !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist to the specified filename
				playlistStore = new Playlist.PlaylistLoader(playlistToSave);
				if (playlistStore != null) {
					playlistStore.save(this, filename);
					// Set only after save returns, so an exception skips both the SAVED status and
					// its broadcast.
					saved = true;
					setStatus(PlaylistStatus.SAVED);

					// Broadcast the intent
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// send the filename
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
				}
			}
			if (!saved) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);

			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Cancels a loader or expander that is still pending or running when the service is torn down,
	 * but leaves the loader alone during SAVING so a save in progress is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Updates the in-memory status and writes its enum name with commit, which writes
	 * synchronously, so readStatus in any component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				PREF_FILENAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Returns the last recorded status for whether a playlist is being expanded
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	// Returns the last recorded status for whether a playlist is loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	// Returns the last recorded status for whether a playlist is saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	// Returns the last recorded status for the playlist
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// Returns UNKNOWN when nothing is stored; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(
				PREF_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusName = prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				returnStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return returnStatus;
	}
	
	/**
	 * Sends BROADCAST_PLAYLIST_ERROR with the status as it stands when called, which is why each
	 * caller sets the status first; null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		// Broadcast what went wrong, with the current status				
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS,
				status.name());
		// Also put the filename and/or playlist id in the intent
		// if they are given
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (currentPlaylistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		broadcaster.sendBroadcast(errorIntent);				
	}
	

	// Actions to be executed in IntentService
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_LOAD_EXPAND_PLAYLIST = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.action.CANCEL";

	/**
	 * Evaluates in int arithmetic to 86,400,000, which fits in an int before it is widened to
	 * long.
	 */
	private static final long MILLISECS_IN_DAY = 1 * 24 * 60 * 60 * 1000;

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.broadcast.ERROR";

	// Intent parameters
	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	// Playlist id
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	// Status enum name
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	// Maximum age of the playlist file in milliseconds; older versions should
	// not be loaded
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Save playlist after expanding it
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Playlist item arrays (resource ids)
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Preferences
	private static final String PREF_FILENAME = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Convenience method for creating an intent to load a playlist
	static Intent createLoadIntent(Context context, String filename) {
		// The max age is fixed at 0, so loadPlaylist skips its staleness check and loads the file
		// whatever its timestamp.
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD, null //uri
				, context, Radio194795_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		loadPlaylistIntent
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}
	/**
	 * The ACTION_ and BROADCAST_ strings begin with this prefix; the EXTRA_ keys use a different
	 * one.
	 */
	public static String getPrefix() {
	    return "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.";
	}
	
}
