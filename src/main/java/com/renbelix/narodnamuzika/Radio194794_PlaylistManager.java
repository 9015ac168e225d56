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
 * IntentService that loads, expands and saves playlists on its worker thread. Results and errors are
 * reported through local broadcasts, and the current status is also kept in shared preferences so that
 * other classes can read it.
 */
public class Radio194794_PlaylistManager extends IntentService {

	/**
	 * Status is persisted in this preferences file under the key "STATUS". readStatus reads the
	 * same file, so renaming either loses the stored status.
	 */
	static final String PREFERENCES =	"com.renbelix.narodnamuzika.Radio194794.PlaylistManager";
	
	static final String PREFIX =		"com.renbelix.narodnamuzika.Radio194794.PlaylistManager.";

	/**
	 * This prefix has no Radio194794 segment, unlike PREFIX. Senders and receivers must use these
	 * constants rather than rebuilding the strings.
	 */
	static final String EXTRA_PREFIX =	"com.renbelix.narodnamuzika.PlaylistManager.";

	// Actions.
	
	public static String getPrefix() { return PREFIX; }
	
	static final String ACTION_CANCEL =    PREFIX + "action.CANCEL";
	static final String ACTION_EXPAND =    PREFIX + "action.EXPAND";
	static final String ACTION_LOAD =      PREFIX + "action.LOAD";
	static final String ACTION_SAVE =      PREFIX + "action.SAVE";

	/*  Extras included in Intents.
	 *  Names to use when putting extra data into an Intent, either in the broadcasts sent when a playlist command
	 *  succeeds or fails, or in the commands sent to this service, for example the resource ids of the playlist files.
	 */

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * A long in milliseconds. 0 or less accepts any age; if the extra is absent, a load uses
	 * 86400000 (24 × 3600 × 1000).
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Resource IDs supplied when starting the ACTION_EXPAND command, and used to generate the playlist.
	
	static final String EXTRA_FILES_RES_ID =        EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =       EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// Names to use when broadcasting Intents that successfully load the playlist or get any kind of load error or cancellation.
	
	static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	
	static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** ACTION_ERROR is broadcast to indicate an error, cancellation or other problem the PlaylistManager
	 *  may have encountered while performing the requested playlist operation.
	 */
	static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	
	// ACTION_PLAYLIST_EXPANDED is broadcast when a playlist loaded from file is expanded into a full playlist.
	static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
    private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
    
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only in onStartCommand and never reset here, so every later command handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio194794_PlaylistManager() {
		super("Radio194794_PlaylistManager");
	}
	

	/**
	 * Max age 0 means a stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Radio194794_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return serviceIntent;
	}
	

	
	/**
	 * Returns null when the loader stops early, when the file is too old, or on I/O failure. Only
	 * a fresh read reaches AudioService.
	 */
	private Playlist loadPlaylist(String url, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		
    		PlaylistStatus failStatus = PlaylistStatus.UNKNOWN;
    		
    		try {

    			long currentTimeMillis = System.currentTimeMillis();
    			
    			loader.load(this, url);
    			
    			// An early stop returns null without changing the status, which stays LOADING; the
    			// caller checks the cancel flags afterwards.
    			if (loader.isCancelled() || loader.hasFailed()) {
    				
    				return playlist;
    			}
   
    			// Age of the file at request time. For example, a file modified 2 hours earlier
    			// gives 7200000, which passes a one-day limit. A negative age counts as stale
    			// unless max age is 0 or less.
    			long duration = currentTimeMillis - loader.timestamp;
    			
    			// A max age of 0 counts as always fine.
    			
    			if (maxAgeMillisecs <= 0 || (duration >= 0 && duration <= maxAgeMillisecs)) {
    				
        			playlist = loader.getPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        			
        			AudioService.onPlaylistLoaded(playlist);
        			
        			return playlist;
    			}
    			else {
    				
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    		}
			catch (FileNotFoundException fe) { failStatus = PlaylistStatus.NOT_FOUND; }
			catch (IOException ioe) {
				ioe.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(failStatus);
		}
		
		return playlist;
	}
	

	/** Reads the PlaylistManager's current status from shared preferences.
	 */
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
		// name matches no PlaylistStatus constant.
		SharedPreferences prefs = context.getSharedPreferences(Radio194794_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;		
	}
		
    /** Saves a playlist and broadcasts the result, or an error if it could not be saved.
     *  
     * @param playlist *** the Playlist to save.
     * @param filename *** the name of the file to save it to.
     */
    
    private void savePlaylist(Playlist playlist, String filename) {

    	// A null playlist, or a null or empty name, goes straight to ERROR_SAVING and an error
    	// broadcast.
    	if (playlist != null && (filename != null && !"".equals(filename))) {

    		setStatus(PlaylistStatus.SAVING);

    		loader = new Playlist.PlaylistLoader(playlist);

    		if (loader != null) {

    			try {

    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				
        			Intent response_intent = new Intent();
        			response_intent.setAction(ACTION_PLAYLIST_SAVED);
        			response_intent.addCategory(Intent.CATEGORY_DEFAULT);

        			response_intent.putExtra(Radio194794_PlaylistManager.EXTRA_FILENAME, filename);

        			broadcaster.sendBroadcast(response_intent);
        			
        			return;
    			}
    			catch (IOException ioe) {  /* error below */  ioe.printStackTrace();  }
    		}
    	}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

	
	/** Broadcasts an error/cancellation that has occurred while performing a playlist operation (load, save, expand, cancel),
     *  including the current PlaylistStatus in the message.
	 */
	
	private void broadcastError(String fileName, String playlistId) {
		
        Intent response_intent = new Intent();
        response_intent.setAction(ACTION_ERROR);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the field's current value, so callers must call setStatus before broadcastError.
        response_intent.putExtra(EXTRA_STATUS, status.name());
        
    	if (fileName != null) response_intent.putExtra(EXTRA_FILENAME, fileName);
    	if (playlistId != null) response_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	
        broadcaster.sendBroadcast(response_intent);	
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/** Returns true if the status of the PlaylistManager as saved in preferences is set to EXPANDING.
	 */
	
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/** Returns true if the status of the PlaylistManager in shared preferences is set to SAVING or EXPANDING.
	 */
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Replaces the playlist held by the PlaylistManager.
	 */
	
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
	
	// The status is meant to be accessible to outside classes, using values saved in shared preferences.
	
	private void setStatus(PlaylistStatus newStatus) {

		// The field is updated first so that broadcasts built afterwards carry the new value.
		status = newStatus;		
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		if (prefs != null) {  

			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so other components calling readStatus after a
				// broadcast see this status.
				editor.commit();
			}
		}
	}

    @Override
    public void onCreate() {
    	super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
      
    	// A save in progress is left alone; only a running or pending load is marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    
    /** Does the loading (or whatever) of stuff indicated by whatever action was included in the Intent.
     *  
     *  This will all take place asynchronously in a separate thread.
     */
    
    @Override
    protected void onHandleIntent(Intent intent) {    	

        if (intent != null) {
      	      
        	final String ACTION = intent.getAction();
     	    	          	
            // Request the playlist file indicated by whatever is in the intent's extras.
        	
            if (ACTION_LOAD.equals(ACTION)) {
            	
        		setStatus(PlaylistStatus.LOADING);
        		
        		// The one-day default below is 86400000 ms.
        		String url = intent.getStringExtra(EXTRA_FILENAME);
        		
        		// If max age to allow is zero milliseconds, take that to mean anything is fine.
        		// The default is one day.
        		 
        		long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        		if (url != null && !"".equals(url)) {
        		
        			Playlist loadedPlaylist = loadPlaylist(url, maxAgeMillisecs);
        			
        			// Cancellation wins even if a playlist was already read and given to
        			// AudioService. currentPlaylist is then left unchanged.
        			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        				
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(url, null);
        			}
        			else if (loadedPlaylist != null) {

        				if (loadedPlaylist != null) {
        					
        		      		Intent response_intent = new Intent();
        	    			response_intent.setAction(ACTION_PLAYLIST_LOADED);
        	    			response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        	    			
        	    			// currentPlaylist changes only on a successful, uncancelled load.
        	    			currentPlaylist = loadedPlaylist;
         	    			
        	    			response_intent.putExtra(EXTRA_FILENAME, url);
        	    			response_intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

        	    			broadcaster.sendBroadcast(response_intent);
        				}
        			}
        			else {
        				
        	    		Intent response_intent = new Intent();
        				response_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        				response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        				
        				// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the
        				// loader stopped early.
        				response_intent.putExtra(EXTRA_STATUS, status.name());
            			response_intent.putExtra(EXTRA_FILENAME, url);
           			
        				broadcaster.sendBroadcast(response_intent);				          			
        			}
        		}
        		else {
        			
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(url, null);
        		}
            }
            
            
            else if (ACTION_EXPAND.equals(ACTION)) {

        		setStatus(PlaylistStatus.EXPANDING);

        		// Expands whatever was last loaded or expanded. With no current playlist the
        		// result is ERROR_EXPANDING with no id.
        		Playlist playlist = currentPlaylist;
        		Playlist expandedPlaylist = null;
        		
        		if (playlist != null) {
        		
        			String id = playlist.id;
        			boolean saveAfterExpanding = false;

            		// All four ids must be supplied. The default 0 is passed to getStringArray,
            		// which throws Resources.NotFoundException for an id that does not exist.
            		int files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypes_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      
        			String fileName = intent.getStringExtra(EXTRA_FILENAME);        			

        			// A null name also passes this check; savePlaylist then rejects it with
        			// ERROR_SAVING.
        			if (!"".equals(fileName)) {
         			
        				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			}
       			
        			if (cancelled) { 
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlist.id);
        				return;
        			}
        			else if (playlist != null) {

        				Resources resources = getResources();

        				if (resources != null) {

        					// Kept in a field so that onStartCommand and onDestroy can cancel it
        					// from the main thread.
        					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

        					if (expander != null) {

        						try {
        							String[] files = resources.getStringArray(files_resid);
        							String[] titles = resources.getStringArray(titles_resid);	
        							String[] descriptions = resources.getStringArray(descriptions_resid);
        							String[] trackTypes = resources.getStringArray(trackTypes_resid);	

        							expander.author = playlist.author;
        							expander.category = playlist.category;
        							expander.creator = playlist.creator;
        							expander.description = playlist.description;

        							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
        						}
        						catch (Resources.NotFoundException e) {
        							// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
        						}
        					}
        				}
        			}
 
        			// Expander cancellation takes precedence over a built result.
        			if (expander != null && expander.isCancelled())
        			{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, id);
        			}
        			else if (expandedPlaylist != null) {

        				setStatus(PlaylistStatus.EXPANDED);

        				// AudioService receives the source playlist; currentPlaylist switches to
        				// the expanded one below.
        				AudioService.onPlaylistExpanded(playlist);

        				if (expandedPlaylist != null) {

        					Intent response_intent = new Intent();
        					response_intent.setAction(ACTION_PLAYLIST_EXPANDED);
        					response_intent.addCategory(Intent.CATEGORY_DEFAULT);

           					currentPlaylist = expandedPlaylist;

        					response_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

        					broadcaster.sendBroadcast(response_intent);
        				}

        				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
        				// and SAVED or ERROR_SAVING.
        				if (saveAfterExpanding)
        				{
        					savePlaylist(expandedPlaylist, fileName);
        				}
        			}
        			else {
        				
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, id);
        			}
        		}
        		else {
        			
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}        		
            }
            
            else if (ACTION_SAVE.equals(ACTION)) {
            	
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// currentPlaylist may be null here, which ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            }
            
            else if (ACTION_CANCEL.equals(ACTION)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }


	/** sets "cancelled" true, cancels any running loader or expander and calls stopSelf.
	 * 
	 */
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
	        // Cancel is handled here on the main thread, because onHandleIntent would only see it
	        // after every queued command had finished.
	        if (ACTION_CANCEL.equals(intent.getAction())) {
	        	
	        	cancelled = true;
	        	
	        	if (loader != null) {
	        		
	        		// Marks the loader cancelled by setting its state directly.
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	 
	        	if (expander != null) { expander.cancel(); }
			        	
	    		stopSelf();
	        }
        }
    	// Also queues CANCEL for the worker thread, where onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
	}			
}
