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
 * Playlist manager.
 */
public class Radio195564_PlaylistManager extends IntentService {

	/** Constant for the intent action that loads a playlist. */
	static final String ACTION_LOAD =
			"com.renbelix.narodnamuzika.Radio195564.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	/** Constant for the intent action that expands a playlist. */
	static final String ACTION_EXPAND =
			"com.renbelix.narodnamuzika.Radio195564.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	/** Constant for the intent action that saves a playlist. */
	static final String ACTION_SAVE =
			"com.renbelix.narodnamuzika.Radio195564.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	/** Constant for the intent action that cancels current task. */
	static final String ACTION_CANCEL =
			"com.renbelix.narodnamuzika.Radio195564.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	/**
	 * Constant for the broadcast that is sent when a playlist has been saved
	 * successfully.
	 */
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.renbelix.narodnamuzika.Radio195564.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	/**
	 * Constant for the broadcast that is sent when a playlist has been loaded
	 * successfully.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
			"com.renbelix.narodnamuzika.Radio195564.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	/**
	 * Constant for the broadcast that is sent when a playlist has not been
	 * loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.renbelix.narodnamuzika.Radio195564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	/**
	 * Constant for the broadcast that is sent when a playlist has been expanded
	 * successfully.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.renbelix.narodnamuzika.Radio195564.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	/**
	 * Constant for the broadcast that is sent when there was an error during a
	 * playlist loading, expanding, saving and so on.
	 */
	static final String BROADCAST_PLAYLIST_ERROR =
			"com.renbelix.narodnamuzika.Radio195564.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	/**
	 * Constant for the extra that contains the file name of the playlist.
	 */
	private static final String EXTRA_FILENAME =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	/**
	 * Constant for the extra in the broadcasts that contains the id of the
	 * playlist.
	 */
	static final String EXTRA_PLAYLIST_ID =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	/**
	 * Constant for the extra in the intent that expands a playlist. The extra
	 * contains the id of the array of file names.
	 */
	static final String EXTRA_FILES_RES_ID =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	/**
	 * Constant for the extra in the intent that expands a playlist. The extra
	 * contains the id of the array of titles.
	 */
	static final String EXTRA_TITLES_RES_ID =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	/**
	 * Constant for the extra in the intent that expands a playlist. The extra
	 * contains the id of the array of descriptions.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	/**
	 * Constant for the extra in the intent that expands a playlist. The extra
	 * contains the id of the array of track types.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	/**
	 * Constant for the extra in the intent that expands a playlist. The extra
	 * contains a flag whether the expanded playlist should be saved after
	 * expanding.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	/**
	 * Constant for the extra in the intent that loads a playlist. The extra
	 * contains the maximum age in milliseconds. 
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	/**
	 * Error and not-loaded broadcasts contain this extra that holds the status
	 * of the current action.
	 */
	static final String EXTRA_STATUS =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	/**
	 * The current status of the current action.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Broadcast manager. */
	private LocalBroadcastManager broadcastManager;
	
	/** Current playlist currently being loaded, expanded or saved. */
	private static Playlist currentPlaylist;
	/** Playlist loader. */
	private volatile Playlist.PlaylistLoader loader;
	/** Playlist expander. */
	private volatile Playlist.PlaylistExpander expander;
	/** Flag that is set when the current action is cancelled. */
	private volatile boolean cancelled;
	
	/**
	 * Constructor.
	 */
	public Radio195564_PlaylistManager() {
		// The name passed to IntentService is used for its worker thread; queued intents run there
		// one at a time.
		super("Radio195564_PlaylistManager"); //$NON-NLS-1$
	}

	/**
	 * Creates an intent for loading a playlist.
	 * @param context  the context.
	 * @param filename file name.
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195564_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. An intent without this extra
		// gets 86400000 ms (24 h) instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist.
	 * @param filename       file name to load from.
	 * @param maxAgeMilliSec maximum allowed age.
	 * @return the resulting playlist object. 
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status;
			try {
				// The start time is taken before loading, so age is measured from when this load
				// began, not from when it ended.
				long tmStart = System.currentTimeMillis();
				
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as the caller set
				// it (LOADING).
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = tmStart - loader.timestamp;
					// The age check applies only when maxAgeMilliSec > 0. A timestamp in the
					// future (age < 0) also counts as stale. For example, with max 86400000 and a
					// file written 25 h before tmStart, age is 90000000, so the result is STALE
					// and null is returned.
					if ( (maxAgeMilliSec > 0) && ((age < 0) || (age > maxAgeMilliSec)) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						// The status is FRESH before AudioService is notified.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks; on success the method has already returned.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Returns the status of the currently running activity.
	 * @param context context
	 * @return the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// This reads the value persisted by setStatus, not the instance field, so it works without
		// the service instance.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Get the shared prefs of the playlist manager
		SharedPreferences prefs = context.getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio195564.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		// A stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if ( (prefs != null) && prefs.contains("STATUS") ) { //$NON-NLS-1$
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
		}
		return status;
	}
	
	/**
	 * @return the action prefix.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195564.PlaylistManager."; //$NON-NLS-1$
	}

	/**
	 * @param playlist new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so it outlives service instances; ACTION_EXPAND and ACTION_SAVE
		// operate on it.
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist.
	 * @param playlist the playlist to save.
	 * @param filename the file name to save the playlist into.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input reports ERROR_SAVING without creating a loader.
		if ( (playlist == null) || (filename == null) || "".equals(filename) ) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			try {
				// This replaces any earlier loader. onDestroy leaves it running while the status
				// is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					loader.save(this, filename);
					// SAVED is committed before the broadcast, so receivers calling getStatus see
					// it.
					setStatus(PlaylistStatus.SAVED);

					// Send a broadcast
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				// Only a completed save returns here; IOException falls through to the error
				// report.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status of the currently running activity.
	 * @param status status.
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so the new status is on disk before the caller sends any
		// broadcast.
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences("com.renbelix.narodnamuzika.Radio195564.PlaylistManager", //$NON-NLS-1$
					Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error if any.
	 * @param filename   file name.
	 * @param playlistId playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so setStatus must be called before every
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context context
	 * @return true if the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context context
	 * @return true if the playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context context
	 * @return true if the playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialise broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Request stop the loaders
		if ( (status != PlaylistStatus.SAVING) && // When saving, do not cancel
				(loader != null) && (loader.isPending() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set first so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			if ( (filename == null) || "".equals(filename) ) { //$NON-NLS-1$
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// Load the data
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
				
				// Handle cancellation
				if (cancelled || 
						( (loader != null) && loader.isCancelled() ) ||
						( (expander != null) && expander.isCancelled() ) ) {
					
					// Cancellation wins even if a playlist was loaded; the playlist is then
					// discarded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if (playlist != null) {
					
					if (playlist != null) {

						// Send a broadcast
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so receivers see
						// it via getCurrentPlaylist.
						currentPlaylist = playlist;

						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(Radio195564_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// Send a broadcast
					Intent resultIntent = new Intent();
					// EXTRA_STATUS tells receivers why no playlist came back: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING after a failed load.
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Get the current playlist
			Playlist playlist = null;
			// This local copy keeps one playlist for the whole expansion even if
			// setCurrentPlaylist runs meanwhile.
			Playlist currentPlaylist = Radio195564_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				String playlistId = currentPlaylist.id;
				// All four array ids are required; getStringArray throws
				// Resources.NotFoundException for the default 0.
				int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name disables saving. A null name passes this check and ends in
				// ERROR_SAVING inside savePlaylist.
				boolean saveAfterExpanding = (! "".equals(filename))  //$NON-NLS-1$
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Handle cancellation
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
					
				} else if (currentPlaylist != null) {
					
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							try {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.category = currentPlaylist.category;
								expander.author = currentPlaylist.author;
								expander.creator = currentPlaylist.creator; 
								// Metadata is copied from the current playlist so the expanded
								// playlist keeps it.
								playlist = expander.expand(
										files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								// missing track data ends as ERROR_EXPANDING
								playlist = null;
							}
						}
					}
				}

				// Handle cancellation
				if ( (expander != null) && expander.isCancelled() ) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else if (playlist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(currentPlaylist);
					// Send a broadcast
					if (playlist != null) {

						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the EXPANDED broadcast.
						Radio195564_PlaylistManager.currentPlaylist = playlist;

						resultIntent.putExtra(Radio195564_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					
					// Save after expanding
					if (saveAfterExpanding) {
						
						// The save runs after the EXPANDED broadcast, moving the status EXPANDED →
						// SAVING → SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist there is no id to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			// Get the current playlist
			savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because onHandleIntent would reach it only
		// after the queued work. The cancelled flag is never reset, so later LOAD or EXPAND
		// requests on this instance also report cancellation.
		if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
