/*
 * An IntentService that loads, expands and saves a shared playlist on its worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * loading goes through loadPlaylist, saving through savePlaylist, and expansion builds a new
 * playlist from four string-array resources. Each step records a PlaylistStatus with setStatus,
 * which also persists it to shared preferences so readStatus and its helpers can query progress
 * from any Context. The loaded or expanded playlist is kept in the static currentPlaylist, so
 * expand and save requests act on whatever was last loaded or set there. Cancel requests take
 * effect in onStartCommand, before queuing, by marking the active loader or expander cancelled.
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

public class Radio195611_PlaylistManager extends IntentService {
	
	/**
	 * Set by a cancel on the main thread and read by the worker thread, hence volatile; nothing
	 * resets it, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Loader of the current load or save, replaced by each loadPlaylist and savePlaylist call;
	 * onStartCommand and onDestroy read it from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Expander created by each EXPAND request, kept so a cancel or onDestroy can stop it
	 * mid-expansion.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
    
	/**
	 * Holds the last loaded or expanded playlist; being static, it outlives this service instance
	 * and is shared with other components through the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
    public Radio195611_PlaylistManager() {
        super("Radio195611_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Every result broadcast goes through this manager, so only receivers registered in the
    	// same process see them.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A store is left alone while the status is SAVING, so a save in progress is not flagged
    	// cancelled; a pending or running load is.
    	if (status != PlaylistStatus.SAVING && playlistStore != null && 
			(playlistStore.isPending() || playlistStore.isRunning()))
    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();
    	
    	super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			} 
    	}
    	
    	// The cancel intent is still queued; onHandleIntent simply returns for it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
          
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to 86400000 ms, one day, when the extra is absent; createLoadIntent
            	// passes 0, which turns the age check in loadPlaylist off.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			86400000L);
            	
            	Playlist playlist;
            	
            	// An empty or missing name fails before any file access; when it is null, the
            	// error broadcast carries no filename extra.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	
    			playlist = loadPlaylist(filename, maxAgeMillisecs);
    			
    			// Cancellation is checked before the null test, so a cancelled load reports
    			// CANCELLED_LOADING even though loadPlaylist returned null.
    			if (cancelled || 
        			(playlistStore != null && playlistStore.isCancelled()) || 
        			(playlistExpander != null && playlistExpander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        			return;
    			}
    			
            	// EXTRA_STATUS carries the reason set in loadPlaylist, such as STALE or NOT_FOUND;
            	// a loader that only reported failure leaves it at LOADING.
            	if (playlist == null) {
            		Intent unableToLoadBroadcast = new Intent();
                    unableToLoadBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    unableToLoadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    unableToLoadBroadcast.putExtra(EXTRA_STATUS, status.name());
                    unableToLoadBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(unableToLoadBroadcast);
                    
                    return;
            	}
        		
        		if (playlist != null) {
        			Intent playlistLoadedBroadcast = new Intent();
                    playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast is sent, so receivers
                    // calling getCurrentPlaylist see it.
                    Radio195611_PlaylistManager.setCurrentPlaylist(playlist);
                    playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    
                    broadcastManager.sendBroadcast(playlistLoadedBroadcast);
        		}
        		
        		return;
            }
            
            if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion works on currentPlaylist, so a LOAD or setCurrentPlaylist must come
            	// first.
            	final Playlist playlist = Radio195611_PlaylistManager.getCurrentPlaylist();
            	
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	// Kept for error broadcasts, which name the playlist that was to be expanded.
            	String playlistId = playlist.id;
            	
            	// A missing id extra stays 0, which getStringArray rejects with
            	// Resources.NotFoundException, caught below and reported as an expansion error.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// A null filename passes this test, so with the flag set savePlaylist later
            	// reports ERROR_SAVING; an empty one turns saving off.
            	final boolean saveAfterExpanding = !"".equals(filename) && 
            					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		
            	Playlist newPlaylist = null;
            	
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		return;
            	} else if (playlist != null) {
            		final Resources resources = getResources();
            		
            		if (resources != null) {
            			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            			
            			if (playlistExpander != null) {
	        				try {
	        					final String[] filesInRes = resources.getStringArray(filesResId);
	        					final String[] titlesInRes = resources.getStringArray(titlesResId);
	        					final String[] descriptionsInRes = resources.getStringArray(descrResId);
	        					final String[] typesInRes = resources.getStringArray(typesResId);
	        				
	        					// The expander receives only id and name in its constructor, so
	        					// the remaining metadata is copied before expand builds the new
	        					// playlist.
	        					playlistExpander.author = playlist.author;
	        					playlistExpander.category = playlist.category;
	        					playlistExpander.description = playlist.description;
	        					playlistExpander.creator = playlist.creator;
	        				
	        					newPlaylist = playlistExpander.expand(filesInRes, 
	        															titlesInRes, 
	        															descriptionsInRes, 
	        															typesInRes).
	        														build();
	        				} catch (Resources.NotFoundException e) {
	        					// missing track data leaves newPlaylist null, reported as ERROR_EXPANDING
	        				}
            			}
            		}
            	}
        		
        		// An expander cancelled mid-run takes precedence over any partial result.
        		if (playlistExpander != null && playlistExpander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
        		}
        		
            	if (newPlaylist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
        			
        			// AudioService is told with the playlist as it was before expansion, while
        			// currentPlaylist becomes newPlaylist below.
        			AudioService.onPlaylistExpanded(playlist);
        			
        			if (newPlaylist != null) {
        				Intent playlistExpandedBroadcast = new Intent();
        				playlistExpandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				Radio195611_PlaylistManager.setCurrentPlaylist(newPlaylist);
        				playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        				broadcastManager.sendBroadcast(playlistExpandedBroadcast);
        			}
        				
        			// Saving runs on the same worker thread after the expanded broadcast, so SAVED
        			// or ERROR_SAVING follows EXPANDED.
        			if (saveAfterExpanding) {
        				savePlaylist(newPlaylist, filename);
        			}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
            	}
            	
            	return;
            }
            
            if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            	return;
            }
            
            if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
            	// is none or the filename is empty.
            	final Playlist playlist = Radio195611_PlaylistManager.getCurrentPlaylist();
            	
            	final String fn = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, fn);
            	
            	return;
            }
            
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	// Assigned before load so a cancel from the main thread can reach this loader while it
    	// reads.
    	playlistStore = new Playlist.PlaylistLoader();
    	
    	Playlist playlist = null;
    	
    	if (playlistStore == null)
    		return playlist;
    	
    	try {
    		// Time is taken before loading, so age is measured from when the request started.
    		long now = System.currentTimeMillis();
    		
    		playlistStore.load(this, filename);
            
    		if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
    			return playlist;
    		}
    		
    		long ageMillisecs = now - playlistStore.timestamp;
    		
    		// A positive limit rejects both old and future timestamps: with now 100000, timestamp
    		// 40000 and limit 50000, age 60000 is STALE; a timestamp of 120000 gives age -20000,
    		// also STALE. A limit of 0 or less accepts any age.
    		if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
    			setStatus(PlaylistStatus.STALE);
    			
    			return playlist;
    		}
    		
    		playlist = playlistStore.getPlaylist(this);
    		
    		setStatus(PlaylistStatus.FRESH);
    		
    		// AudioService hears of the playlist before onHandleIntent sends the LOADED broadcast.
    		AudioService.onPlaylistLoaded(playlist);
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
        	
        	setStatus(PlaylistStatus.ERROR_LOADING);
        }
    	
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// Both callers, SAVE and save-after-expand, are validated here.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	
    	// Replacing playlistStore lets onDestroy see the save in progress, and its SAVING status
    	// keeps that store from being cancelled there.
    	playlistStore = new Playlist.PlaylistLoader(playlist);
    	
    	if (playlistStore == null)
    		return;
    	
    	try {
			playlistStore.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent playlistSavedBroadcast = new Intent();
			playlistSavedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSavedBroadcast);
			
		} catch (IOException e) {
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} 
    }
    
    /**
     * Receivers tell failures apart by EXTRA_STATUS; filename and playlist id are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(errorBroadcast);
    }
    
    /**
     * commit writes synchronously, so readStatus in another component sees the new status as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = this.
			getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor edt = prefs.edit();
			
			if (edt != null) {
				edt.putString(PREF_KEY_STATUS, status.name());
				edt.commit();
			}
		}
	}
    
    /**
     * Builds a LOAD intent with max age 0, so loadPlaylist accepts the stored playlist however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent i = new Intent(ACTION_LOAD, null, context, Radio195611_PlaylistManager.class);
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return i;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN until setStatus has run once; a stored name matching no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = cw.
    		getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains(PREF_KEY_STATUS))
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	return PlaylistStatus.EXPANDING == readStatus(cw);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }
    
    /**
     * ACTION_PREFIX begins every action and broadcast name; extra keys use EXTRA_PREFIX instead.
     */
    public static String getPrefix() {
    	return ACTION_PREFIX;
    }
    
    private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195611.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    
    private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    
    /**
     * Preference file and key under which setStatus writes and readStatus reads the status name.
     */
    private static final String PREF_NAME = "com.renbelix.narodnamuzika.Radio195611.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
}
