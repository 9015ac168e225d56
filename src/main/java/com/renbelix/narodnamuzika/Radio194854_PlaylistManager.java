/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, while
 * CANCEL is caught on the main thread in onStartCommand, where it flags the service and cancels
 * the current loader and expander. A load reads a file through a Playlist.PlaylistLoader, checks
 * its age and keeps the result in the static loadedPlaylist. An expand builds a new playlist from
 * that one plus four string arrays and can go on to a save. Each status change is recorded both in
 * a field and in private shared preferences, which the static helpers read back, and outcomes are
 * sent as local broadcasts, errors carrying the status name.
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
 * Loads a playlist from a file, expands a playlist with tracks taken from resource arrays and saves playlists. Loading and expanding can be
 * cancelled. Broadcasts when playlists have been loaded, not been loaded, expanded or saved, and on errors. The current status is kept in shared
 * preferences so it can be queried.
 * 
 * It currently supports operating on a single playlist.
 */
public class Radio194854_PlaylistManager extends IntentService {

	// supported actions
	static final String LOAD = getPrefix() + "action.LOAD";
	static final String EXPAND = getPrefix() + "action.EXPAND";
	static final String SAVE = getPrefix() + "action.SAVE";
	static final String CANCEL = getPrefix() + "action.CANCEL";

	// incoming intent data
	static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// outgoing intent data
	static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	// local
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Holds the loader of the latest load or save; savePlaylist replaces it, so onDestroy and
	 * CANCEL act on whichever store was created last.
	 */
	private volatile com.renbelix.narodnamuzika.Playlist.PlaylistLoader playlistStore;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * this field, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance and is what getCurrentPlaylist returns to
	 * other components.
	 */
	private static Playlist loadedPlaylist;	// only one playlist supported
	/**
	 * Set on the main thread by CANCEL and read on the worker thread, hence volatile; nothing in
	 * this instance resets it.
	 */
	private volatile boolean cancelled;

	/**
	 * Called during class initialisation by the action and broadcast constants, and, with its
	 * trailing dot removed, used as the preferences file name.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194854.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; without the extra the limit would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(com.renbelix.narodnamuzika.Radio194854_PlaylistManager.LOAD, null, context, com.renbelix.narodnamuzika.Radio194854_PlaylistManager.class);
		intent.putExtra(com.renbelix.narodnamuzika.Radio194854_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(com.renbelix.narodnamuzika.Radio194854_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * These checks read the persisted status rather than an instance field, so any ContextWrapper
	 * can call them and see the last status committed by any service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Stores the loaded playlist in this class
	 */
	static void setCurrentPlaylist(Playlist loadedPlaylistLocal) {
		loadedPlaylist = loadedPlaylistLocal;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf would throw on a stored string
	 * that is not a constant name, but setStatus only ever writes name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The regex strips the single trailing dot of the prefix, giving the same file name that
		// setStatus writes to.
		SharedPreferences statusPref = contextWrapper.getSharedPreferences(getPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if (null != statusPref && statusPref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statusPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Radio194854_PlaylistManager() {
		super("Radio194854_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because broadcasts are sent from onHandleIntent, which only runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * If the service is destroyed while the playlist is being loaded or expanded, cancel that work. Saving is not cancelled.
	 */
	@Override
	public void onDestroy() {
		// During SAVING, playlistStore holds the loader that savePlaylist created, so it is left
		// alone and the save is not interrupted.
		if (status != PlaylistStatus.SAVING && null != playlistStore && (playlistStore.isPending() || playlistStore.isRunning()))
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * Handles LOAD, EXPAND and SAVE requests. CANCEL is acted on in onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				// Committed before the blocking load so that isLoadingOrExpanding reports true
				// while it runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);	// blocking function, intent service is on a worker thread
					// Checked after the load returns because CANCEL can arrive from the main
					// thread at any time; a cancelled load is reported as an error even if a
					// playlist was read.
					if (cancelled || null != playlistStore && playlistStore.isCancelled() || null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist here follows STALE, NOT_FOUND or ERROR_LOADING, or a
						// loader failure that threw nothing, in which case LOADING is kept; the
						// status travels with the broadcast so receivers can tell these cases
						// apart.
						if (null == playlist) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						} else if (null != playlist) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so that a receiver calling
							// getCurrentPlaylist already sees the new playlist.
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so that replacing the static during this run does not
				// change which playlist is expanded.
				final Playlist playlist = loadedPlaylist;
				Playlist playlistExpanded = null;
				if (null != playlist) {
					String playlistId = playlist.id;
					// Each id must name a string-array resource. A missing extra gives 0, and
					// getStringArray then throws, which ends in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A CANCEL that arrived before this point stops the expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						final Resources resources = getResources();
						if (null != resources) {
							// Only the id and name go through the constructor; the other metadata
							// is copied below before expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != playlistExpander) {
								try {
									final String[] filesArray = resources.getStringArray(filesResId);
									final String[] titlesArray = resources.getStringArray(titlesResId);
									final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
									playlistExpander.creator = playlist.creator;
									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;
									playlistExpander.category = playlist.category;
									playlistExpanded = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves playlistExpanded null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// Cancellation is tested first, so an expansion cancelled midway is reported
					// as cancelled even if it produced a result.
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlistExpanded) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (null != playlistExpanded) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE or
							// EXPAND works on it.
							loadedPlaylist = playlistExpanded;
							i.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// Moves the status through SAVING to SAVED or ERROR_SAVING,
							// overwriting EXPANDED in the preferences.
							savePlaylist(playlistExpanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand left in loadedPlaylist; a null playlist
				// or filename is reported as ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL.equals(action)) {
				// already handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		// Assigned to the field before loading so that CANCEL or onDestroy can mark it cancelled
		// while load blocks.
		playlistStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (null != playlistStore) {
			PlaylistStatus failureStatus = null;
			try {
				// Taken before the load so the age is measured from when the request began.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
					long age = now - playlistStore.timestamp;
					// Example: with maxAge 86400000 and a timestamp 25 h old, age is 90000000,
					// which exceeds the limit, so STALE is set and null returned; a negative age
					// means the timestamp lies in the future and counts as stale too.
					if (maxAge > 0 && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to yield NOT_FOUND rather than ERROR_LOADING.
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (null != failureStatus)
				setStatus(failureStatus);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			// Set here as well because EXPAND calls this method directly without setting SAVING
			// first.
			setStatus(PlaylistStatus.SAVING);
			boolean savingFailed = false;
			// The new loader wraps the playlist and becomes playlistStore, which onDestroy leaves
			// alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (null != playlistStore) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				} catch (IOException e) {
					savingFailed = true;
					e.printStackTrace();
				}
			}
			if (savingFailed) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so readStatus sees the new value as soon as this returns;
		// the field is set first so broadcastError reports it.
		SharedPreferences statusPref = getSharedPreferences(getPrefix().replaceAll("\\.$", ""), Context.MODE_PRIVATE);
		if (null != statusPref) {
			SharedPreferences.Editor statusPrefEd = statusPref.edit();
			if (null != statusPrefEd) {
				statusPrefEd.putString("STATUS", newStatus.name());
				statusPrefEd.commit();
			}
		}
	}

	/**
	 * Callers must set the status first, since EXTRA_STATUS is taken from the field; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			i.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * A CANCEL intent is acted on immediately instead of waiting in the queue: the service is flagged as cancelled, any load or expansion in
	 * progress is cancelled and the service is stopped. The intent is still passed on to IntentService.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect even while a
		// LOAD or EXPAND is blocking the worker.
		if (null != intent) {
			if (CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (null != playlistStore) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
