/*
 * Runs playlist work on a background worker: it loads a saved playlist from a file, expands the
 * in-memory playlist with track data taken from string-array resources, and saves it. Intents are
 * handled one at a time. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so other components can query progress through the static readStatus
 * helpers without holding the service. The current playlist lives in a static field that LOAD and
 * EXPAND replace and that SAVE and EXPAND read. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. CANCEL is acted on in onStartCommand, because a queued
 * intent would wait behind the running work.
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

public class Radio195550_PlaylistManager extends IntentService {
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195550.PlaylistManager.";
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The action prefix without its trailing dot, used as the name of the preferences file that
	 * holds the persisted status.
	 */
	private static final String PREFERENCE_FILE = PLAYLIST_MANAGER_ACTION_PREFIX.substring(0, PLAYLIST_MANAGER_ACTION_PREFIX.length() - 1);
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance within the process; LOAD and EXPAND replace
	 * it, and SAVE and EXPAND read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	
	public Radio195550_PlaylistManager() {
		super("Radio195550_PlaylistManager");
	}


	/**
	 * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio195550_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	
    /**
     * Returns null unless the load finished uncancelled, without failure and within the age limit.
     * Only that path sets FRESH and notifies AudioService; otherwise the status is STALE,
     * NOT_FOUND or ERROR_LOADING, or it stays as set before the call.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before loading, so age is measured from the start of the call.
        		// Example: a timestamp 3,600,000 ms before now with the one-day limit of
        		// 86,400,000 is accepted, while a timestamp after now gives a negative age and is
        		// rejected.
        		long now = System.currentTimeMillis();
				loader.load(this, filename);
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		long age = now - loader.timestamp;
	        		// a non-positive maximum age accepts a saved playlist of any age
	        		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
	        			playlist = loader.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			AudioService.onPlaylistLoaded(playlist);
	        		} else setStatus(PlaylistStatus.STALE);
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
     * Returns UNKNOWN when the key is absent. A stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    public static String getPrefix() {
    	return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. An IOException falls through to that same path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
	        	broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
	        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        	broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
	
	
	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so a
	 * readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The status sent is whatever the field holds now, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * These checks read the persisted status, not the field. They work with any context, and they
	 * see the last value written even after the service has stopped.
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
    	// The broadcast manager must exist before any intent is handled, because every result path
    	// sends through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
    	    	// LOADING is recorded first so isLoadingOrExpanding reports true for the whole
    	    	// load.
    	    	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // When the extra is absent the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000
                // ms.
                long maxAgeMillis = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
        	    	setStatus(PlaylistStatus.ERROR_LOADING);
        	    	broadcastError(filename, null);
                } else {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		// Cancellation is checked before the null result, so a cancelled load reports
            		// CANCELLED_LOADING as an error rather than NOT_LOADED. The expander field can
            		// still hold one from an earlier EXPAND in this instance, so its cancelled
            		// flag counts here too.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            	    	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	    	broadcastError(filename, null);
            		} else if (playlist == null) {
	        	    	Intent broadcast = new Intent();
	        	    	broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
	        	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			// The status lets receivers tell why nothing loaded, for example STALE,
	        			// NOT_FOUND or ERROR_LOADING.
	        			broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(broadcast);
	        			return;
	        		} else if (playlist != null) {
	        	    	Intent broadcast = new Intent();
	        	    	broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
	        	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        	    	// The static playlist is replaced before the broadcast goes out, so a
	        	    	// receiver calling getCurrentPlaylist gets the new one.
	        	    	loadedPlaylist = playlist;
                		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                		broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                		broadcastManager.sendBroadcast(broadcast);
	        		}
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
    	    	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the static playlist, so a LOAD or setCurrentPlaylist must
            	// have happened first.
            	Playlist playlist = loadedPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
            	Playlist expandedPlaylist = null;
            	// A missing resource id defaults to 0. getStringArray(0) then throws
            	// Resources.NotFoundException, which ends in ERROR_EXPANDING.
            	int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            	// A null filename is not equal to "", so it passes this check; savePlaylist then
            	// rejects it with ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
            	if (cancelled) {
        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	    	broadcastError(null, playlist.id);
        	    	return;
            	} else if (playlist != null) {
            		Resources resources = getResources();
            		if (resources != null) {
            			// The expander takes the id and name here, and the remaining metadata is
            			// copied from the source playlist before the four parallel arrays are
            			// expanded.
            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            			if (expander != null) {
    	            		try {
    	            			String[] files = resources.getStringArray(filesResId);
    	            			String[] titles = resources.getStringArray(titlesResId);
    	            			String[] descriptions = resources.getStringArray(descriptionsResId);
    	            			String[] trackTypes = resources.getStringArray(trackTypesResId);
    	                		expander.description = playlist.description;
    	                		expander.category = playlist.category;
    	                		expander.author = playlist.author;
    	                		expander.creator = playlist.creator;
    		            		expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
    	            		} catch (Resources.NotFoundException e) {
    	            			// missing track data ends as ERROR_EXPANDING
    	            			expandedPlaylist = null;
    	            		}
	            		}
	            	}
            	}
            	// A cancelled expander wins over any result it produced.
            	if (expander != null && expander.isCancelled()) {
        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	    	broadcastError(null, playlistId);
            	} else if (expandedPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(playlist);
		        	if (expandedPlaylist != null) {
		        		Intent broadcast = new Intent();
			        	broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
			        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			        	// The static playlist becomes the expanded one before the broadcast, so
			        	// receivers read the new one.
			        	loadedPlaylist = expandedPlaylist;
            			broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            			broadcastManager.sendBroadcast(broadcast);
		        	}
            		// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first
            		// and then SAVED or an error.
            		if (saveAfterExpanding) {
            			savePlaylist(expandedPlaylist, filename);
            		}
            	} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
            	}
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
    	    	// savePlaylist sets SAVING again and handles a null playlist or filename.
    	    	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            	savePlaylist(loadedPlaylist, filename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	    	final String action = intent.getAction();
        	if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expander != null) expander.cancel();
		        stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
	}
}
