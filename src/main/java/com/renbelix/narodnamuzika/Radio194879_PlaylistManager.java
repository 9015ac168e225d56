/*
 * Loads, expands and saves playlists on the IntentService worker thread, with onHandleIntent
 * choosing the path from the intent action. Each step records its progress as a PlaylistStatus in
 * a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isXxx helpers. The static currentPlaylist is shared state: a successful load
 * or expansion replaces it, and expand and save read it, so a load or setCurrentPlaylist call must
 * come before them. Results go out as local broadcasts (loaded, not loaded, expanded, saved,
 * error) carrying the filename, the playlist id or the status name. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander and stops the
 * service.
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

/**
 * An {@link IntentService} subclass for loading/expanding/saving playlists in a background thread.
 */
public class Radio194879_PlaylistManager extends IntentService {
	
	private static final String ACTION_PLAYLIST_MANAGER = "com.renbelix.narodnamuzika.Radio194879.PlaylistManager.action.";
	
    /** action type extras to this intent service */
    private static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER+"LOAD";
    private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER+"SAVE";
    private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER+"EXPAND";
    private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER+"CANCEL";
    // playlist filename extra to this service
    private static final String PLAYLIST_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    // other extras for this service
    private static final String MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the FILENAME extra is not the empty string; a null filename passes that
     * test and savePlaylist then reports ERROR_SAVING.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // extras for this service when action is ACTION_EXPAND
    private static final String FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only ever written into outgoing broadcasts (loaded, expanded, error); no incoming intent
     * reads it.
     */
    private static final String PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    // broadcast actions
    private static final String BROADCAST_PLAYLIST_MANAGER = "com.renbelix.narodnamuzika.Radio194879.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PLAYLIST_MANAGER+"PLAYLIST_LOADED"; //intent contains PLAYLIST_FILENAME
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PLAYLIST_MANAGER+"PLAYLIST_NOT_LOADED"; //intent contains PLAYLIST_FILENAME
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PLAYLIST_MANAGER+"PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PLAYLIST_MANAGER+"PLAYLIST_EXPANDED";
    /**
     * Always carries EXTRA_STATUS, and adds the filename or playlist id only when they are
     * non-null.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PLAYLIST_MANAGER+"ERROR";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

    /**
     * Preferences file that holds the status under KEY_STATUS, so it outlives this service
     * instance and can be read through any ContextWrapper.
     */
    private static final String SETTINGS_NAME = "com.renbelix.narodnamuzika.Radio194879.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    /**
     * Holds the loader of the latest load or save, so a cancel from the main thread can reach
     * whichever one is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so it outlives each service instance and is what ACTION_EXPAND and ACTION_SAVE
     * operate on.
     */
    private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
    }
    

    
    public Radio194879_PlaylistManager() {
        super("Radio194879_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which turns off the staleness check; an intent without this extra falls
     * back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194879_PlaylistManager.class);
	    intent.putExtra(PLAYLIST_FILENAME, filename);
	    intent.putExtra(MAX_AGE_MILLISECS, 0L);
	    
		return intent;
    }
    
    @Override
    public void onCreate() {
		super.onCreate();
		
	    // Set here, before any onHandleIntent call, because every result broadcast goes through
	    // it.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Returns null when the file is stale, missing or unreadable, with status STALE, NOT_FOUND or
     * ERROR_LOADING; if the loader is cancelled or reports failure, the status set by the caller
     * is left unchanged.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxUserPlaylistAgeMillis) {
        Playlist loadedPlaylist = null;
        
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    	    try {
        		// Taken before load, so the time spent loading does not add to the age.
        		long nowMillis = System.currentTimeMillis();
        		loader.load(this, playlistFilename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
            	    // Example: a timestamp two days old with a max of 86400000 gives an age of
            	    // 172800000, which exceeds the max, so the status is STALE and null is
            	    // returned; a negative age (timestamp in the future) is also stale.
            	    long playlistAgeMillis = nowMillis - loader.timestamp;
            	    // a non-positive maximum age disables the age check
            	    if (maxUserPlaylistAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxUserPlaylistAgeMillis)) {
                    	setStatus(PlaylistStatus.STALE);
            	    } else {
                	    loadedPlaylist = loader.getPlaylist(this);
    
                        setStatus(PlaylistStatus.FRESH);
    
                        // AudioService is told before onHandleIntent assigns currentPlaylist and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
            	    }
                }
        	} catch (FileNotFoundException e) {
        		// Must stay ahead of the IOException catch, since FileNotFoundException is a
        		// subclass and would otherwise be reported as ERROR_LOADING.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
		return loadedPlaylist;
		
	}

    /**
     * Returns last previously set {@linkplain PlaylistStatus} from SharedPreferences
     * @param context application context
     * @return - last previously set {@linkplain PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Stays UNKNOWN when no status was ever stored, so a fresh install reads as not busy.
    	PlaylistStatus stat = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = null;
    	settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		if (settings.contains(KEY_STATUS)) {
    			stat = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return stat;
    }
    
    /**
     * Common leading part of the action and broadcast names, without their "action." or
     * "broadcast." segment.
     */
    public static String getPrefix() {
    	return "com.renbelix.narodnamuzika.Radio194879.PlaylistManager.";
    }
    
    /**
     * Returns if playlist manager is busy expanding playlist
     * @param context instance of application context
     * @return true if playlist manager is busy expanding playlist
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns if playlist manager is busy expanding or loading playlist
     * @param context instance of application context
     * @return true if playlist manager is busy with playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus stat = readStatus(context);
    	return (stat == PlaylistStatus.LOADING || 
    			stat == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns if playlist manager is busy expanding or saving playlist
     * @param context instance of application context
     * @return true if playlist manager is busy with playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus stat = readStatus(context);
    	return (stat == PlaylistStatus.SAVING || 
    			stat == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Saves playlist to the file. 
     * @param playlist - playlist to be saved
     * @param filename - file to save playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input is reported as ERROR_SAVING without touching any file; a null filename
		// simply leaves the extra out of the error broadcast.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		// Wraps the playlist in a loader only to use its save, and this replaces the loader field,
		// so a cancel now reaches the save loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
	        try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PLAYLIST_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
			}
		}
	}
    
    private void setStatus(PlaylistStatus stat) {
		// The field is set first because broadcastError reads it right after setStatus returns.
		status = stat;
    	SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString(KEY_STATUS, stat.name());
		        // commit() writes synchronously, so readStatus callers see the new value once this
		        // returns.
		        edit.commit();
	    	}
		}
    }
    
    @Override
    public void onDestroy() {
    	// While the status is SAVING, the loader is not cancelled, so a running save continues
    	// through service destruction.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
				if (loader.isPending() || loader.isRunning())
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
		super.onDestroy();
    }
    

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // load playlist from specified file
			    // Set before the filename is validated, so pollers see the manager as busy at
			    // once.
			    setStatus(PlaylistStatus.LOADING);
			    String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME);
			    // defaults to one day
			    long maxUserPlaylistAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
			    
		    	if (playlistFilename == null || "".equals(playlistFilename)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(playlistFilename, null);
		    		return;
		    	}
			    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxUserPlaylistAgeMillis);
			    
			    // Any of the three cancel signals, including the cancelled flag set in
			    // onStartCommand, turns the result into CANCELLED_LOADING.
			    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(playlistFilename, null);
			    	return;
			    }
			    if (loadedPlaylist != null) {
					// broadcast playlist loaded intent
			        Intent retIntent = new Intent();
			        retIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Replaced only on a successful load; the not-loaded path keeps the previous
			        // playlist.
			        currentPlaylist = loadedPlaylist; 
			        retIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
			        retIntent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
			        broadcaster.sendBroadcast(retIntent);
			    } else {
			        Intent retIntent = new Intent();		            
			        retIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Receivers learn why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
			        // when the loader reported failure without throwing.
			        retIntent.putExtra(EXTRA_STATUS, status.name());
			        retIntent.putExtra(PLAYLIST_FILENAME, playlistFilename);
			        broadcaster.sendBroadcast(retIntent);
			    }
			} else if (ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			    // Depends on an earlier successful load or setCurrentPlaylist call; null goes
			    // straight to ERROR_EXPANDING.
			    Playlist sourcePlaylist = Radio194879_PlaylistManager.currentPlaylist;
			    
			    if (sourcePlaylist == null) {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
			    	return;
			    }
			    String playlistId = sourcePlaylist.id;

			    Playlist expandedPlaylist = null;
			    
			    // Missing ids default to 0, which is not a valid resource, so getStringArray
			    // throws NotFoundException and the expansion ends as ERROR_EXPANDING.
			    int filesResource = intent.getIntExtra(FILES_RES_ID, 0);
			    int titlesResource = intent.getIntExtra(TITLES_RES_ID, 0);
			    int descriptionsResource = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			    int trackTypesResource = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
			    String filename = intent.getStringExtra(PLAYLIST_FILENAME);
			    boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
			    boolean savePlaylistAfterExpanding = (saveAfterExpand);

			    if (cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, sourcePlaylist.id);
			    	return;
			    } else if (sourcePlaylist != null) {
			    	Resources res = getResources();
			    	if (res != null) {
						// The expander keeps the source playlist's id and name, and lines below
						// copy its remaining metadata.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null) {
						    
						    try {
						    	String[] trackFiles = res.getStringArray(filesResource);
				            	String[] trackTitles = res.getStringArray(titlesResource);
				            	String[] trackDescriptions = res.getStringArray(descriptionsResource);
				            	String[] trackTypes = res.getStringArray(trackTypesResource);
				            
				            	expander.description = sourcePlaylist.description;
				            	expander.author = sourcePlaylist.author;
				            	expander.category = sourcePlaylist.category;
				            	expander.creator = sourcePlaylist.creator;
				            
				            	expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						    } catch (Resources.NotFoundException e) {
						    	// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
						    }
			    		}	
			    	}
			    }
			    // Checked before anything is published, so a cancelled expansion neither replaces
			    // currentPlaylist nor broadcasts EXPANDED.
			    if (expander != null && expander.isCancelled()) { 
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistId);
			    	return;
			    }
			    if (expandedPlaylist != null) {
			    	setStatus(PlaylistStatus.EXPANDED);
			    	// AudioService receives the source playlist, before currentPlaylist switches
			    	// to the expanded one.
			    	AudioService.onPlaylistExpanded(sourcePlaylist);
					// broadcast playlist expanded notify
			    	if (expandedPlaylist != null) {
						Intent retIntent = new Intent();
				        retIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        retIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = expandedPlaylist;
				        retIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
				        broadcaster.sendBroadcast(retIntent);
			    	}
	        		// Runs after the expanded broadcast, so the status moves EXPANDED, then
	        		// SAVING, then SAVED or ERROR_SAVING.
	        		if (savePlaylistAfterExpanding) {
	        			savePlaylist(expandedPlaylist, filename);
	        		}
			    } else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, playlistId);
			    }
			} else if (ACTION_SAVE.equals(action)) {
			    setStatus(PlaylistStatus.SAVING);
			    // Saves whatever playlist is current; a null playlist is reported by savePlaylist
			    // as ERROR_SAVING.
			    Playlist playlist = Radio194879_PlaylistManager.currentPlaylist;
			    
			    String playlistFilename = intent.getStringExtra(PLAYLIST_FILENAME);
		        
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
		    }
	    }
	}
	
    /**
     * Sends the current status field, so each caller calls setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent retIntent = new Intent();
		retIntent.setAction(BROADCAST_ERROR);
		retIntent.addCategory(Intent.CATEGORY_DEFAULT);
		retIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			retIntent.putExtra(PLAYLIST_FILENAME, filename);
		if (playlistId != null)
			retIntent.putExtra(PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(retIntent);	    
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag the loader or expander while onHandleIntent is
		// still busy with them; cancelled stays set for the rest of this service instance.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelled = true;
	    	if (loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	if (expander!=null) expander.cancel();
		    stopSelf();
		}
		// The cancel intent is still passed on to the worker queue, where onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
