/*
 * Runs playlist work on the queue of an IntentService. LOAD reads a playlist file and accepts it
 * only if it is young enough. EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static readStatus and is… helpers can
 * report progress from any component. Results go out as local broadcasts, and a successful load or
 * expand replaces the static currentPlaylist that later EXPAND and SAVE intents work on. CANCEL is
 * acted on in onStartCommand before queuing, so it can reach a loader or expander that is already
 * running.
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

public class Radio194864_PlaylistManager extends IntentService {
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194864.PlaylistManager.";
	}
	
    /**
     * Returns UNKNOWN when no status was ever stored. A stored name is turned back into the enum
     * with valueOf, which throws IllegalArgumentException if the name is not a PlaylistStatus
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio194864.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        
        return result;
    }
    
    /**
     * True only for LOADING and EXPANDING. Because the status is read from preferences, it
     * reflects the last setStatus of any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
                
        return result;
    }
    
    /**
     * Counts EXPANDING as well as SAVING, so during an expand both this and isLoadingOrExpanding
     * return true.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
                
        return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
                
        return result;
    }
    
    /**
     * Action names share getPrefix(), but the extra keys use a different prefix, so senders
     * and receivers must use these constants rather than rebuilt strings.
     */
    private static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
	public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	 
	private static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
	
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	 
	public static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
	    
	public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	
	/**
	 * Builds an explicit LOAD intent with a max age of 0, which turns off the age check in
	 * loadPlaylist so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {               
        Intent result = new Intent(Radio194864_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Radio194864_PlaylistManager.class);
        result.putExtra(
            Radio194864_PlaylistManager.EXTRA_FILENAME,
            filename
        );
        result.putExtra(
        		Radio194864_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
        		0L
        );
        
        return result;
	}
	
	/**
	 * Static, so the loaded or expanded playlist outlives each service instance and is shared with
	 * callers of getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it instead of a
	 * file.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and each side must see the other's writes.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio194864_PlaylistManager() {
		super("Radio194864_PlaylistManager");
		
		// Only the in-memory status starts as UNKNOWN; the preference value left by an earlier
		// instance stays until the first setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	    
	    if (intent != null) {
	        String action = intent.getAction();
	        // CANCEL is handled here, before it is queued, because onHandleIntent would reach it
	        // only after the current job had finished.
	        if (ACTION_CANCEL.equals(action)) {
	            this.cancelled = true;
	            if (this.loader != null) {
	            	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (this.expander != null) {
                    this.expander.cancel();
                }
	            this.stopSelf();
	        }
	    }
       
        // The CANCEL intent is still passed to super, so it is also queued and later reaches the
        // empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file and is left alone; the expander is
		// cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {					
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}		    
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
    	        // LOADING is stored first so that readStatus and isLoadingOrExpanding report it
    	        // while the file is read.
    	        this.setStatus(PlaylistStatus.LOADING);
    	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	        // A missing extra defaults to 86400000 ms, one day. A value of 0 or less turns the
    	        // age check off.
    	        final long maxAgeMillis = intent.getLongExtra(Radio194864_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
    	        if ((filename != null) && ! "".equals(filename)) {    	            
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel can come from the flag or from a loader or expander marked by
                    // onStartCommand or onDestroy. It is checked before the result, so a playlist
                    // loaded despite a cancel is dropped.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist, so a failed load
                            // leaves the previous playlist in place for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            
                            playlistLoadedIntent.putExtra(Radio194864_PlaylistManager.EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It
                        // stays LOADING when the loader reported failure without throwing.
                        playlistNotLoadedIntent.putExtra(Radio194864_PlaylistManager.EXTRA_STATUS, this.status.name());
                        playlistNotLoadedIntent.putExtra(Radio194864_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // A null or empty file name is rejected before any loader is created.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or EXPAND, or set through
                // setCurrentPlaylist. With none, it ends in ERROR_EXPANDING and carries no id.
                Playlist original = Radio194864_PlaylistManager.currentPlaylist;
                if (original != null) {
                    Playlist playlist = null;
                    String id = original.id;
                    // A missing resource-id extra gives 0. A failed array lookup throws
                    // Resources.NotFoundException, which is caught below, and the expand then ends
                    // in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name skips the save. A null name passes this check, so the save is
                    // attempted and savePlaylist reports ERROR_SAVING.
                    boolean saveAfterExpanding = 
                        (! "".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Catches a CANCEL that arrived before the expander existed; later cancels
                    // reach this.expander directly.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, original.id);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {                           
                            this.expander = new Playlist.PlaylistExpander(
                                    original.id,
                                    original.name);
                            if (this.expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                    // The expander is built from only the id and name, so the
                                    // remaining metadata is copied from the original here.
                                    this.expander.author = original.author;
                                    this.expander.creator = original.creator;
                                    this.expander.description = original.description;
                                    this.expander.category = original.category;
                                
                                    Playlist newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                    playlist = newPlaylist;
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves playlist null, reported as ERROR_EXPANDING
                                }
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during expand wins over the
                    // built playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, before currentPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(original);
                        
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                                
                            playlistExpandedIntent.putExtra(Radio194864_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                            
                        if (saveAfterExpanding) {                               
                            // Saving runs in the same worker call, so the status goes EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING. A PLAYLIST_SAVED or ERROR
                            // broadcast follows the PLAYLIST_EXPANDED one.
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Radio194864_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
	    }
	}
	
	static Playlist getCurrentPlaylist() {
		return Radio194864_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio194864_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns the playlist only when the load finished without cancel or failure and within
	 * maxAgeMillis of startTime; otherwise it returns null. For example, startTime 10000 and
	 * timestamp 4000 give an age of 6000, which is fresh under the one-day default but STALE with
	 * a max age of 5000.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    Playlist result = null;
	    
        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // CANCELLED while the file is read.
        this.loader = new Playlist.PlaylistLoader();
	    if (this.loader != null) {
    	    try {
    	        long startTime = System.currentTimeMillis();
    	        this.loader.load(this, filename);
                
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A timestamp later than startTime gives a negative age, which counts as stale
                    // unless the age check is off.
                    long playlistAge = startTime - this.loader.timestamp;
                    // A positive maximum age rejects playlists older than it.
                    if (maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis) {
                        result = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }                    
                }                
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);                
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }	        
	    }
	    
	    return result;
	}
	
	/**
	 * error stays true on bad arguments and on IOException. Both cases end in ERROR_SAVING and an
	 * ERROR broadcast that carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    boolean error = true;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces this.loader, so onDestroy sees this saving loader and, with status SAVING,
            // does not cancel it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    this.loader.save(
                        this,
                        filename);
                    error = false;
                    this.setStatus(PlaylistStatus.SAVED);                    
                } catch (IOException e) {
                    e.printStackTrace();
                }            
            }
        }
        
        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(playlistSavedIntent);
        }
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns. Keep
	 * the file name and key in step with readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy, while the preference copy feeds the static
		// readers.
		this.status = status;
		
		SharedPreferences sp = this.getSharedPreferences("com.renbelix.narodnamuzika.Radio194864.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
	}
	
	/**
	 * EXTRA_STATUS comes from the current status, so callers set the failure status first. The
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
	}
}
