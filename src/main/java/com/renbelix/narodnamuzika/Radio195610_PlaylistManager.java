/*
 * Runs playlist loading, expansion and saving as an IntentService, handling one queued intent at a
 * time on a worker thread and reporting each outcome as a local broadcast. A LOAD reads a saved
 * playlist through PlaylistLoader and rejects it when it is older than the requested age. An
 * EXPAND builds a fuller playlist from the current one plus four string-array resources through
 * PlaylistExpander, and can then save it. A SAVE writes the current playlist. The latest result is
 * held in a static field shared with callers, and each step's status is also stored in
 * SharedPreferences so the static is... helpers can query it from outside. CANCEL intents are
 * caught on the main thread in onStartCommand, which flags the running loader or expander and
 * stops the service.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195610_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread; it is
	 * the value sent as EXTRA_STATUS, while outside components read the stored copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every service instance and by callers through getCurrentPlaylist and
	 * setCurrentPlaylist; LOAD and EXPAND replace it on success, and EXPAND and SAVE take it as
	 * their input.
	 */
	private static Playlist currentPlaylist = null;
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195610.PlaylistManager.";
	}
	public static final String
		ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195610.PlaylistManager.action.LOAD",
		ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195610.PlaylistManager.action.SAVE",
		ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195610.PlaylistManager.action.EXPAND",
		ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195610.PlaylistManager.action.CANCEL";
	/**
	 * All of these are sent with CATEGORY_DEFAULT through localBroadcastManager; ERROR and
	 * NOT_LOADED carry the status name in EXTRA_STATUS.
	 */
	public static final String
		BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.ERROR";
	/**
	 * The four RES_ID extras name string-array resources that EXPAND reads together.
	 */
	public static final String
		EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
		EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
		EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistExpanding = null;
	/**
	 * Never cleared in this instance, so once set, any later LOAD it handles ends as
	 * CANCELLED_LOADING, as does an EXPAND that has a current playlist (CANCELLED_EXPANDING).
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable saved playlist
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio195610_PlaylistManager.ACTION_LOAD, null, context, Radio195610_PlaylistManager.class);
		intent.putExtra(Radio195610_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio195610_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	public Radio195610_PlaylistManager() {
		super("Radio195610_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 86400000 ms, one day; a file saved 25 hours ago
				// is then rejected as STALE.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a CANCEL is discarded; the expander check covers one left from an earlier
					// EXPAND on this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpanding != null && playlistExpanding.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status stays FRESH as set in loadPlaylist; only the static playlist
							// and the broadcast change here.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);						
						}
					}
					else {
						// The status was set by loadPlaylist, for example STALE or NOT_FOUND, or
						// is still LOADING when the loader reported failure without throwing.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the expansion works on a single playlist even if setCurrentPlaylist
				// is called meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					// A missing extra defaults to 0, which getStringArray rejects with
					// NotFoundException.
					final int 
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a null one does not, so asking to
					// save with no filename ends in ERROR_SAVING from savePlaylist.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources playlistResources = getResources();
						if (playlistResources != null) {
							// Stored in the field so a CANCEL arriving on the main thread can
							// cancel it while expand runs.
							playlistExpanding = new PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpanding != null) {
								try {
									final String
										files[] = playlistResources.getStringArray(filesResId),
										titles[] = playlistResources.getStringArray(titlesResId),
										descriptions[] = playlistResources.getStringArray(descriptionsResId),
										trackTypes[] = playlistResources.getStringArray(trackTypesResId);							
									playlistExpanding.author = playlist.author;
									playlistExpanding.description = playlist.description;
									playlistExpanding.category = playlist.category;
									playlistExpanding.creator = playlist.creator;
									final PlaylistExpander expanded = playlistExpanding.expand(files, titles, descriptions, trackTypes);
									expandedPlaylist = expanded.build();
								}
								catch (Resources.NotFoundException e) {
									// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// The expander's cancel flag wins over a built result, so a cancel during
					// expand reports CANCELLED_EXPANDING even if build() returned a playlist.
					if (playlistExpanding != null && playlistExpanding.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the source playlist read before expansion, while
						// currentPlaylist and the broadcast use the built result.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);						
						}
						// The save follows the EXPANDED broadcast, so receivers get EXPANDED first
						// and then SAVED or an ERROR carrying ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or expanded yet, currentPlaylist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the write and falls through
		// to the ERROR_SAVING tail.
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a CANCEL in onStartCommand can mark it; onDestroy leaves it
			// alone while status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(savedIntent);						
				// The return skips the shared error tail, which is reached both by rejected input
				// and by an IOException.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before reading so the load's own duration does not add to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					loadedPlaylist = null;
				}
				else {
					long age = now - playlistLoader.timestamp;
					// A positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
					}
					else {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught before the general IOException so that a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	/**
	 * The field is updated first for broadcasts built in this process. commit() writes
	 * synchronously, so getStatus sees the new value immediately.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preferences name and the STATUS key must match readStatus, which is how isExpanding
		// and the other static checks see this state.
		SharedPreferences preferences = getSharedPreferences("com.renbelix.narodnamuzika.Radio195610.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN until some instance has stored a status; after that the last stored value
	 * stays, even after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195610.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXTRA_STATUS comes from the field at send time, so each caller sets the status first;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);						
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent reaches onHandleIntent, so every broadcast path can use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so destroying the service does not
		// interrupt a save.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpanding != null && (playlistExpanding.isPending() || playlistExpanding.isRunning())) {
			playlistExpanding.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled immediately instead of waiting in the intent queue
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The worker thread sees this flag when the current LOAD or EXPAND checks for
			// cancellation after its work.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpanding != null) {
				playlistExpanding.cancel();
			}
			// Stopping right away runs onDestroy, which cancels anything still pending or running.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
