/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time. The result is kept in a static currentPlaylist that other code reads and replaces through
 * the static accessors. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences under "STATUS", so the static is* helpers can report progress without a
 * service instance. Results go out as local broadcasts: loaded, not loaded, expanded, saved or
 * error. A CANCEL intent is caught in onStartCommand on the main thread, ahead of the queue, and
 * flags whatever loader or expander is active.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195537_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195537.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195537.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195537.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand, not in onHandleIntent, so that it does not wait behind the job
	 * that is running.
	 */
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195537.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195537.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * When absent, the LOAD branch uses 86,400,000 ms (24 hours); a value of 0 turns the age check
	 * off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static and shared with callers of getCurrentPlaylist/setCurrentPlaylist; LOAD and EXPAND
	 * replace it on the worker thread just before they broadcast.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Read by broadcastError and the NOT_LOADED broadcast for EXTRA_STATUS, and by onDestroy to
	 * spare a save in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	volatile private Playlist.PlaylistLoader playlistLoader = null;
	volatile private Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by the
	 * same instance reports cancellation.
	 */
	volatile private boolean cancelled = false;

	public Radio195537_PlaylistManager() {
		super("Radio195537_PlaylistManager");
	}

	/**
	 * The trailing dot is cut off by readStatus and setStatus, which gives the preferences file
	 * name "com.renbelix.narodnamuzika.Radio195537.PlaylistManager".
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195537.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				getPrefix().substring(0,
						getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null
				&& settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio195537_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the persisted value, so a process killed mid-load can leave LOADING stored until the
	 * next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the extra gets the 24-hour limit; createLoadIntent always
				// sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name is never handed to the loader and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns; an expander left
					// cancelled by an earlier EXPAND on this instance also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Loading cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							Intent finishedLoadingIntent = new Intent();
							finishedLoadingIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							finishedLoadingIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers that call
							// getCurrentPlaylist see the new playlist; loadPlaylist has already
							// set FRESH.
							currentPlaylist = result;
							finishedLoadingIntent.putExtra(EXTRA_FILENAME,
									filename);
							finishedLoadingIntent.putExtra(EXTRA_PLAYLIST_ID,
									result.id);
							broadcastManager
									.sendBroadcast(finishedLoadingIntent);
						}
					} else {
						// Reached when loadPlaylist returns null without a cancel, so the status
						// it left goes out in EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING, or
						// still LOADING when the loader reported failure.
						Intent failLoadingIntent = new Intent();
						failLoadingIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						failLoadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						failLoadingIntent.putExtra(EXTRA_STATUS,
								status.name());
						failLoadingIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(failLoadingIntent);
					}
				} else {
					// Invalid playlist filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static, so a setCurrentPlaylist call during expansion does not
				// change the source.
				final Playlist startingPlaylist = currentPlaylist;
				Playlist result = null;
				if (startingPlaylist != null) {
					final String originalPlaylistId = startingPlaylist.id;
					// A missing resource id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which ends as ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Read once so the check after expansion uses the same value; a cancel that
					// arrives mid-run shows up through playlistExpander.isCancelled() instead.
					final boolean cancelledBeforeStart = cancelled;
					if (cancelledBeforeStart) {
						// Cancel was requested
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, startingPlaylist.id);
					} else if (startingPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									startingPlaylist.id,
									startingPlaylist.name);
							if (playlistExpander != null) {
								try {
									final String[] files = res
											.getStringArray(filesResId);
									final String[] titles = res
											.getStringArray(titlesResId);
									final String[] descriptions = res
											.getStringArray(descriptionsResId);
									final String[] trackTypes = res
											.getStringArray(trackTypesResId);

									// These fields are not taken by the expander's constructor, so
									// they are copied from the source before expand.
									playlistExpander.description = startingPlaylist.description;
									playlistExpander.author = startingPlaylist.author;
									playlistExpander.creator = startingPlaylist.creator;
									playlistExpander.category = startingPlaylist.category;

									result = playlistExpander
											.expand(files, //
													titles, //
													descriptions, //
													trackTypes)
											.build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves result null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					if (cancelledBeforeStart) {
						// Already reported as cancelled above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the original playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(startingPlaylist);
						// broadcast
						if (result != null) {
							Intent finishedExpandingIntent = new Intent();
							finishedExpandingIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							finishedExpandingIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = result;
							finishedExpandingIntent.putExtra(
									EXTRA_PLAYLIST_ID, result.id);
							broadcastManager
									.sendBroadcast(finishedExpandingIntent);

						}
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, so EXPANDED does not remain as the final status.
						if (saveAfter) {
							savePlaylist(result, saveFilename);
						}
					} else {
						// Expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// Invalid original playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled; if it is null,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, saveFilename);
			}
		}
	}
	
    /**
     * Builds an explicit LOAD intent for startService, with max age 0 so a playlist is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(Radio195537_PlaylistManager.ACTION_LOAD, null, c, Radio195537_PlaylistManager.class);
		intent.putExtra(Radio195537_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio195537_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
	
	/**
	 * Returns null, with status set, on cancel, failure, staleness or I/O error. Example with max
	 * age 50,000: now 1,000,000 and timestamp 900,000 give age 100,000, which is over the limit,
	 * so STALE; timestamp 1,100,000 gives -100,000, also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// Returns without setting a status, so LOADING stays stored.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Loader was cancelled or stopped
					return result;
				}

				long playlistAge = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
					// Playlist is older than allowed,
					// or its timestamp lies in the future
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				
				// Built only after the age check passes, so a stale playlist is never created.
				result = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String saveFilename) {
		if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
			// Invalid arguments
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader; onDestroy leaves this one alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast
					Intent finishedSavingIntent = new Intent();
					finishedSavingIntent
							.setAction(BROADCAST_PLAYLIST_SAVED);
					finishedSavingIntent
							.addCategory(Intent.CATEGORY_DEFAULT);

					finishedSavingIntent
							.putExtra(EXTRA_FILENAME,
									saveFilename);
					broadcastManager.sendBroadcast(finishedSavingIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFilename, null);
				}
			}
		}
	}
	
	/**
	 * Uses commit, which writes synchronously, so readStatus sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so broadcasts built after this call carry the new status.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(
				getPrefix().substring(0,
						getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS",
						newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the status before calling this, because EXTRA_STATUS is taken from the field;
	 * null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast error
		Intent errorIntent = new Intent();
		errorIntent
				.setAction(BROADCAST_ERROR);
		errorIntent
				.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcastManager
				.sendBroadcast(errorIntent);
	}

	@Override
	public void onDestroy() {
		// A save is not interrupted when the service is destroyed; a pending or running expander
		// is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf() without a start id stops the service even if intents are still
				// queued, which leads to onDestroy.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, but onHandleIntent matches no
		// branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
