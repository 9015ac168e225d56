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
 * A service that holds the logic for managing playlist loading, expanding, and saving.
 * This service handles its Intents on a handful of "actions" denoted by the action string
 * passed into its onHandleIntent() method.
 *
 */
public class Radio194883_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty. Read it through getCurrentPlaylist().
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/* The active playlist loader and expander, if any. */
   	private volatile Playlist.PlaylistLoader loader;
   	private volatile Playlist.PlaylistExpander expander;
   	
   	/**
   	 * Set by onStartCommand() on the main thread and read by onHandleIntent() on the worker
   	 * thread, so it is volatile. It is never reset, so it lasts for this instance.
   	 */
   	private volatile boolean cancelled;
   	
   	/**
   	 * In-memory copy of the last status. setStatus() also persists it, so readStatus() can report
   	 * it without a service instance.
   	 */
   	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   	
   	
   	/**
   	 * Reads the status last stored by the PlaylistManager.
   	 * 
   	 * @param context	The ContextWrapper used to access the stored status.
   	 * @return	The status of the PlaylistManager or the UNKNOWN status if state cannot be accessed.
   	 */
   	static PlaylistStatus readStatus(ContextWrapper context) {
   		PlaylistStatus status = PlaylistStatus.UNKNOWN;
   		
   		SharedPreferences prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio194883.PlaylistManager", MODE_PRIVATE);
   		// Must use the same preferences name and key as setStatus(). valueOf() throws
   		// IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
   		if (prefs != null && prefs.contains("STATUS"))
   			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
   		
   		return status;
   	}
   	
   	/**
   	 * Both LOADING and EXPANDING count as loading.
   	 */
   	static boolean isLoadingOrExpanding(ContextWrapper context) {
   		PlaylistStatus status = readStatus(context);
   		
   		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   	}
   	
   	/**
   	 * True for SAVING and also for EXPANDING.
   	 */
   	static boolean isSavingOrExpanding(ContextWrapper context) {
   		PlaylistStatus status = readStatus(context);
   		
   		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   	}
   	
   	static boolean isExpanding(ContextWrapper context) {
   		PlaylistStatus status = readStatus(context);
   		
   		return status == PlaylistStatus.EXPANDING;
   	}
	
   	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	
	public Radio194883_PlaylistManager() {
		super("Radio194883_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isPending() || loader.isRunning()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// Cancel work in progress (unless we are saving the playlist).
    	
    	// An expander that is still running or pending is cancelled when the service goes away.
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    		expander.cancel();
		
		super.onDestroy();
	}


	/**
	 * Action prefix used to define intent actions which are detected when an intent passed back
	 * to onHandleIntent().
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194883.PlaylistManager.";
	}
	
	
	static Intent createLoadIntent(Context context, String filename) {
		// The action string selects the branch taken in onHandleIntent().
		Intent i = new Intent(getPrefix() + "action.LOAD", null, context, Radio194883_PlaylistManager.class);
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		
		// Set max age to zero (0) so as to FORCE the playListManager to load the playList.
		i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return i;
	}
	
	
	/**
	 * 
	 * @param filename	The name of the file to load the playlist from.
	 * 
	 * @param maxAge	The maximum age (in milliseconds) up to which the stored playlist is accepted.
	 * 		Pass in zero or a negative number to force the playlist to be loaded.
	 * 
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		PlaylistStatus failStatus = null;
		
   		loader = new Playlist.PlaylistLoader();
   		
   		if (loader != null) {
   			try {
   				// Taken before loading, so the age is measured from the moment this request began.
   				// Example: started 1,000,000 and timestamp 990,000 give an age of 10,000 ms,
   				// accepted when maxAge is at least 10,000. A negative age is rejected unless
   				// maxAge is zero or less.
   				final long started = System.currentTimeMillis();
   				loader.load(this, filename);
   	   			if (!loader.isCancelled() && !loader.hasFailed()) {
   	   				long age = started - loader.timestamp;
   	   					
   	   				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
   	   					playlist = loader.getPlaylist(this); // Build the playlist once we have all the parts assembled.
   	   					setStatus(PlaylistStatus.FRESH);
   	   					
   	   					AudioService.onPlaylistLoaded(playlist);
   	   				}
   	   				else
   	   					setStatus(PlaylistStatus.STALE);
   	   			}
   	   			else
   	   				playlist = null;
			}
   			catch (FileNotFoundException fnf) {
   				// FileNotFoundException is a subclass of IOException, so this catch must come
   				// first.
   				failStatus = PlaylistStatus.NOT_FOUND;
			}
   			catch (IOException ioe) {
				ioe.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
   		}
		
   		if (failStatus != null)
   			setStatus(failStatus);
   		
		return playlist;
	}
	
	
	/**
	 * Saves the playlist and sets the PlaylistStatus
	 * to one that indicates if the playlist was successfully saved or not.
	 * 
	 * @param playlist	The playlist to save.
	 * 
	 * @param filename	The filename to save the playlist with.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		// A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
	       	// Set before the loader field is replaced, so onDestroy() sees SAVING and does not
	       	// cancel this save.
	       	setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
	   			try {
					loader.save(this, filename);
					saved = true;
				}
	   			catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(saved ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING);
		
		if (saved) {
			// Broadcast an intent that the playlist has finished being saved.
			Intent broadcast = new Intent();
			broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

			broadcastManager.sendBroadcast(broadcast);
		}
		else
			broadcastError(filename, null);
	}
	
	
	/**
	 * Stores the status
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio194883.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus() sees the new value as soon as
				// this returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends an error broadcast to alert the listener to the problem.
	 * 
	 * @param filename	The filename involved in the broadcast (when applicable, otherwise null)
	 * 
	 * @param playlistId	The playlist ID involved in the broadcast, if any, or null to omit
	 * 		the extra.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must set the failure status before calling.
		broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	
	/**
	 * Runs on the main thread before the intent is queued. This lets CANCEL take effect while
	 * another intent is still running in onHandleIntent().
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (("" + getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// onDestroy() follows and cancels any remaining loader or expander work. The
				// CANCEL intent itself is ignored by onHandleIntent().
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	
    /**
     * Runs on the worker thread, handling one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if (("" + getPrefix() + "action.LOAD").equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			
    			final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
    			// Without the extra, max age defaults to 86,400,000 ms (24 hours).
    			// createLoadIntent() passes 0 to force a load.
    			final long maxAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    			
    			// Load the playlist from the filename specified.
    			Playlist playList = null;
    			if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			
        			broadcastError(filename, null);
        			return;
    			}
    			else
    				playList = loadPlaylist(filename, maxAge);
    			
    			// Checked even after a successful load, so a cancel that arrived during loading
    			// wins over the result.
    			if (cancelled || (loader != null && loader.isCancelled())
    					|| (expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			
        			broadcastError(filename, null);
    			}
    			else if (playList != null) {
    				if (playList != null) {
    					// Broadcast an intent that the playlist has finished loading.
    					Intent broadcast = new Intent();
    					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					// Stored before the broadcast, so receivers calling getCurrentPlaylist()
    					// get the new playlist.
    					loadedPlaylist = playList;
    					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playList.id);
    					
    					broadcastManager.sendBroadcast(broadcast);
    				}
    			}
    			else {
    				// Broadcast that the playlist was not loaded.
    				Intent broadcast = new Intent();
    				broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				// May be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader
    				// failed without an exception.
    				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    				
    				broadcastManager.sendBroadcast(broadcast);
    			}
    		}
    		else if (("" + getPrefix() + "action.EXPAND").equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			Playlist original = loadedPlaylist;
    			
    			if (original == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			
    			final String playlistId = original.id;
    			
    			// All four resource extras are required. With the default 0, getStringArray()
    			// throws Resources.NotFoundException.
    			final int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
    			final int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
    			final int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			final int trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			
    			final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
    			
    			// Whether or not to save the playlist under the filename after expanding it.
    			final boolean save = !"".equals(filename) && 
    					intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    			
    			
    			/* Expand the loaded playlist with the track metadata from the given resource arrays,
    			 * then let the AudioService know about the expanded playlist.
    			 */
    			Playlist expanded = null;
    			
    			// The flag is never cleared, so once cancelled, every later EXPAND in this
    			// instance is cancelled too.
    			if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, original.id);	// We cancelled the expansion.
    				return;
    			}
    			else if (original != null) {
    				final Resources res = getResources();    				
    				if (res != null) {
    	    			expander = new Playlist.PlaylistExpander(original.id, original.name);
    	    			if (expander != null) {
    	    				try {
    	    					final String[] files = res.getStringArray(filesResId);
    	    					final String[] titles = res.getStringArray(titlesResId);
    	    					final String[] descriptions = res.getStringArray(descriptionsResId);
    	    					final String[] trackTypes = res.getStringArray(trackTypesResId);
    	    					
    	        				expander.author = original.author;
    	        				expander.category = original.category;
    	        				expander.description = original.description;
    	        				expander.creator = original.creator;
    	    					
    	    					expanded = expander.expand(files, titles, descriptions, trackTypes).build();
    	    				}
    	    				catch (Resources.NotFoundException nfe) {
    	    					// missing track data leaves expanded null, reported as ERROR_EXPANDING
    	    				}
    	    			}
    				}
    			}
    			
    			if ((expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId); // We cancelled the expansion.
        			return;
    			}
    			else if (expanded != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				AudioService.onPlaylistExpanded(original);
    				
    	   				if (expanded != null) {
    	   					// Broadcast an intent that the playlist has finished expanding.
    	   					Intent broadcast = new Intent();
    	   					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
    	   					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	   					// Stored before broadcasting, so receivers see the expanded playlist.
    	   					loadedPlaylist = expanded;
    	   					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
    	   					
    	   					broadcastManager.sendBroadcast(broadcast);
    	   				}
    	   				
    	   				// Runs after the EXPANDED broadcast. The save reports its own
    	   				// PLAYLIST_SAVED or ERROR broadcast.
    	   				if (save)
    	   					savePlaylist(expanded, filename);
    			}
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, playlistId);
    			}
    		}
     		else if (("" + getPrefix() + "action.SAVE").equals(action)) {
     			setStatus(PlaylistStatus.SAVING);
     			
     			// Saves whatever playlist is loaded, expanded or not. A null playlist ends in
     			// ERROR_SAVING.
     			Playlist playlist = loadedPlaylist;
     			String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

     			savePlaylist(playlist, filename);
     		}
     		else if (("" + getPrefix() + "action.CANCEL").equals(action)) {
     			// Cancellation is handled in onStartCommand().
     		}
    	}
    }
}
