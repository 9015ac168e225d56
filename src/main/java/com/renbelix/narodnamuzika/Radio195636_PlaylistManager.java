/*
 * Runs playlist jobs on IntentService's single worker thread, one intent at a time: it loads a
 * playlist file, expands the current playlist from string-array resources, or saves it, depending
 * on the intent action. Outcomes go out as local broadcasts (loaded, not loaded, expanded, saved,
 * error) that carry the filename, the playlist id or the status name. The loaded or expanded
 * playlist is kept in a static field that other code reads and replaces through static accessors.
 * Every status change is also written to private SharedPreferences, so readStatus and the is…
 * helpers can query it from any context. A cancel intent is acted on in onStartCommand, before it
 * is queued, so it can stop the loader or expander that the worker is running.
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

public class Radio195636_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * other classes read and replace it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread but cancelled from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; checked after a load returns and before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();	
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public Radio195636_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Radio195636_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any work so isLoadingOrExpanding reports LOADING while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day: 24 * 3600 * 1000 = 86,400,000 ms.
				final long maxStaleMilliSecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				
				Playlist result = null;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					result = loadPlaylist(filename, maxStaleMilliSecs);
				}
				
				// Checked after the load returns, so a cancel that arrives during the load
				// discards any result and currentPlaylist keeps its previous value.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (result != null) {
					if (result != null) {
						Intent loaded = new Intent();
						loaded.setAction(ACTION_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful, uncancelled load.
						currentPlaylist = result;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(loaded);
					}
				} else {
					// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
					// loadPlaylist, or still LOADING when the loader reported failure without
					// throwing.
					Intent notLoaded = new Intent();
					notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot change
				// which playlist is expanded partway through.
				final Playlist tmpPlaylist = currentPlaylist;
				if (tmpPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = tmpPlaylist.id;
				// A missing id defaults to 0, for which getStringArray throws
				// Resources.NotFoundException; that is caught below and ends as ERROR_EXPANDING.
				final int filenamesResourceId = 
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = 
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a non-empty filename and the flag set; a null filename passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean saveOnSuccess = !"".equals(filename);
				saveOnSuccess = saveOnSuccess && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tmpPlaylist.id);
					return;
				} else if (tmpPlaylist != null) {
					final Resources resources = getResources();
					
					if (resources != null) {
						// A new expander per request, stored in the field so a cancel or onDestroy
						// can reach it.
						expander = new Playlist.PlaylistExpander(
								tmpPlaylist.id, tmpPlaylist.name); 
						if (expander != null) {
							try {
								final String[] fileNames = 
									resources.getStringArray(filenamesResourceId);
								final String[] fileTitles = 
									resources.getStringArray(titlesResourceId);
								final String[] fileDescriptions = 
									resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = 
									resources.getStringArray(trackTypesResourceId);
								// The expander keeps the metadata of the playlist
								// it expands.
								expander.description = tmpPlaylist.description;
								expander.author = tmpPlaylist.author;
								expander.category = tmpPlaylist.category;
								expander.creator = tmpPlaylist.creator;
							
								final Playlist.PlaylistExpander builder = 
									expander.expand(fileNames, fileTitles, fileDescriptions, trackTypes);
								result = builder.build();
							} catch (Resources.NotFoundException e) {
								// missing track data leaves result null, reported as ERROR_EXPANDING
							}
						}
					}
				}
				
				// Cancellation wins over a result, so a playlist built after a cancel is dropped.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion, while
					// currentPlaylist becomes the expanded one.
					AudioService.onPlaylistExpanded(tmpPlaylist);
					
					if (result != null) {
						Intent expanded = new Intent();
						expanded.setAction(ACTION_PLAYLIST_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(expanded);
					}
					
					// Saving runs after the expanded broadcast, so receivers see EXPANDED first
					// and then a saved or error broadcast.
					if (saveOnSuccess) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {			
			final String action = intent.getAction();
			
			// Handled here because onHandleIntent runs queued intents one by one, so a cancel
			// there would only run after the job it should stop. The intent is still passed to
			// super, and onHandleIntent then ignores it.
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

		// IntentService's implementation queues the intent for the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads the playlist from the given file; a playlist older than
	 * maxStaleMilliSecs (when positive) is reported as stale and not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxStaleMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {		
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a timestamp 30 hours old gives 108,000,000 ms, above the 86,400,000
					// ms default, so the status is STALE and null is returned. A timestamp in the
					// future gives a negative delta and is also stale. A limit of 0 or less skips
					// the check and accepts any age.
					final long deltaMilliSecs = now - loader.timestamp;
					if (maxStaleMilliSecs > 0 && 
							(deltaMilliSecs < 0 || deltaMilliSecs > maxStaleMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// Caught before IOException, of which it is a subclass, so a missing file gets
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
							
		return playlist;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the outcome.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy skips cancelling the loader while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);		
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					Intent saved = new Intent();
					saved.setAction(ACTION_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(saved);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		// Covers a null playlist, a null or empty filename and a failed write.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * EXTRA_STATUS is always included; the filename and id extras only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent error = new Intent();
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// persist status
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) { 
				editor.putString("STATUS", status.name());  
				editor.commit();
			}  
		}
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio195636_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A limit of 0 turns off the staleness check in loadPlaylist, so this intent loads a file
		// of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name must match a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			final String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
		
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so destroying the service does not interrupt a
		// write in progress.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Actions use this prefix and getPrefix returns it; extras use the shorter EXTRA_PREFIX below.
	 */
	private static final String ACTION_PREFIX = 
		"com.renbelix.narodnamuzika.Radio195636.PlaylistManager.";
	private static final String PREFS_NAME = 
		"com.renbelix.narodnamuzika.Radio195636.PlaylistManager";
	private static final String EXTRA_PREFIX = 
		"com.renbelix.narodnamuzika.PlaylistManager.";
	public static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; 
	public static final String ACTION_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; 
	public static final String ACTION_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; 
	public static final String ACTION_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; 
	public static final String ACTION_ERROR =  
		ACTION_PREFIX + "broadcast.ERROR"; 
	public static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Private, so outside callers cannot set it; only createLoadIntent does, with 0, and other
	 * load intents get the one-day default.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";
}
