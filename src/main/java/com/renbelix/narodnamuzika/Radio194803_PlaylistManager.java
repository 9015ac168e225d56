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
 * Service for managing playlists.
 */
public class Radio194803_PlaylistManager extends IntentService {
	/**
	 * Held statically so it outlives each service instance, which IntentService stops once its
	 * queue drains. Only a successful load or expand, or setCurrentPlaylist, replaces it.
	 */
	private static Playlist currentPlaylist = null;
	
    /** Status of the PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Prefix for Intent actions and broadcasts. */
    private static final String ACTION_NAMESPACE = "com.renbelix.narodnamuzika.Radio194803.PlaylistManager.";
    /**
     * Exposes the prefix shared by every action and broadcast name, so receivers can match them.
     */
    public static String getPrefix() {
    	return ACTION_NAMESPACE;
    }

    /** Prefix for Intent extras. */
    private static final String EXTRA_NAMESPACE = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

    /** Name of the SharedPreferences file holding the status. */
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio194803.PlaylistManager";

    /** SharedPreferences key of the status. */
    private static final String KEY_STATUS = "STATUS";

    /** Default max age of the cached copy of the playlist to load (one day). */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /** This service may be started with a request to load a Playlist from a file. */
    private static final String ACTION_LOAD = ACTION_NAMESPACE + "action.LOAD";
    
    /** This service may be started with a request to expand a Playlist which has been loaded. */
    private static final String ACTION_EXPAND = ACTION_NAMESPACE + "action.EXPAND";
    
    /** This service may be started with a request to save a Playlist which has been loaded and possibly expanded. */
    private static final String ACTION_SAVE = ACTION_NAMESPACE + "action.SAVE";

    /** This service may be started with a request to cancel loading or expanding a Playlist. */
    private static final String ACTION_CANCEL = ACTION_NAMESPACE + "action.CANCEL";

    /** The PlaylistManager may send a broadcast that the Playlist has been saved.  Returns the filename. */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_NAMESPACE + "broadcast.PLAYLIST_SAVED";

    /** The PlaylistManager may send a broadcast that the Playlist has been loaded.  Returns the filename and the playlistId. */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_NAMESPACE + "broadcast.PLAYLIST_LOADED";
    
    /** The PlaylistManager may send a broadcast that the Playlist has not been loaded.  Returns the status of the PlaylistManager and the filename. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_NAMESPACE + "broadcast.PLAYLIST_NOT_LOADED";

    /** The PlaylistManager may send a broadcast that the Playlist has been expanded.  Returns the playlistId. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_NAMESPACE + "broadcast.PLAYLIST_EXPANDED";
    
    /** The PlaylistManager may send a broadcast that it has encountered an error.  Returns the PlaylistStatus, filename and playlistId. */
    private static final String BROADCAST_ERROR = ACTION_NAMESPACE + "broadcast.ERROR";

    /** Returns the playlistId. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_NAMESPACE + "PLAYLIST_ID";

    /** Broadcast with the status of the PlaylistManager. */
    private static final String EXTRA_STATUS = EXTRA_NAMESPACE + "STATUS";

    /** ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE may start the Service with the filename. */
    private static final String EXTRA_FILENAME = EXTRA_NAMESPACE + "FILENAME";
    
    /** ACTION_LOAD may start the Service with the max age in milliseconds of the cached copy of the playlist to load. (default 1 day, 0 ignores age) */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NAMESPACE + "MAX_AGE_MILLISECS";

    /** ACTION_EXPAND may start the Service with the resource id of the String array of the list of files. */
    private static final String EXTRA_FILES_RES_ID = EXTRA_NAMESPACE + "FILES_RES_ID";

    /** ACTION_EXPAND may start the Service with the resource id of the String array of the list of titles. */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_NAMESPACE + "TITLES_RES_ID";

    /** ACTION_EXPAND may start the Service with the resource id of the String array of the list of descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NAMESPACE + "DESCRIPTIONS_RES_ID";

    /** ACTION_EXPAND may start the Service with the resource id of the String array of the list of track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NAMESPACE + "TRACK_TYPES_RES_ID";

    /** ACTION_EXPAND may start the Service with a request to save the playlist after it is expanded. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NAMESPACE + "SAVE_AFTER_EXPANDING";
    
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Once set it stays
     * set for this instance, so later LOAD and EXPAND requests to the same instance report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save, and kept in a field so onStartCommand and onDestroy can
     * mark the running one cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Keeps the status in memory and persists it with a synchronous commit. The static readStatus
     * readers have no instance, so they see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
    
    /** Broadcast an error intent for filename or playlistId, according to the extra set for status. */
    private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
    	
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the current status, so callers must set the error status before calling this.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. STALE, FRESH,
     * NOT_FOUND or ERROR_LOADING is stored, except on cancel or failure, where the status is left
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
    	
    	playlistStore = new Playlist.PlaylistLoader();
    	if (playlistStore != null) {
    		try {
		    	// Taken before loading, so time spent reading the file does not count toward the
		    	// age.
		    	long now = System.currentTimeMillis();
		    	playlistStore.load(this, filename);
		    	if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
		    		return result;
		    	}
        		long age = now - playlistStore.timestamp;
        		// A maxAgeMillis of 0 or less skips the check. A timestamp in the future counts as
        		// stale. With the default 86400000, a copy saved 25 hours ago has age 90000000 and
        		// is STALE.
        		if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
	    			setStatus(PlaylistStatus.STALE);
        			return null;
        		}
		    	result = playlistStore.getPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
            	AudioService.onPlaylistLoaded(result);
	    	} catch (FileNotFoundException fex) {
    			setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException ioe) {
				ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	
    	return result;
    }
    
	/**
	 * Saves playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistStore = new Playlist.PlaylistLoader(playlist);
    		if (playlistStore != null) {
    			try {
    				playlistStore.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			final Intent broadcastIntent = new Intent();
	    	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    	        broadcastManager.sendBroadcast(broadcastIntent);
    				// Skips the error status and broadcast below.
    				return;
    			} catch (IOException ioe) {
    				ioe.printStackTrace();
    			}
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	/**
	 * Creates an Intent to perform ACTION_LOAD with the filename of the playlist, ignoring the age of the cached copy.
	 * @param context the Context used to create this Intent.
	 * @param filename the name of the file to load.
	 */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Radio194803_PlaylistManager.class);
    	result.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so any cached copy is accepted.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return result;
    }
    
	/**
	 * Get the Status of the Playlist being saved, loaded, or expanded.
     * @param context a Context used to read the stored status.
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;

    	final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(KEY_STATUS))) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	
    	return result;
    }

    /**
	 * Is the Playlist being expanded or not?
     * @param context a Context used to read the stored status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

    /**
	 * Is the Playlist being loaded or expanded or not?
     * @param context a Context used to read the stored status.
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);

    	return ((status == PlaylistStatus.LOADING)
    		|| (status == PlaylistStatus.EXPANDING));
    }

    /**
	 * Is the Playlist being saved or expanded or not?
     * @param context a Context used to read the stored status.
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);

    	return ((status == PlaylistStatus.SAVING)
    		|| (status == PlaylistStatus.EXPANDING));
    }

    /**
	 * Get the current Playlist being saved, loaded, or expanded.
	 * @return the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * Replaces the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Creates a PlaylistManager.
     * Call the super IntentService constructor with the name for the worker thread.
     */
    public Radio194803_PlaylistManager() {
        super("Radio194803_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; only a load that is still running or pending is
    	// marked cancelled.
    	if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }

    /**
     * The IntentService calls this method from the worker thread with the intent that started the service.
     * When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// IntentService may pass null here when the service is restarted.
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	// Set before the filename check, so the status reads LOADING until this request
	        	// ends.
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	        	if ((filename == null) || ("".equals(filename))) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	        	} else {
	        		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	        		// Checked after loading returns, so a cancelled request reports
	        		// CANCELLED_LOADING rather than NOT_LOADED, even if a playlist was read.
	        		if ((cancelled)
	        				|| ((playlistStore != null) && (playlistStore.isCancelled()))
	        				|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        			return;
	        		}
	        		// The status sent here is whatever loadPlaylist stored, such as STALE or
	        		// NOT_FOUND.
	        		if (playlist == null) {
	        			final Intent broadcastIntent = new Intent();
	        	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        	        broadcastManager.sendBroadcast(broadcastIntent);
	        	        return;
	        		}
	        		if (playlist != null) {
            			final Intent broadcastIntent = new Intent();
    	    	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    	    	// Set before the broadcast, so receivers calling getCurrentPlaylist get
    	    	    	// the new playlist.
    	    	    	currentPlaylist = playlist;
            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	    	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    	        broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist result = null;
	        	final Playlist playlist = currentPlaylist;
	        	if (playlist != null) {
	            	final String playlistId = playlist.id;
			    	// A missing id defaults to 0, which getStringArray rejects with
			    	// Resources.NotFoundException; the catch below turns that into ERROR_EXPANDING.
			    	final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String newPlaylistName = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null name passes this check; savePlaylist then reports ERROR_SAVING.
			    	final boolean saveAfterExpanding = (!"".equals(newPlaylistName))
			    		&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			    	// A request cancelled before it starts ends here.
			    	if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlist.id);
	        			return;
			    	} else {
				    	if (playlist != null) {
				        	final Resources resources = getResources();
				        	if (resources != null) {
								// Kept in a field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				        		if (playlistExpander != null) {
							    	try {
							    		final String[] files = resources.getStringArray(filesId);
							    		final String[] titles = resources.getStringArray(titlesId);
							    		final String[] descriptions = resources.getStringArray(descriptionsId);
							    		final String[] trackTypes = resources.getStringArray(trackTypesId);
					        			// Carries the loaded playlist's metadata over to the expanded
					        			// one.
					        			playlistExpander.description = playlist.description;
					        			playlistExpander.author = playlist.author;
					        			playlistExpander.category = playlist.category;
							    		playlistExpander.creator = playlist.creator;
							    		result = (playlistExpander.expand(files, titles, descriptions, trackTypes)).build();
							    	} catch (Resources.NotFoundException e) {
							    		// missing track data leaves result null: ERROR_EXPANDING
							    	}
				        		}
				        	}
	        			}
			    	}
			    	if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
			    	} else if (result != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			AudioService.onPlaylistExpanded(playlist);
	        			if (result != null) {
	            			final Intent broadcastIntent = new Intent();
	    	    	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	    	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	    	    	// Set before the broadcast, so receivers calling getCurrentPlaylist
	    	    	    	// get the expanded playlist.
	    	    	    	currentPlaylist = result;
	    	    	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	    	    	        broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        			// Saving starts only after the EXPANDED broadcast, so the status moves
	        			// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
	        			if (saveAfterExpanding) {
	        				savePlaylist(result, newPlaylistName);
	        			}
			    	} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistId);
			    	}
	        	} else {
	    			// EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever currentPlaylist holds; null gives ERROR_SAVING.
	        	final Playlist playlist = currentPlaylist;
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancelling is handled in onStartCommand.
	        }
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread. IntentService runs queued intents one at a time, so a CANCEL
        // handled in onHandleIntent would only arrive after the running job ends.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
        	cancelled = true;
        	if (playlistStore != null) {
        		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}
        	// super still queues this intent, and it reaches the empty CANCEL branch in
        	// onHandleIntent.
        	stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    
}
