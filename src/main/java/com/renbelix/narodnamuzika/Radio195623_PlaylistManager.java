/*
 * Runs playlist work on a background queue, one request at a time, and reports each outcome as a
 * local broadcast. onHandleIntent picks the branch by the intent's action: load goes through
 * loadPlaylist, expand is built inline from resource arrays, and save goes through savePlaylist.
 * onStartCommand catches the cancel action on the main thread before it is queued. Every step
 * records its status through setStatus in SharedPreferences, which the static isExpanding-style
 * checks read from other components. The static currentPlaylist is filled by a load or expand, and
 * later expand and save requests read it, so a load or setCurrentPlaylist has to come first.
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

public class Radio195623_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195623.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

	/**
	 * Static so it outlives this service instance, which IntentService stops once its queue is
	 * empty; expand and save read it later.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set it stays set for this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile so onStartCommand and onDestroy on the main thread see the loader and expander the
	 * worker thread created and can cancel them.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast attach it
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio195623_PlaylistManager() {
		super("Radio195623_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, unlike the 86400000 ms (24 h)
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(Radio195623_PlaylistManager.ACTION_LOAD, null, context, Radio195623_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns a playlist only on the fresh path; cancellation, failure, staleness, a missing file
	 * and I/O errors all return null, with status telling them apart.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeInMS) {
		Playlist playlist = null;
		this.fileLoader = new Playlist.PlaylistLoader();
		if (this.fileLoader != null) {
			try {
				long start = System.currentTimeMillis();
				this.fileLoader.load(this, playlistName);
				// A loader that was cancelled or failed without throwing sets no status here, so
				// the caller's LOADING stays.
				if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
					// Example: start 1,000,000 and max age 60,000 accept timestamps 940,000 to
					// 1,000,000; a timestamp after start counts as stale too.
					if (maxAgeInMS <= 0 || (this.fileLoader.timestamp >= start - maxAgeInMS && this.fileLoader.timestamp <= start)) {
						playlist = this.fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the name last written by setStatus and falls back to UNKNOWN when no status was ever
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195623.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			newStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return newStatus;
	}

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio195623_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty name is rejected with ERROR_SAVING and an error broadcast
	 * before any file work.
	 */
	private void savePlaylist(Playlist playlist, String playlistName) {
		if (playlist == null || playlistName == null || "".equals(playlistName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Send broadcast update.
			broadcastError(playlistName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.fileLoader = new Playlist.PlaylistLoader(playlist);
			if (this.fileLoader != null) {
				try {
					this.fileLoader.save(this, playlistName);
					setStatus(PlaylistStatus.SAVED);
					// Send broadcast update.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					// Send broadcast update.
					broadcastError(playlistName, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the new status to SharedPreferences:
		SharedPreferences settings = this.getSharedPreferences("com.renbelix.narodnamuzika.Radio195623.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Attaches the current status, so each caller sets the failure status before calling this.
	 */
	private void broadcastError(String playlistName, String playlistId) {
		// Send a local broadcast to notify that an error occured during playlist
		// loading/expanding/saving.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so they report the last status written even after this
	 * service instance is gone.
	 */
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

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast this service sends goes through this manager, so it must exist before
		// any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled, by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day counts as stale.
				final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (playlistName != null && !"".equals(playlistName)) {

					playlist = loadPlaylist(playlistName, maxAgeInMS);

					// Cancellation is checked before the result, so a cancel that arrives after a
					// successful load still reports CANCELLED_LOADING.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Send broadcast update.
						broadcastError(playlistName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							/*
							 * Send a local broadcast to notify the client that playlist was loaded
							 * successfully.
							 */
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get the new playlist.
							Radio195623_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						/*
						 * Send a local broadcast to notify the client that playlist was not loaded
						 * successfully.
						 */
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed quietly.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Send broadcast update.
					broadcastError(playlistName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so the expansion works on one object even if
				// currentPlaylist changes meanwhile.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String currentPlaylistId = originalPlaylist.id;
					// A missing resource id stays 0, and getStringArray(0) then throws
					// NotFoundException, which ends as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveRequested = false;
					// A null file name passes this test, so saving can still be requested;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(playlistFileName)) {
						saveRequested = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Checked once before the work starts; a cancel that arrives later is seen
					// through expander.isCancelled() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						if (originalPlaylist != null) {
							// Expand the current playlist.
							Resources resources = getResources();
							if (resources != null) {
								this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
								if (this.expander != null) {
									try {
										String[] pathsToAudioSources = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] types = resources.getStringArray(trackTypesResId);
										// The expanded playlist takes its id, name and metadata
										// from the original and only the tracks from the resource
										// arrays.
										this.expander.description = originalPlaylist.description;
										this.expander.creator = originalPlaylist.creator;
										this.expander.author = originalPlaylist.author;
										this.expander.category = originalPlaylist.category;
										playlist = this.expander.expand(pathsToAudioSources,
												titles, descriptions, types).build();
									} catch (Resources.NotFoundException e) {
										// missing track data leaves playlist null, reported as ERROR_EXPANDING
									}
								}
							}
						}
					}

					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Send broadcast update.
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, while currentPlaylist and
						// the broadcast id come from the expanded one.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							/*
							 * Send a local broadcast to notify the client that playlist was expanded
							 * successfully.
							 */
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio195623_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so receivers get EXPANDED
						// before SAVED or the save error.
						if (saveRequested) {
							savePlaylist(playlist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Send broadcast update.
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Send broadcast update.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared currentPlaylist; savePlaylist sets SAVING again or replaces it
				// with ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.

			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may still be handling an earlier intent, so the
		// cancel reaches the active loader and expander at once.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			/*
			 * Cancel here, before the intent is queued for the worker thread.
			 */
			cancelled = true;
			if (this.fileLoader != null) {
				this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stop immediately.
			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
