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

/**
 * Service that loads, expands and saves the playlist on a background thread.
 */
public class Radio194889_PlaylistManager extends IntentService {

	/**
	 * Every broadcast action below is built from this prefix, so a receiver can recognise this
	 * service's broadcasts by it.
	 */
	private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194889.PlaylistManager.";

	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194889.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194889.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194889.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194889.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio194889.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Returns the prefix for all this service`s actions. 
	 */
	public static String getPrefix() {
		// The prefix is fixed, so receivers can build these action names themselves without access
		// to the private constants.
		return ACTION_PREFIX;
	}

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Used to set and remember all playlist statuses. The status is persisted to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * One playlist is shared by the whole process. LOAD replaces it only when loading succeeds,
	 * and EXPAND replaces it with the expanded result.
	 */
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set when a cancel request arrives.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The playlist has been saved.
	 */
	private static final String PLAYLIST_SAVED = Radio194889_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * The playlist has been loaded.
	 */
	private static final String PLAYLIST_LOADED = Radio194889_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * The playlist could not be loaded; the status and the filename are included as extras.
	 */
	private static final String PLAYLIST_NOT_LOADED = Radio194889_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * The playlist has been expanded.
	 */
	private static final String PLAYLIST_EXPANDED = Radio194889_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Status error during loading, expanding or saving; a filename or a playlist id may be included as an extra.
	 */
	private static final String ERROR = Radio194889_PlaylistManager.getPrefix() + "broadcast.ERROR";

	public Radio194889_PlaylistManager() {
		super("Radio194889_PlaylistManager");
	}

	/**
	 * Creates a {@code LOAD} intent.
	 * @param filename the name or full path of the file the playlist is read from
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Radio194889_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the staleness check. An intent without this extra is limited to
		// DateUtils.DAY_IN_MILLIS instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the top-level playlist created by this service. 
	 */
	static Playlist getCurrentPlaylist() {
		return Radio194889_PlaylistManager.currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio194889_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns the latest status from preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Read status from preferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(statusName);
		}

		return result;
	}
	
	/**
	 * A convenience method that returns true only iff the playlist is currently being expanded.
	 * @param context an activity or other context
	 * @return true iff the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A convenience method that returns true if the playlist is currently being loaded or expanded.
	 * @param context an activity or other context
	 * @return true if the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
		
	/** 
	 * A convenience method that returns true if the playlist is being saved or expanded.
	 * @param context an activity or other context
	 * @return true if the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads a playlist from disk.
	 * @param filename
	 * @param maxAgeMillis
	 * @return the playlist loaded from disk
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Load the playlist only if it`s not stale; if it is, return null
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from when loading starts, not from when it finishes.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long age = now - loader.timestamp;
					// A value of 0 or less accepts any age. A timestamp in the future gives a
					// negative age, which counts as stale. Example: a file saved 3,600,000 ms ago
					// with a limit of 86,400,000 is FRESH.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// A stale file is read but not returned, so the caller broadcasts
						// PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// If the loader was cancelled or failed, the status is left as the caller set it and null
		// is returned.
		return playlist;
	}
		
	/**
	 * Saves a playlist to disk.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename goes straight to the ERROR_SAVING
		// broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
					
				// Broadcast that the playlist has been saved
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
					
				// Returning here skips the error broadcast that every other path reaches.
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// An IOException from save also ends up here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/** 
	 * Sets the current status and store it in preferences.
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {

		// Set the new status
		this.status = status;

		// Store the new status into preferences (if they are found)
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Store last status
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus called right afterwards from
				// another component already sees the new status.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error together with the current status.
	 * @param filename the file that could not be loaded or saved
	 * @param playlistId the current playlist that could not be expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent;
		intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent with the error, so callers must call setStatus first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// IntentService runs intents one at a time on a worker thread, so a queued CANCEL
			// would wait behind a running LOAD or EXPAND. It is therefore acted on here, on the
			// main thread, as soon as it arrives.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish.
		if (status != PlaylistStatus.SAVING) {
		    if (loader != null && (loader.isPending() || loader.isRunning())) {
		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Callers that omit the extra get a one-day limit. createLoadIntent always passes 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DateUtils.DAY_IN_MILLIS);
			
			// First, check for a file name
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} 
			else {
				// Try to load the playlist
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation takes priority: even a playlist that loaded successfully is
				// reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist == null) {
						Intent newIntent = new Intent();
						newIntent.setAction(PLAYLIST_NOT_LOADED); 
						newIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed or was cancelled.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
					else {
						Intent newIntent = new Intent();
						newIntent.setAction(PLAYLIST_LOADED); 
						newIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						// The shared playlist is replaced only on success, before listeners are
						// told.
						Radio194889_PlaylistManager.currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_FILENAME, filename);
						// PLAYLIST_LOADED = EXTRA_FILENAME + EXTRA_PLAYLIST_ID 
						if (playlist != null) {
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						}
						// Tell listeners that the playlist has been successfully loaded
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			String playlistId = null;
			Playlist playlist = null;
			final Playlist sourcePlaylist = Radio194889_PlaylistManager.currentPlaylist;
			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;
	
				// Each resource id defaults to 0 when absent. All four arrays are read and handed
				// to expand together.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still allows saving here; savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = 
					!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel that arrived before this point skips expansion altogether.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else {
					if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								try {
									final String [] files = res.getStringArray(filesResId);
									final String [] tracks = res.getStringArray(titlesResId);
									final String [] descriptions = res.getStringArray(descriptionsResId);
									final String [] types = res.getStringArray(trackTypesResId);
								
									expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									expander.creator = sourcePlaylist.creator;
								
									playlist = expander.expand(
											files, tracks, descriptions, types).build();
								}
								catch (Resources.NotFoundException e) {
									// missing track data leaves playlist null, reported as ERROR_EXPANDING
								}
							}
						}
					}
				}
				
				// Check whether the expansion was cancelled
				if (expander != null && expander.isCancelled()) {
					// Expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					// Files expanded
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the unexpanded playlist before the shared playlist is
					// replaced by the expanded one below.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					
					// Tell listeners that the playlist has been expanded
					if (playlist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(PLAYLIST_EXPANDED); 
						newIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						Radio194889_PlaylistManager.currentPlaylist = playlist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// PLAYLIST_EXPANDED = EXTRA_PLAYLIST_ID 
						broadcastManager.sendBroadcast(newIntent);
					}

					// Save the expanded playlist
					if (saveAfterExpanding) {
						// The save runs on the same worker thread, after the EXPANDED broadcast,
						// so listeners hear about the expansion first.
						savePlaylist(playlist, filename);
					}
				}
				else {
					// Unable to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// No playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist has been loaded, this ends in ERROR_SAVING.
			savePlaylist(Radio194889_PlaylistManager.currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
}
