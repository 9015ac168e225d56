/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist and rejects it
 * when it is older than a maximum age. EXPAND builds a new playlist from the current one plus four
 * string-array resources. SAVE writes the current playlist to a file. The result is held in the
 * static currentPlaylist, so EXPAND and SAVE need an earlier successful LOAD or setCurrentPlaylist
 * call. Each step stores a PlaylistStatus in private SharedPreferences for the static readStatus
 * helpers and reports its outcome through LocalBroadcastManager broadcasts, while CANCEL is acted
 * on in onStartCommand so it reaches a job that is already running.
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

/*
  A service that runs in a separate thread to manage loading, expanding (i.e. combining XML resources with the
  loaded playlist), and saving playlists.
 */

public class Radio195578_PlaylistManager extends IntentService {
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio195578_PlaylistManager() {
		super("Radio195578_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a maximum age of 0, which turns off the staleness check in
	 * loadPlaylist, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195578_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before onHandleIntent runs, since every result and error path sends through
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Intents are handled one at a time on the worker thread in the order they were started, so a
	 * SAVE queued after a LOAD sees the playlist that LOAD stored.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
    			// Load the playlist whose filename is provided as an extra in the intent.
                setStatus(PlaylistStatus.LOADING);
                
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86,400,000 ms, that is 24 hours; createLoadIntent
				// always passes 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Null or empty names end as ERROR_LOADING before any file is read; for null, the
				// error broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAge);
			
				// Checked after loading because CANCEL can arrive while load runs: either the flag
				// or a loader state set by onStartCommand turns the result into CANCELLED_LOADING,
				// even when a playlist was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status extra tells receivers the reason: NOT_FOUND, ERROR_LOADING, STALE, or
				// still LOADING when the loader reported failure without throwing.
				if (pl == null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
				else if (pl != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so a receiver that calls getCurrentPlaylist or
					// starts EXPAND or SAVE finds the new playlist.
					setCurrentPlaylist(pl);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(localIntent);
				}
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
				// EXPAND works on the playlist left by a previous LOAD; when there is none it goes
				// straight to ERROR_EXPANDING.
				final Playlist playlist = getCurrentPlaylist();
				String id = null;
				
				if (playlist != null) {
					id = playlist.id;
					// Missing resource IDs default to 0, and getStringArray then throws
					// Resources.NotFoundException, which ends as ERROR_EXPANDING below.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so with the flag set savePlaylist
					// still runs and reports ERROR_SAVING; an empty filename skips saving.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist pl = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
		
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel it
							// while expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name); // Builds a Playlist from string array resources.

							if (playlistExpander != null) {
								// Get all of the track information from the passed in resources.

								try {
									String files[] = resources.getStringArray(filesResID);
									String titleRes[] = resources.getStringArray(titlesResID);
									String descriptionRes[] = resources.getStringArray(descriptionsResID);								String trackType[] = resources.getStringArray(trackTypesResID);
									// Metadata that the resource arrays do not hold is copied from
									// the loaded playlist.
									playlistExpander.author = playlist.author;
									playlistExpander.category = playlist.category;
									playlistExpander.description = playlist.description;
									playlistExpander.creator = playlist.creator;
									pl = playlistExpander.expand(files, titleRes, descriptionRes, trackType).build();
								}
								catch (Resources.NotFoundException e) {
									// missing track data ends as ERROR_EXPANDING
									pl = null;
								}
							}
						}
					}
					
					// A cancel during expand may still return a playlist, so the expander's own
					// state decides before the result is used.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}

					if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
					
					if (pl != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later SAVE writes
						// the expanded version.
						setCurrentPlaylist(pl);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(localIntent);
					}
					
					// Runs only after EXPANDED has been set and broadcast; saving then moves the
					// status on to SAVING, and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(pl, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
    			// Saves whatever playlist is current; when there is none, savePlaylist reports
    			// ERROR_SAVING.
    			final Playlist pl = getCurrentPlaylist();
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(pl, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it waits in the worker queue, so
		// a CANCEL takes effect during a running job instead of after it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets cancelled, so it stays set for the rest of this
				// service instance.
				cancelled = true;
	    		if (playlistLoader != null)
	    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if (playlistExpander != null)
	    			playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Cancel loading unless a playlist is being saved, and cancel expanding.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns null for every failure and leaves the reason in status; only a successful, fresh
	 * read sets FRESH, notifies AudioService and returns the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the computed
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// If the loader was cancelled or failed, bail.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return pl;
	
				long age = now - playlistLoader.timestamp;

				// Example: now 10,000 and timestamp 4,000 give an age of 6,000, so with maxAge
				// 5,000 the result is STALE, and with maxAge 0 the check is skipped. A negative
				// age, from a timestamp later than now, also counts as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return pl; // Too old.
				}
				
				pl = playlistLoader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(pl);
				
				return pl;
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return pl;
	}
	
	/**
	 * Sends SAVED with the filename on success and an error broadcast otherwise; the null and
	 * empty checks fail early without touching any file.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Wrapping pl in a loader is how the playlist gets written; it also replaces
		// playlistLoader, which onStartCommand may cancel.
		playlistLoader = new Playlist.PlaylistLoader(pl);

		if (playlistLoader == null)
			return;

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(localIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory status used by broadcasts and stores its name so that readStatus can
	 * see it from any component.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Must match the name in readStatus, or readers always get UNKNOWN.
		final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager";
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			final SharedPreferences.Editor prefsEditor = settings.edit();
		
			if (prefsEditor != null) {
				prefsEditor.putString(PREFERENCE_STATUS, newStatus.name());
				
				// commit writes synchronously on this worker thread, so the stored status is
				// current before the broadcast that follows.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The extras carry the current status name and only the non-null identifiers, so receivers
	 * must allow for a missing filename or playlist ID.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(localIntent);
	}

	
	/**
	 * Action names for intents sent to this service; CANCEL is handled in onStartCommand and the
	 * rest in onHandleIntent.
	 */
	public static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager.action.CANCEL";    
    public static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager.action.SAVE";
    
    /**
     * Local broadcasts this service sends, each with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys shared by incoming intents and outgoing broadcasts; EXTRA_STATUS holds a
     * PlaylistStatus name.
     */
    public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCE_STATUS = "STATUS";
    
	private LocalBroadcastManager broadcastManager;
    /**
     * volatile because the worker thread sets these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives a single service instance and other classes can reach it
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    /**
     * Returns UNKNOWN until a status has been stored; valueOf turns a stored name back into the
     * enum and throws if the name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
		final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195578.PlaylistManager";
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (settings != null) {
			if (settings.contains(PREFERENCE_STATUS)) {
				String status = settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				curStatus = PlaylistStatus.valueOf(status);
			}
		}
		
    	return curStatus;
    }

	/**
	 * Matches the prefix of the action names, the broadcast names and the preferences file name,
	 * but not the EXTRA_ keys.
	 */
	public static String getPrefix() {
    	return "com.renbelix.narodnamuzika.Radio195578.PlaylistManager.";
    }
	
	/**
	 * These checks read the stored status, so they show the last status set by any instance, even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus curStatus = readStatus(context);
		return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
	static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
}
