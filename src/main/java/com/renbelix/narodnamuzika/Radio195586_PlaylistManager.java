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
 * Manages playlists: loads them from a file, expand tracks information (files,
 * titles, descritions, etc.) or saves the current playlist to file. Several
 * Messages to Broadcast Receivers are posted when a playlist is loaded, expanded
 * or saved, and when an error occurs during these operations.
 */
public class Radio195586_PlaylistManager extends IntentService {

	/** True if playlist has been cancelled */
	private volatile  boolean cancelled;
	/** Updated when the playlist is being loaded, expanded or saved */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Broadcaster object */
    private LocalBroadcastManager localBroadcastManager;
    /** Current playlist file */
    private volatile Playlist.PlaylistLoader playlistFile;
    /** Current playlist expander */
    private volatile Playlist.PlaylistExpander expander;

	// Intent Actions
	/**
	 * Intent action for sending a Broadcast when a playlist has been loaded.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Intent action for sending a Broadcast when a playlist has not been loaded,
	 * typically because of an error (and obviously before expansion).
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Intent action for sending a Broadcast when a playlist has finished being
	 * expanded.
	 */
	static final String ACTION_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Intent action for sending a Broadcast when a playlist has been saved.
	 */
	static final String ACTION_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Intent action for sending a Broadcast when an error occurs during
	 * a playlist loading, expansion or saving.
	 */
	static final String ACTION_PLAYLIST_ERROR = "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Action for loading the playlist file.
	 */
	static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.action.LOAD";
	/**
	 * Action for cancelling the loading or expanding task.
	 */
	static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.action.CANCEL";
	/**
	 * Action for expanding tracks information (files, titles,
	 * descriptions, etc.).
	 */
	static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.action.EXPAND";
	
	/**
	 * Action for saving the playlist to file.
	 */
	static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.action.SAVE";
	
	// Intent categories
	/** Category for sending broadcasts */
	static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

	// Intent extras

	/**
	 * Extra for the playlist file name.
	 */
	static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra for the playlist status.
	 */
	static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

	/**
	 * Extra for a playlist ID.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Extra for max age of a playlist file, in milliseconds */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra for storing the resource IDs of the arrays with track info */
    static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra for saving playlist file name after expanding */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** Max age in milliseconds of a stored playlist file */
	static final long StoredPlaylistMaxAgeMillisecs = 24L * 60 * 60 * 1000; // 1 day
	
    /** Current playlist */
    private static Playlist currentPlaylist;

	/**
	 * Constructor.
	 */
	public Radio195586_PlaylistManager() {
		// The name is given to the worker thread; intents are handled one at a time on it, in
		// arrival order.
		super("Radio195586_PlaylistManager");
	}
	
	/**
	 * Creates an Intent for loading a playlist file.
	 * 
	 * @param context
	 *            the context
	 * @param fileName
	 *            the local file to load
	 * @return an Intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195586_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent without this
		// extra would get the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Loads a local playlist file and updates the status accordingly.
	 * 
	 * @param fileName
	 *            the local playlist file to load
	 * @param maxAgeMillisecs
	 *            if greater than 0, checks that the playlist file wasn't
	 *            created before maxAgeMillisecs milliseconds.
	 * @return Playlist object containing the loaded data, or null if not
	 *         successfully loaded or if it was cancelled. Retrieve the status to
	 *         know the nature of the problem.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		 if ((playlistFile = new Playlist.PlaylistLoader()) == null)
			 return null;
		 Playlist playlist = null;
		 try {
			 // The time is taken before loading, so the time spent reading the file does not count
			 // toward the file's age.
			 final long now = System.currentTimeMillis();
			 // Load the playlist file, return if cancelled or failed.
			 playlistFile.load(this, fileName);
			 if (playlistFile.isCancelled() || playlistFile.hasFailed())
				 return null;
			 // Check that a local file hasn't been
			 // created long before maxAgeMillisecs milliseconds
			 long age = now - playlistFile.timestamp;
			 // Example: with a max age of 86,400,000 ms, a file written 90,000,000 ms ago is
			 // STALE. A negative age, meaning a timestamp later than now, is also STALE.
			 if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				 setStatus(PlaylistStatus.STALE);
				 return null;
			 }
			 // FRESH is set only after the playlist is built. Every null return above leaves the
			 // failure reason in the status.
			 playlist = playlistFile.getPlaylist(this);
			 setStatus(PlaylistStatus.FRESH);
			 AudioService.onPlaylistLoaded(playlist);
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// This is null on NOT_FOUND or ERROR_LOADING, and the status tells which one happened.
		return playlist;
	}
	/**
	 * Returns the playlist manager status stored in preferences.
	 * @param context the app Context
	 * @return the playlist manager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The status is read from preferences, not from the field, so any component holding a
		// Context sees the value last stored by setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195586.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			// The stored value must be a PlaylistStatus name, as written by setStatus. With no
			// entry, the result is UNKNOWN.
			if (prefs.contains("STATUS"))
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	/**
	 * Returns the playlist manager prefix.
	 * @return the prefix string (including trailing period)
	 */
	public static String getPrefix() {return "com.renbelix.narodnamuzika.Radio195586.PlaylistManager.";}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to a file and broadcasts the result.
	 * @param playlist the playlist to save
	 * @param fileName the file to save to
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist or an empty or null file name fails before anything is written. A
		// null name is left out of the error broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// While SAVING, onDestroy leaves playlistFile alone, and isBusySaving reports true.
		setStatus(PlaylistStatus.SAVING);
		if ((playlistFile = new Playlist.PlaylistLoader(playlist)) == null)
 		    return;
		try {
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	/**
	 * Updates the current playlist manager status and stores it in preferences.
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// This uses the same preferences file and key that getStatus reads.
		SharedPreferences prefs = this.getSharedPreferences("com.renbelix.narodnamuzika.Radio195586.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so receivers that call getStatus after the
				// following broadcast already read the new status.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts a PLAYLIST_ERROR with the current status to all registered
	 * receivers.
	 * @param fileName file to load or save
	 * @param playlistId Extra for the playlist ID
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		// The extra carries the current status, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Returns the current playlist.
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether the loader is expanding the playlist.
	 * @return true if the loader is expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reads the stored status, so it can be called with any Context while the service
		// runs elsewhere.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Returns whether the loader is busy, i.e. loading or expanding the playlist.
	 * 
	 * @return true if the loader status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as busy for both loading and saving.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;

	}
	/**
	 * Returns whether the reader is busy, i.e. saving the playlist or expanding it.
	 * 
	 * @return true if the loader status is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this instance, and onCreate runs before any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// Cancel a loading
        if (status != PlaylistStatus.SAVING
        		&& playlistFile != null
        		&& (playlistFile.isPending()
        				|| playlistFile.isRunning())) {
			// Only the state flag is set, and the loader checks it and stops. This is skipped
			// while SAVING, because playlistFile then holds the playlist being written.
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel a playlist expansion
        if (expander != null
        		&& (expander.isPending()
        				|| expander.isRunning())) {
        	expander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the file name is checked, so a missing name still ends as
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, files older than one day are rejected. createLoadIntent always
			// passes 0, which turns the check off.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, StoredPlaylistMaxAgeMillisecs);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// Load the playlist file, return if cancelled, or an error occurred.
			final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// Cancellation is checked before the null result, so a cancelled load is reported as
			// an error rather than as NOT_LOADED.
			if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(CATEGORY_DEFAULT);
				// The status extra tells receivers why the load failed: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(broadcast);
			} else if (playlist != null) {
				// If a playlist has been loaded ok, broadcast PLAYLIST_LOADED
				// and remember it as the current playlist
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_LOADED);
				broadcast.addCategory(CATEGORY_DEFAULT);
				// The current playlist is replaced only when a load succeeds. A failed or
				// cancelled load keeps the previous one.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand the current playlist with the resources given by the intent extras
			final Playlist playlist = currentPlaylist;
			// The id is taken here so that the error broadcasts below can name the playlist.
			String playlistId = playlist == null ? null : playlist.id;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// All four resource IDs must be given. 0 is not a valid resource ID, and
			// getStringArray throws Resources.NotFoundException for it.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns off saving even when it is requested. A null name does not,
			// and savePlaylist then ends with ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist;
			// The flag is set by onStartCommand on another thread, so a cancel that arrives before
			// this intent runs skips the expansion.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			} else {
				if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name); 
						if (expander != null) {
							try {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descrs = res.getStringArray(descrsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist inherits description, author, category and creator
								// from the loaded playlist.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.creator = playlist.creator;
								expandedPlaylist = expander.expand(files, titles, descrs, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								// missing track data ends as ERROR_EXPANDING
								expandedPlaylist = null;
							}
							
						} else
							expandedPlaylist = null;
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			}
			// An expander cancellation wins over any result it returned, and the current playlist
			// is left unchanged.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(CATEGORY_DEFAULT);
						// The current playlist is swapped before the broadcast, so receivers
						// calling getCurrentPlaylist get the expanded one.
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					// Saving comes after the EXPANDED broadcast, so the final status is SAVED or
					// ERROR_SAVING, not EXPANDED.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is stored before validation. savePlaylist replaces it with ERROR_SAVING when
			// the playlist or name is missing.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here: cancellation is handled from onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, while onHandleIntent is busy on the worker thread.
		// Handling CANCEL here lets it reach a load or expansion already in progress instead of
		// waiting in the queue.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				// just set state, the loader checks it
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The superclass queues every intent for onHandleIntent, including CANCEL, which does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}


}
