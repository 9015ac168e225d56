/*
 * Loads, expands and saves a single playlist in a background service, one queued intent at a time
 * on a worker thread, and reports each outcome as an app-local broadcast. A load reads a file
 * through Playlist.PlaylistLoader and rejects results older than a maximum age. An expand rebuilds
 * the stored playlist from string-array resources through Playlist.PlaylistExpander and can then
 * save it, and a save writes the stored playlist to a file. Results live in a static field that
 * outlives each service instance. Every step records a PlaylistStatus both in a volatile field and
 * in private shared preferences, which the static is...() helpers poll. A cancel intent is acted
 * on in onStartCommand, before it reaches the queue.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio195261_PlaylistManager extends IntentService {
	/**
	 * Action names share this prefix, which getPrefix exposes; broadcast actions extend it with
	 * "broadcast.", while extra keys use their own prefix.
	 */
	static private final String ACTION_PREFIX 		= "com.renbelix.narodnamuzika.Radio195261.PlaylistManager.";
	static private final String EXTRA_PREFIX 		= "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	static private final String BROADCAST_PREFIX	= ACTION_PREFIX + "broadcast.";
	/**
	 * Private preferences file holding only the "STATUS" key, written by setStatus and read by
	 * readStatus.
	 */
	static private final String PREFS_NAME			= "com.renbelix.narodnamuzika.Radio195261.PlaylistManager";
	
	/**
	 * onHandleIntent dispatches on these actions, except CANCEL, which does its work in
	 * onStartCommand.
	 */
	static private final String ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	static private final String ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	static private final String ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	static private final String ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
	
	static private final String BCST_PLAYLIST_LOADED		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static private final String BCST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static private final String BCST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static private final String BCST_PLAYLIST_SAVED			= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Sent for each failure or cancellation, with the current status name and, when known, the
	 * file name or playlist id.
	 */
	static private final String BCST_ERROR 			= BROADCAST_PREFIX + "ERROR";
	
	static private final String EXTRA_FILENAME 			= EXTRA_PREFIX + "FILENAME";
	static private final String EXTRA_MAX_AGE_MS 		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static private final String EXTRA_FILES_RES_ID 		= EXTRA_PREFIX + "FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID 	= EXTRA_PREFIX + "TITLES_RES_ID";
	static private final String EXTRA_DESCRS_RES_ID 	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when EXTRA_FILENAME is also non-empty.
	 */
	static private final String EXTRA_SAVE_AF_EXPD 		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static private final String EXTRA_STATUS 			= EXTRA_PREFIX + "STATUS";
	static private final String EXTRA_ID 				= EXTRA_PREFIX + "PLAYLIST_ID";
	
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status 	= PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * The current job's loader, kept so cancel and onDestroy can stop it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager bcstManager;

    public Radio195261_PlaylistManager() {
        // The string names the worker thread.
        super("Radio195261_PlaylistManager");
    }
    
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
	 * maxAgeMs > 0.
	 */
	static Intent createLoadIntent(Context ctx, String mFilename) {
		final Intent i = new Intent(ACTION_LOAD, null
                , ctx, Radio195261_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, mFilename);
        i.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return i;
    }
    
    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
    	return loadedPlaylist;
    }

    private Playlist loadPlaylist(String fName, long maxAgeMs) {
    	// This local variable hides the static field of the same name, so the method only returns
    	// its result; onHandleIntent publishes it.
    	Playlist     		loadedPlaylist = null;
    	loader = new Playlist.PlaylistLoader(); 
    	try
    	{
	    	if (loader != null) 
	    	{
	        	// Taken before loading, so the age compares the file's timestamp with the moment
	        	// the request began.
	        	long millisStarted = System.currentTimeMillis();
	        	
    	    	loader.load(this, fName);
	    		
	    		// On cancellation or loader failure no status is set here, so the caller's LOADING
	    		// stays until onHandleIntent reacts.
	    		if (loader.isCancelled() || loader.hasFailed())
	    		{
	    			loadedPlaylist = null;
	    		}
    			else
    			{
    				// Example: maxAgeMs 86400000, start 100000000, timestamp 10000000 gives age
    				// 90000000, more than one day, so the playlist is STALE; a timestamp later
    				// than the start gives a negative age and is STALE too.
    				long age = millisStarted - loader.timestamp;
    				if (	maxAgeMs > 0
    							&&
    							(
    								age < 0 //clock was set back
    								|| 
    								age > maxAgeMs
    							)
    					)
	    			{
    					//Skip loading because file is too old.
    					setStatus(PlaylistStatus.STALE);
	    				loadedPlaylist = null;
	    			}
	    			else
	    			{
	    				//file was successfully loaded
	    				loadedPlaylist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService is told here, before onHandleIntent publishes the playlist
		    			// and broadcasts.
		    			AudioService.onPlaylistLoaded(loadedPlaylist);
	    			}
    			}
	    	}
    	} 
        catch (FileNotFoundException e) {
        	// A missing file gets NOT_FOUND; any other read error gets ERROR_LOADING below.
        	loadedPlaylist = null;
        	setStatus(PlaylistStatus.NOT_FOUND);
        } 
        catch (IOException e) {
        	loadedPlaylist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
    	return loadedPlaylist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	// UNKNOWN when nothing has been stored yet; the value persists across service instances.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains("STATUS")) {
    		String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(name);
    	}
    	return result;
    }
    
    public static String getPrefix() {
    	return ACTION_PREFIX;
    }
    static void setCurrentPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist and a null or empty file name with ERROR_SAVING; otherwise wraps the
     * playlist in a new loader and writes it.
     */
    private void savePlaylist(Playlist playlist, String outFilename) {
    	if (	(playlist == null)
    			|| 
    			(outFilename == null)
    			||
    			("".equals(outFilename))
    		)
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		// Error: something is empty or null.
    		broadcastError(outFilename, null);
    		return;
    	}
    	
		// SAVING is set before writing, so an onDestroy during the write leaves the loader
		// running.
		setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist); 
    	if (loader == null) return;
    	
    	try 
    	{
			loader.save(this, outFilename);
	    	setStatus(PlaylistStatus.SAVED);
	    	
	        // Success broadcast carrying the file that was written.
	        Intent intent = new Intent();
	        intent.setAction(BCST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, outFilename);
	        bcstManager.sendBroadcast(intent);
		} 
    	catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(outFilename, null);
		}
    }

    // Keeps the status in memory and in the shared preferences.
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor e = prefs.edit();
    		if (e != null)
    		{
    			e.putString("STATUS", status.name());
    			// commit writes synchronously, so a readStatus call made after this returns sees
    			// the new value.
    			e.commit();
    		}
    	}
	}
	
	/**
	 * Reads the status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String outFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (outFilename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, outFilename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_ID, playlistId);
        }
        bcstManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		// Based on the persisted status, so it answers even when no service instance is running.
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		
		// EXPANDING counts both here and in isSavingOrExpanding, since an expand may end in a
		// save.
		boolean loading = (s == PlaylistStatus.LOADING)
			|| (s == PlaylistStatus.EXPANDING)
		;
		return loading;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = readStatus(ctx);
		
		boolean saving = (s == PlaylistStatus.SAVING)
			|| (s == PlaylistStatus.EXPANDING)
		;
		return saving;
	}
	
    /* Life cycle */
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this manager, so only receivers registered in this process
    	// get them.
    	this.bcstManager = LocalBroadcastManager.getInstance(this);
    }

    /* Life cycle */
    @Override
    public void onDestroy() {
    	// Cancel loader/expander,
    	// unless service is still saving playlist
    	if (
    			(status != PlaylistStatus.SAVING)
    			&&
    			(this.loader != null)
    			&&
    			(this.loader.isPending() || this.loader.isRunning())
    	)
    	{
	    	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	// The expander is cancelled whatever the status.
    	if (
    			(this.expander != null)
    			&&
    			(this.expander.isPending() || this.expander.isRunning())
    	)
    	{
	    	this.expander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Implementation of {@link IntentService#onHandleIntent(Intent)}.
     *
     * @param intent service call .
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) return;
    	
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// Stored before the file-name check so pollers see LOADING at once.
        	setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age: one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
            
        	// Load the Playlist.
    		if (
    				(fileName == null) || ("".equals(fileName))
    		)
        	{
    			// no file name given.
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(fileName, null);
        		return;
        	}
        	
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
            
            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING rather than "not loaded".
            if (
            		cancelled
            		||
            		((loader != null) && loader.isCancelled())
            		||
    				((expander != null) && expander.isCancelled())
    		)
    		{
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(fileName, null);
        		return;
    		}
    		else if (loadedPlaylist == null)
    		{
    			// Send "playlist not loaded"-broadcast.
    	        Intent broadcast = new Intent();
    	        broadcast.setAction(BCST_PLAYLIST_NOT_LOADED);
    	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	        broadcast.putExtra(EXTRA_STATUS, status.name());
    	        broadcast.putExtra(EXTRA_FILENAME, fileName);
    	        
    	        bcstManager.sendBroadcast(broadcast);
    		}
    		else
    		{
		        // Send "playlist loaded"-broadcast.
    			Radio195261_PlaylistManager.loadedPlaylist = loadedPlaylist;
    	        if (loadedPlaylist != null)
    	        {
    		        Intent broadcast = new Intent();
    		        broadcast.setAction(BCST_PLAYLIST_LOADED);
    		        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    		        
    		        broadcast.putExtra(EXTRA_FILENAME, fileName);
    		        broadcast.putExtra(EXTRA_ID, loadedPlaylist.id);
    				
	    	        bcstManager.sendBroadcast(broadcast);
    	        }
    		}
        } 
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// Expand the Playlist.
        	int fRes = 0;
        	int tRes = 0;
        	int dRes = 0;
        	int typesRes = 0;
            String loadedPlaylistId = null;
        	
    		// Expands whatever playlist an earlier load or expand left in the static field.
    		Playlist loadedPlaylist = Radio195261_PlaylistManager.loadedPlaylist; 
    		Playlist expandedPlaylist = null;
    		boolean saveAfterExpanding = false;
			String outFilename = "";
            
    		if (loadedPlaylist != null) 
    		{
    			loadedPlaylistId = loadedPlaylist.id;
    			
	            // A missing resource ID extra leaves 0, and getStringArray(0) throws
	            // Resources.NotFoundException, which ends in ERROR_EXPANDING.
	            fRes =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            tRes =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            dRes =  intent.getIntExtra(EXTRA_DESCRS_RES_ID, 0);
	            typesRes =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            
	            outFilename = intent.getStringExtra(EXTRA_FILENAME);
	            saveAfterExpanding = (	
	            		("".equals(outFilename))
	            		||
	            		!intent.getBooleanExtra(EXTRA_SAVE_AF_EXPD, false)
	            	) ? 
	            		false : true;
	            
	        	if (cancelled)
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, loadedPlaylist.id);
	        		return;
	        	}
				else if (loadedPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// The expander takes id, name and metadata from the loaded playlist; the
						// tracks come from the four arrays, in the order files, titles,
						// descriptions, types.
						this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						if (this.expander != null)
						{
							try
							{
								String[] files = res.getStringArray(fRes);
								String[] titles = res.getStringArray(tRes);
								String[] descriptions = res.getStringArray(dRes);
								String[] trackTypes = res.getStringArray(typesRes);
							
						 		this.expander.category = loadedPlaylist.category;
						 		this.expander.author = loadedPlaylist.author;
						 		this.expander.description = loadedPlaylist.description;
						 		this.expander.creator = loadedPlaylist.creator;
						 	
			    				expandedPlaylist = this.expander
			    					.expand(files, titles, descriptions, trackTypes)
		        					.build();
							}
							catch (Resources.NotFoundException e) {
								// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
							}
						}
					}
				}
	    	}
    		else
    		{
    			// Nothing loaded that could be expanded.
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		}
        	
    		// Checked after the expand attempt, so a cancel during expansion wins over both a
    		// result and a failure.
    		if (
    				(this.expander != null)
                    && 
                    this.expander.isCancelled()
        	)
    		{
	        	// Cancelled by user.
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, loadedPlaylistId);
	        	return;
        	}
        	
            if (expandedPlaylist != null)
            {
            	// Update status-variable and send broadcast msg.
            	setStatus(PlaylistStatus.EXPANDED); 
            	// AudioService is passed the loaded playlist, and the expanded one replaces it as
            	// current only afterwards.
            	AudioService.onPlaylistExpanded(loadedPlaylist);
            			
                //send broadcast            	
            	setCurrentPlaylist(expandedPlaylist);
            	if (expandedPlaylist != null)
        		{
        	        Intent broadcast = new Intent();
        	        broadcast.setAction(BCST_PLAYLIST_EXPANDED);
        	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	        
        		    broadcast.putExtra(EXTRA_ID, expandedPlaylist.id);
        				
                    bcstManager.sendBroadcast(broadcast);
                }
            	
                // save playlist if EXTRA_SAVE_AF_EXPD-flag is set
                if (saveAfterExpanding)
                {
                	// The status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                	savePlaylist(expandedPlaylist, outFilename);
                }
            }
            else 
            {
            	// Expanding failed.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, loadedPlaylistId); //error expanding.
            	return;
            }
        } 
        else if (ACTION_SAVE.equals(action)) {
        	// Saves the current static playlist; if there is none, savePlaylist reports
        	// ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);

        	// Save the Playlist.
        	Playlist playlist = Radio195261_PlaylistManager.loadedPlaylist;
        	String outFilename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, outFilename);
        } 
        else if (ACTION_CANCEL.equals(action)) {
        	// handled in onStartCommand
        } 
    }

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches a job still running on
	 * the worker; the cancel intent is still passed on and queued, and onHandleIntent then ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (	intent != null
        		&&
        		ACTION_CANCEL.equals(intent.getAction())
        )
        {
        	// The flags are set before stopSelf, so the worker sees them at its next check.
        	cancelled = true;
        	if (loader != null) 
        	{
            	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) 
        	{
            	this.expander.cancel();
        	}
            stopSelf();
        }
        
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	static private Playlist loadedPlaylist;
}
