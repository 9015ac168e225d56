/*
 * Runs playlist work on the IntentService worker thread, one started intent at a time, choosing by
 * the action appended to getPrefix(). LOAD reads a playlist file through Playlist.PlaylistLoader.
 * EXPAND builds a fuller playlist from four string-array resources through
 * Playlist.PlaylistExpander. SAVE writes the current playlist back to a file. The result is kept
 * in the static currentPlaylist, and each step's status is written to shared preferences so the
 * static helpers can read it from any context. Outcomes go out as local broadcasts, and CANCEL is
 * caught in onStartCommand so it can reach work already in progress.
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

public class Radio195627_PlaylistManager extends IntentService {
	// IntentService can perform, e.g. action.LOAD
	
	public static String getPrefix() {
		// Shared prefix for action and broadcast names; setStatus and readStatus also use it
		// without its trailing dot as the preferences file name.
		return "com.renbelix.narodnamuzika.Radio195627.PlaylistManager.";
	}
	
	/**
	 * Extra keys use their own prefix, which differs from getPrefix(), so senders and receivers
	 * must both use these constants.
	 */
	static class Extras {
		public static String getExtraPrefix() { return "com.renbelix.narodnamuzika.PlaylistManager.extra."; }
		
		public static final String FILENAME = getExtraPrefix() + "FILENAME";
		public static final String FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
		public static final String TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
		public static final String TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
		public static final String PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
		public static final String MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
		public static final String SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
		public static final String STATUS = getExtraPrefix() + "STATUS";
		
	}
	/**
	 * Set in onCreate; every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process hear them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives each service instance; only a successful LOAD or EXPAND replaces it,
	 * and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Mirrors the persisted status; onDestroy reads it on the main thread while the worker thread
	 * sets it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the loader or
	 * expander while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * A flag which is set "true" if someone requests that we
	 * cancel the current operation, be it loading or expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A cancelled or failed load returns null without setting a status, which leaves LOADING from
	 * onHandleIntent; the other outcomes set FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Loads the playlist from the given file; returns null if it is
		// stale, missing or could not be loaded.
		// NOTE: if maxAgeMillis is 0 then the age is not checked
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Example: a timestamp 1000 ms before now with maxAgeMillis 86400000 gives age
				// 1000, which is FRESH; a timestamp later than now gives a negative age, reported
				// as STALE.
				final long playlistAge = now - playlistLoader.timestamp;
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// loading was cancelled or did not succeed
					return null;
				}
				else if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else {
					Playlist playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for NOT_FOUND to be reported instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Sets status to SAVING, then proceeds to save the playlist.
	 * Additionally, uses broadcastManager to send a broadcast indicating the
	 * filename of the just saved playlist. 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// With status SAVING, onDestroy leaves this loader alone, but a CANCEL in
			// onStartCommand still sets its state to CANCELLED.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Extras.FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the new status in the field and in the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// readStatus must build the same preferences name, or it will never see the stored status.
		SharedPreferences sp = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", newStatus.name());
				// commit writes synchronously; every caller runs on the worker thread of
				// onHandleIntent.
				spe.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if nothing was stored; valueOf throws IllegalArgumentException if the stored
	 * name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	public Radio195627_PlaylistManager() {
		// The name given to IntentService becomes the name of its worker thread.
		super(Radio195627_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel any partially loaded playlist.
	 */
	@Override
	public void onDestroy() {
		// if status is SAVING, do not cancel the loader
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Sends one result: ERROR for an empty filename or a cancel, PLAYLIST_NOT_LOADED with
			// the status, or PLAYLIST_LOADED with the filename and playlist id.
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Extras.FILENAME);
				// createLoadIntent passes 0 here, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 h by default
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The cancel check comes after loading, so a cancelled load is reported as
				// CANCELLED_LOADING even though loadPlaylist set no status; the expander may still
				// be there from an earlier EXPAND.
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Stop here if loading was cancelled
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (newPlaylist == null) {
					// playlist not loaded
					Intent i = new Intent();
					i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
					// if the loader failed without throwing.
					i.putExtra(Extras.STATUS, status.name());
					i.putExtra(Extras.FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				}
				else {
					if (newPlaylist != null) {
						// playlist loaded
						Intent i = new Intent();
						i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a failed load keeps the previous playlist.
						currentPlaylist = newPlaylist;
						i.putExtra(Extras.FILENAME, filename);
						i.putExtra(Extras.PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
			}
			else if ((getPrefix() + "action.EXPAND").equals(action)) { 
				// EXPAND works on the playlist in currentPlaylist, so a LOAD must have succeeded
				// first; without one it reports ERROR_EXPANDING with no ids.
				Resources res;
				Playlist playlist = null;
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured up front so each later error broadcast names the source playlist.
				final String playlistId = playlist.id;
				
				// All four ids must name string-array resources. getStringArray throws
				// Resources.NotFoundException for 0 or an unknown id, which ends in ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// Only an empty filename turns saving off; a missing filename keeps the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
				// Only a CANCEL that arrived before this point is seen here; a later one shows up
				// through playlistExpander.isCancelled() below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null) {
					if ((res = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							try {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								// Metadata that the resource arrays do not supply is copied from
								// the loaded playlist.
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.creator = playlist.creator;
								newPlaylist =
										expander.
											expand(
													files,
													titles,
													descriptions,
													trackTypes
													).
											build();
							} catch (Resources.NotFoundException e) {
								// missing track data leaves newPlaylist null, reported as ERROR_EXPANDING
							}
						}
						else {
							newPlaylist = null;
						}
					}
				}
				// Checked before the null result, so a cancelled expansion reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (newPlaylist != null) {
						Intent i = new Intent();
						i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						i.putExtra(Extras.PLAYLIST_ID, currentPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// Save the expanded playlist
					if (saveAfterExpanding) {
						// Saving follows the EXPANDED broadcast, so listeners hear EXPANDED first
						// and then PLAYLIST_SAVED or ERROR.
						savePlaylist(
								newPlaylist,
								filename);
					}
					return;
				}
			}
			else if ((getPrefix() + "action.SAVE").equals(action)) {
				// A null currentPlaylist, such as before any LOAD, ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				savePlaylist(
					currentPlaylist,
					filename);
			}
			else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Broadcasts an error with the current status and, where given,
	 * the filename and the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Sends the status already set by the caller, so setStatus must run before this.
		Intent i = new Intent();
		i.setAction(getPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.STATUS, status.name());
		// A null argument leaves the extra out instead of storing null.
		if (filename != null) {
			i.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Handles requests to cancel. Sets the "cancelled" flag, cancels the
	 * playlistLoader and playlistExpander instances if they exist, and
	 * stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while
		// onHandleIntent is still busy with earlier work.
		if (intent != null) {
			if ((getPrefix() + "action.CANCEL").equals(intent.getAction())) {
				// Never cleared, so any LOAD or EXPAND that this instance handles afterwards ends
				// as cancelled; SAVE does not check it.
				cancelled = true;
				
				// If we have already launched a loader/expander, cancel them
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still goes to super and is queued; onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * MAX_AGE_MILLISECS is 0, so loadPlaylist skips the staleness check and accepts a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(context, Radio195627_PlaylistManager.class);
		i.setAction(getPrefix() + "action.LOAD");
		i.putExtra(Extras.FILENAME, filename);
		i.putExtra(Extras.MAX_AGE_MILLISECS, 0x0000000000000000L);
		return i;
	}
	
	/**
	 * These checks read the persisted status, so callers need only a context, not a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status;
		return
			((status = readStatus(cw)) == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return
			(readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code replace the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
