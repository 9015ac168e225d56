/*
 * Runs playlist work one request at a time on an IntentService worker thread. LOAD reads a
 * playlist file and can reject it by age, EXPAND builds a fuller playlist from the shared current
 * playlist plus four string-array resources, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus in a private SharedPreferences file, which the static readStatus
 * and is… helpers read from other components. Each step also reports its outcome through
 * LocalBroadcastManager. A static currentPlaylist carries the result of LOAD or EXPAND to later
 * EXPAND and SAVE requests, while CANCEL is acted on in onStartCommand on the main thread.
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
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio195565_PlaylistManager extends IntentService {
	
	private static final String ACTION_BASE_PREFIX = "com.renbelix.narodnamuzika.";
	private static final String INTENT_PREFIX = ACTION_BASE_PREFIX + "Radio195565.PlaylistManager";
	/**
	 * Holds the same text as INTENT_PREFIX, so broadcast actions share the request actions'
	 * prefix, while the extras below use the shorter EXTRA_PREFIX.
	 */
	private static final String BR_ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195565.PlaylistManager";
	static final String PREF_FILE_NAME = "com.renbelix.narodnamuzika.Radio195565.PlaylistManager";
	static final String PARAM_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = INTENT_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = INTENT_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = INTENT_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = INTENT_PREFIX + ".action.CANCEL";
	
	private static final String EXTRA_PREFIX = ACTION_BASE_PREFIX + "PlaylistManager";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	private static final String BROADCAST_ACTION_PREFIX = BR_ACTION_PREFIX + ".broadcast";
	static final String BR_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
	static final String BR_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
	static final String BR_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
	static final String BR_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
	static final String BR_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";
	
	/**
	 * These fields are shared between the worker thread (onHandleIntent) and the main thread
	 * (onStartCommand, onDestroy), hence volatile; status mirrors the last value stored by
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success,
	 * setCurrentPlaylist replaces it from outside, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	public Radio195565_PlaylistManager() {
		super("Radio195565_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist file regardless of its age.
	 *
	 * @param filename  Name of file
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195565_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, which applies the limit only
		// when it is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when loading is cancelled, fails, is stale or throws;
	 * only the stale and exception paths set a status here, so a cancelled or failed load keeps
	 * the LOADING status that onHandleIntent stored before calling.
	 */
	private Playlist loadPlaylist(String filename, long defaultMaxAgeMilliSecs) {
		Playlist playList = null;
		
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (! loader.isCancelled() && ! loader.hasFailed()) {
					// A playlist older than the maximum age (or dated in the future) is stale
					final long age = now - loader.timestamp;
					if (defaultMaxAgeMilliSecs > 0) {
						if (age < 0 || age > defaultMaxAgeMilliSecs) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					
					playList = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller sets currentPlaylist and broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playList);
				}
			}
			catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND without a stack trace; other I/O errors
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playList;
	}	

	static PlaylistStatus readStatus(ContextWrapper parCw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = parCw.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PARAM_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name; because the status is persisted, these static checks work from any component
			// without a service instance.
			status = PlaylistStatus.valueOf(prefs.getString(PARAM_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getPrefix() {
		// Returns the request-action prefix with a trailing dot, which matches the start of every
		// ACTION_ constant.
		return INTENT_PREFIX + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as ERROR_SAVING with an ERROR broadcast; broadcastError
		// reads the status field, so setStatus must come before it.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// SAVING also tells onDestroy not to cancel the loader while the file is being
			// written.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent savedIntent = new Intent();
					savedIntent.setAction(BR_ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					// PLAYLIST_SAVED carries only the filename.
					broadcaster.sendBroadcast(savedIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}		
	}


	
	/**
	 * Store the status in the playlist preferences file
	 * 
	 * @param pStatus
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		// commit writes synchronously, so a readStatus call made after this returns sees the new
		// value.
		final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PARAM_STATUS, pStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		// The ERROR broadcast carries the current status name so receivers can tell which step
		// failed; filename and playlist id are added only when non-null.
		Intent errorIntent = new Intent();
		errorIntent.setAction(BR_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they reflect the last stored step even when no
	 * request is running.
	 */
	static boolean isExpanding(ContextWrapper parCw) {
		return readStatus(parCw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper parCw) {
		final PlaylistStatus status = readStatus(parCw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper parCw) {
		final PlaylistStatus status = readStatus(parCw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcaster must exist before any intent is handled, since every outcome path ends
		// in sendBroadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If we are saving, we do not allow to cancel the process

		if (status != PlaylistStatus.SAVING) {
			// A pending or running loader is marked CANCELLED unless a save is in progress; the
			// expander is cancelled in either case.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set initial status for error case
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to 86,400,000 ms (24 hours);
				// createLoadIntent passes 0 to skip the age check.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over a loaded result: the service-wide flag or a cancelled
					// loader or expander gives CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BR_ACTION_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);							
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);		
						}
					}
					else {
						// A null result without cancellation covers stale, not-found, I/O-error
						// and failed loads; the status extra tells them apart, with a failed load
						// still showing LOADING.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BR_ACTION_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);	
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);		
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set initial status for error case
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever playlist the last LOAD, EXPAND or setCurrentPlaylist
				// left; without one it fails at once.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;
					final String playlistId = srcPlaylist.id;
					// A missing resource-id extra defaults to 0, for which getStringArray throws
					// Resources.NotFoundException, ending as ERROR_EXPANDING.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the emptiness test, so with the flag set savePlaylist
					// still runs and reports ERROR_SAVING; an empty filename turns saving off.
					final boolean saveAfterExpanding = (! "".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A CANCEL that arrived before this request started returns here without
					// building an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the source id and name; description, author,
							// category and creator are copied below.
							expander = new PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
							if (expander != null) {
								try {
									final String[] audioFiles = res.getStringArray(filesResourceId);
									final String[] titles = res.getStringArray(titlesResourceId);
									final String[] descriptions = res.getStringArray(descriptionsResourceId);
									final String[] trackTypes = res.getStringArray(trackTypesResourceId);
									expander.author = srcPlaylist.author;
									expander.category = srcPlaylist.category;
									expander.creator = srcPlaylist.creator;
									expander.description = srcPlaylist.description;
									playlist = expander
											.expand(audioFiles, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException ex) {
									// missing track data ends as ERROR_EXPANDING
									playlist = null;
								}
							}
						}
					}
					// A playlist built by an expander that was cancelled meanwhile is discarded as
					// CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, and only afterwards does the
						// expanded one replace currentPlaylist.
						AudioService.onPlaylistExpanded(srcPlaylist);
						if (playlist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BR_ACTION_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);							
							currentPlaylist = playlist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(playlistExpandedIntent);		
						}
						if (saveAfterExpanding) {
							// Saving runs on the same worker thread after the EXPANDED broadcast,
							// so the status moves on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set initial status for error case
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes the shared currentPlaylist; a null playlist or a null or empty
				// filename becomes ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);		
			}
			else {
				// Cancelling is handled in onStartCommand()
				final boolean cancel = ACTION_CANCEL.equals(action);
			}
		}
	}

	@Override
	public int onStartCommand(Intent parIntent, int parFlags, int parStartId) { 
		// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
		// reach the loader or expander of a request that onHandleIntent is still working on.
		if (parIntent != null && ACTION_CANCEL.equals(parIntent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// stopSelf requests the service's shutdown, after which onDestroy runs its own
			// cancellation checks.
			stopSelf();
		}
		
		// The CANCEL intent is still handed to IntentService, which queues it like any other
		// intent.
		return super.onStartCommand(parIntent, parFlags, parStartId);
	}
}
