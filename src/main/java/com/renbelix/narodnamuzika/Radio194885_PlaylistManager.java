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
 * Loads, expands and saves the shared playlist on the IntentService worker thread and
 * reports the results through local broadcasts.  The last status is also persisted in
 * shared preferences so that other components can query it.
 */
public class Radio194885_PlaylistManager extends IntentService {
		
	/**
	 * Constants.
	 */
	private static final String ACTION_BASE = "com.renbelix.narodnamuzika.";
	
	/**
	 * Shared preferences file and key used to persist the status.
	 */
	private static final String PREFS_NAME = ACTION_BASE + "Radio194885.PlaylistManager";
	/**
	 * setStatus stores the enum name under this key and readStatus turns it back with valueOf, so
	 * renaming a PlaylistStatus constant makes an already stored value throw when it is read.
	 */
	private static final String PERSISTED_STATUS_KEY = "STATUS";
	
	/**
	 * The prefix is the preferences name plus a dot, e.g.
	 * "com.renbelix.narodnamuzika.Radio194885.PlaylistManager.".
	 */
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
	private static final String TAG = "Radio194885_PlaylistManager";

	/**
	 * Actions we can receive and extras definitions.
	 */
	private static final String ACTION_LOAD = ACTION_BASE + "Radio194885.PlaylistManager.action.LOAD";	
	private static final String ACTION_EXPAND = ACTION_BASE + "Radio194885.PlaylistManager.action.EXPAND";	
	private static final String ACTION_SAVE = ACTION_BASE + "Radio194885.PlaylistManager.action.SAVE";	
	private static final String ACTION_CANCEL = ACTION_BASE + "Radio194885.PlaylistManager.action.CANCEL";	
	
	private static final String EXTRA_BASE = ACTION_BASE + "PlaylistManager.extra.";
	private static final String FILENAME_EXTRA = EXTRA_BASE + "FILENAME";
	private static final String FILES_RES_ID_EXTRA = EXTRA_BASE + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_BASE + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPAND_EXTRA = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String MAX_AGE_EXTRA = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_BASE + "PLAYLIST_ID";
	private static final String STATUS_EXTRA = EXTRA_BASE + "STATUS";
	
	/**
	 * ACTION_LOAD Intent construction helpers.
	 * 
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component intent, so only this service receives it.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio194885_PlaylistManager.class);
		loadIntent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 disables the stale playlist check.  If this extra is
		// not set then a default max age of 24 hours is used.
		loadIntent.putExtra(MAX_AGE_EXTRA, 0L);
		return loadIntent;
	}
	
	/**
	 * Loads the playlist stored in the given file.  Returns null if the load failed,
	 * was cancelled or the file is older than maxAge.
	 *
	 * @param filename
	 * @param maxAge -- maximum age in milliseconds, 0 or less to accept any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist newPlaylist = null;
		try {
			if (loader != null) {
				// The time is taken before the load starts, so a slow load does not add to the
				// playlist's measured age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to build if the load was cancelled or failed.
					return newPlaylist;
				}
				// Example: a timestamp 90,000,000 ms in the past with the 86,400,000 ms default is
				// stale. A negative age, meaning a timestamp in the future, also counts as stale
				// while maxAge > 0.
				long playlistAge = currentTime - loader.timestamp;
				if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return newPlaylist;
				}
				newPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(newPlaylist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so this catch must stay before the
			// IOException one.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}
	
	/**
	 * Reads the playlist manager's status from persistent storage.
	 * 
	 * @param context -- the application context object.
	 *
	 * @return the persisted status, or {@link PlaylistStatus#UNKNOWN} if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences classPreference = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (classPreference != null && classPreference.contains(PERSISTED_STATUS_KEY)) {
			String statusAsString = classPreference.getString(PERSISTED_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusAsString);
		}
		return status;
	}

	/**
	 * Last loaded or expanded playlist, shared with the rest of the app.
	 */
	private static Playlist sharedPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Loader used for the current load or save operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * The status of this manager used for load/save/expand operations.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Sets the status and persists it to shared preferences.
	 *
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences classPreference = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (classPreference != null) {
			SharedPreferences.Editor classEditor = classPreference.edit();
			if (classEditor != null) {
				classEditor.putString(PERSISTED_STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status once setStatus returns.
				classEditor.commit();
			}
		}
	}
	
	/**
	 * Set to true once a cancel action has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Broadcast sender.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name is rejected before any loader is created. The error broadcast then
		// carries ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader lets a CANCEL in onStartCommand reach the save. onDestroy, however,
		// leaves a SAVING loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Let interested receivers know that we have finished saving our playlist.
			Intent doneIntent = new Intent();
			doneIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			doneIntent.putExtra(FILENAME_EXTRA, filename);
			broadcastManager.sendBroadcast(doneIntent);
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_BASE + "Radio194885.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_BASE + "Radio194885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_BASE + "Radio194885.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_BASE + "Radio194885.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ERROR_BROADCAST_ACTION = ACTION_BASE + "Radio194885.PlaylistManager.broadcast.ERROR";
		
	/**
	 * Constructs the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager. It is set here because IntentService runs
		// onCreate before any intent reaches onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	/**
	 * The system instantiates the service through this no-argument constructor.
	 */
	public Radio194885_PlaylistManager() {
		// Use class name as the worker thread name.
		super(TAG);
	}

	/**
	 * Cancels a running load or expand operation.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy. Only reads and writes outside SAVING are
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {				
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 * 
	 * @param intent -- the intent to process.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// A missing extra means 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
			// createLoadIntent always passes 0, which disables the check.
			long timeAge = intent.getLongExtra(MAX_AGE_EXTRA, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist localPlaylist = loadPlaylist(filename, timeAge);
				
			boolean success = localPlaylist != null;
			
			// Cancellation is checked after loading. A cancel that arrives mid-load reports
			// CANCELLED_LOADING even if a playlist was built, and the shared playlist is left
			// unchanged.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
				
			if (success) {
				// Tell receivers that the playlist has been loaded.
				if (localPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					sharedPlaylist = localPlaylist;
					loadedIntent.putExtra(FILENAME_EXTRA, filename);
					loadedIntent.putExtra(PLAYLIST_ID_EXTRA, sharedPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				Intent errorIntent = new Intent();
				errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
				// LOADING when the loader failed without throwing.
				errorIntent.putExtra(STATUS_EXTRA, status.name());
				errorIntent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(errorIntent);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Taken once into a local, so the id and playback state all come from the same
			// playlist.
			Playlist pl = sharedPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String initialPlaylistId = pl.id;
			
			// The caller must supply all four array ids, because 0 names no resource.
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// With a null filename this is still true when the flag is set. savePlaylist then
			// rejects the null and broadcasts ERROR_SAVING.
			boolean savePlaylistOnExpandFinished = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false);
			
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if (pl != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(pl.id, pl.name);
					if (expander != null) {
						try {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							// Description, author, shuffle and repeat are copied so the expanded playlist
							// keeps the current metadata and play modes.
							currentExpander.description = pl.description;
							currentExpander.author = pl.author;
							currentExpander.shuffleMode = pl.shuffleMode;
							currentExpander.repeatMode = pl.repeatMode;
							expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
						} catch (Resources.NotFoundException e) {
							// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
						}
					}
				}
			}
				
			// Checked before the result, so a cancel during expansion wins even if expansion
			// produced a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, initialPlaylistId);
				return;
			}
				
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The original shared playlist is handed to the AudioService.
				AudioService.onPlaylistExpanded(pl);
				// Tell receivers that the playlist has been expanded.
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sharedPlaylist = expandedPlaylist;
					expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
					
				if (savePlaylistOnExpandFinished) {
					// The save runs on the same worker thread after the EXPANDED broadcast. Its
					// outcome arrives as a separate SAVED or error broadcast.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, initialPlaylistId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the shared playlist is at this moment, possibly an expanded one.
			savePlaylist(sharedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	/**
	 * Handles {@link #ACTION_CANCEL} immediately, before the intent reaches the worker
	 * thread: sets the cancel flag, cancels the running loader and expander and stops
	 * the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Runs on the main thread while onHandleIntent may be busy, so the flags it
				// touches are volatile. The flag is never cleared on this instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
					
				boolean ex = expander != null;
				if (ex) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Consult status to find out about error that broadcast is reporting.
	 */
	private static final String ERROR_STATUS_EXTRA = EXTRA_BASE + "STATUS";
	
	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param filename -- the file name, may be null.
	 * @param playlistId -- the playlist id, may be null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(ERROR_STATUS_EXTRA, status.name());
		if (filename != null) {
			errorIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Obtains the shared playlist instance.
	 * 
	 * @return -- the shared playlist object or &lt;tt&gt;null&lt;/tt&gt; if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}
	
	/**
	 * Volatile because the worker sets it while onStartCommand and onDestroy read it on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * @return &lt;code&gt;true&lt;/code&gt; if the last persisted status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Radio194885_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return &lt;code&gt;true&lt;/code&gt; if the last persisted status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio194885_PlaylistManager.readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context application context.
	 * @return &lt;code&gt;true&lt;/code&gt; if the last persisted status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio194885_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
