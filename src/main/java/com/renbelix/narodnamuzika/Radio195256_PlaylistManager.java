/*
 * Runs playlist jobs (load, expand, save) one at a time on the worker thread of an IntentService,
 * while cancel requests are caught earlier on the main thread in onStartCommand. Each step records
 * a PlaylistStatus both in a volatile field and in private shared preferences, so the static is*
 * helpers can query progress from any component without a service instance. Outcomes go out as
 * local broadcasts. A static current playlist links the jobs: a load sets it, an expand reads it
 * and replaces it with the expanded copy, and a save writes it to a file.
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

public class Radio195256_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives any one service instance; expand and save fail or report errors while
	 * it is still null.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus; broadcastError copies it into EXTRA_STATUS, so
	 * callers must set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
	 * by onStartCommand and onDestroy to cancel it; hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set to true only by a cancel request on the main thread; the worker checks it after loading
	 * and before expanding.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio195256_PlaylistManager() {
		super("Radio195256_PlaylistManager");
	}

	/**
	 * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
	 * age is accepted; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Radio195256_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an IO error. Only the
	 * last three change the status, so a cancelled or failed loader leaves it at LOADING. The time
	 * is taken before load, so load duration never counts toward the age. Example: a max age of
	 * 86,400,000 and a timestamp 25 hours old gives a diff of 90,000,000, which is over the limit,
	 * so the status becomes STALE. A timestamp in the future gives a negative diff and is also
	 * treated as STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// Published to the field before load runs, so a cancel arriving mid-load can mark this
		// loader cancelled.
		this.loader = loader;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				} else if (maxAgeMillis > 0L) {
					long diff = now - loader.timestamp;
					if (diff < 0L || diff > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the caller sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/** Reads the last stored status from the shared preferences. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String s = prefs.getString(KEY_STATUS, status.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195256.PlaylistManager.";
	}
	
	/**
	 * Lets other code choose the playlist that a later expand or save request will work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio195256_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips the save and goes straight to
	 * ERROR_SAVING. On success, PLAYLIST_SAVED carries the file name. The loader field is replaced
	 * by one that wraps the playlist, and onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(PM_ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so once this returns, the static readers in other components
	 * see the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Extras that are null are left out, so receivers must expect the file name or the playlist id
	 * to be absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(PM_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			i.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These predicates read preferences, not the field, so they work while no service instance
	 * exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	// Service override
	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent runs, since every outcome is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Service override
	@Override
	public void onDestroy() {
		// A loader doing a save is not cancelled here; a load in progress is stopped by setting
		// its state directly, while the expander is stopped through cancel().
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Service override.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when the intent has no
				// max-age extra.
				final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				// Check if the file name is supplied to the intent.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Load the playlist file
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Were we cancelled while loading?
				if (cancelled
					// Was the loader cancelled?
					|| (loader != null && loader.isCancelled())
					// Was the expander cancelled?
					|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist == null) {
					// We failed to load a fresh copy of the playlist.
					// Here we just tell the main app that we couldn't load the
					// playlist, and let the main app react to that.
					Intent i = new Intent();
					i.setAction(PM_ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here can be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
					// when the loader failed or was cancelled without throwing.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(i);
					return;
				}
				// If we have a new playlist, broadcast this to the main app.
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(PM_ACTION_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast so that receivers calling getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = playlist;
					// Send the file name and the playlist's id to the main app
					// over the broadcast manager.
					i.putExtra(EXTRA_FILENAME, fileName);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					// There is no playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = originalPlaylist.id;
				
				// A missing id defaults to 0. Resources rejects 0 in getStringArray with
				// NotFoundException, which ends as ERROR_EXPANDING.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String targetFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null target name passes the empty check, so the boolean extra alone decides.
				// In that case savePlaylist then rejects the null name and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(targetFileName)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Expansion is skipped and the request ends here.
				if (cancelled) {
					// We've been cancelled; report it.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else if (originalPlaylist != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(
								originalPlaylist.id, originalPlaylist.name);
						if (expander != null) {
							try {
								String[] fileNames = r.getStringArray(filesResId);
								String[] fileTitles = r.getStringArray(titlesResId);
								String[] fileDescriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Below, pass the expander information contained
								// in the original playlist.
								expander.author = originalPlaylist.author;
								expander.description = originalPlaylist.description;
								expander.category = originalPlaylist.category;
								expander.creator = originalPlaylist.creator;
								// Returns whatever build produces; a null result is reported below
								// as ERROR_EXPANDING.
								playlist = expander
									.expand(fileNames, fileTitles, fileDescriptions, trackTypes)
									.build();
							} catch (Resources.NotFoundException ex) {
								// missing track data leaves playlist null, reported as ERROR_EXPANDING
							}
						}
					}
				}

				// Were we cancelled while expanding?
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist == null) {
					// The expansion failed.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// We successfully expanded the playlist.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist, not the expanded one.
					AudioService.onPlaylistExpanded(originalPlaylist);
					// Now, inform the main app about the expanded playlist.
					if (playlist != null) {
						Intent i = new Intent();
						i.setAction(PM_ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the save below, so the file written holds the expanded
						// playlist.
						currentPlaylist = playlist;
						// Send the playlist's id to the main app over the
						// broadcast manager.
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
					// ends as SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, targetFileName);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Set before savePlaylist validates its input, so isSavingOrExpanding is true from the
				// start.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
				return;
			} else if (ACTION_CANCEL_PROCESS.equals(action)) {
				// The cancel already took effect in onStartCommand; when its queued intent reaches
				// the worker there is nothing left to do.
				return;
			}
		}
	}

	// Service override.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect at once instead of waiting in the
		// queue behind the running job.
		if (intent != null) {
			if (ACTION_CANCEL_PROCESS.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service, which leads to onDestroy repeating the cancellation of any
				// pending or running loader and expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_EXPAND_PLAYLIST =
		"com.renbelix.narodnamuzika.Radio195256.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD_PLAYLIST =
		"com.renbelix.narodnamuzika.Radio195256.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST =
		"com.renbelix.narodnamuzika.Radio195256.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PROCESS =
		"com.renbelix.narodnamuzika.Radio195256.PlaylistManager.action.CANCEL";
	
	static final String PM_ACTION_PLAYLIST_LOADED =
		"com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PM_ACTION_PLAYLIST_NOT_LOADED =
		"com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PM_ACTION_PLAYLIST_SAVED =
		"com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PM_ACTION_PLAYLIST_EXPANDED =
		"com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PM_ACTION_ERROR =
		"com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_STATUS =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Set to true if the playlist file should be saved after expansion is complete.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the private preferences file that holds the status under KEY_STATUS as an enum
	 * constant name.
	 */
	static final String PREFERENCES_TAG =
		"com.renbelix.narodnamuzika.Radio195256.PlaylistManager";

	static final String KEY_STATUS = "STATUS";
}
