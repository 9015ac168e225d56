/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each result as a local broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE
 * actions. All three share the static loadedPlaylist: LOAD fills it, EXPAND reads it as the source
 * and replaces it with the expanded result, and SAVE writes it to a file. Each step records its
 * progress through setStatus, which also stores the status in shared preferences so that the
 * static isExpanding-style helpers can query it. A CANCEL action is caught in onStartCommand,
 * which sets flags that the worker checks after loading or expanding.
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

public class Radio195593_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError and the PLAYLIST_NOT_LOADED broadcast read the
     * current value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save and kept in a field, so a cancel arriving on the main thread
     * can mark the operation in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared within this instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives this service instance and is shared by every instance in the process.
     * EXPAND and SAVE act on whatever it holds.
     */
    private static Playlist loadedPlaylist;
    
    public Radio195593_PlaylistManager() {
        super("Radio195593_PlaylistManager");
    }
    
    // Load Function
    // --
    
    static Intent createLoadIntent(Context context,
    		String filename) {
    	
    	// Builds an explicit LOAD intent with a max age of 0, which makes loadPlaylist accept a
    	// playlist of any age. A LOAD intent without that extra gets a one-day limit instead.
    	Intent intent = new Intent(
    			"com.renbelix.narodnamuzika.Radio195593.PlaylistManager.action.LOAD",
    			null, context, Radio195593_PlaylistManager.class);
    	intent.putExtra(
    			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                filename);
    	intent.putExtra(
    			"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
    	return intent;
    }
    
    /**
     * Returns a playlist only if the loader neither was cancelled nor failed and the age check
     * passes. Otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING,
     * or left at LOADING when the loader cancelled or failed without throwing. For example, with
     * maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age exceeds the limit, so the
     * result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null) {
    		return null;
    	}
    	try {
    		// Captured before load() runs, so the age is measured from the start of the load. When
    		// maxAgeMillis is positive, a timestamp later than this gives a negative age and is
    		// rejected.
    		long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	    		long age = now - playlistLoader.timestamp;
	    		// A max age of zero or less accepts a playlist of any age
				if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
					playlist = playlistLoader.getPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// AudioService hears of the playlist here, before onHandleIntent checks for
		    		// cancellation or sends any broadcast.
		    		AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);				
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
    }
    
    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a service instance. A missing key gives UNKNOWN, and a stored name that matches no
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = context.getSharedPreferences(
    			"com.renbelix.narodnamuzika.Radio195593.PlaylistManager", MODE_PRIVATE);
  		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
  			String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
  			readStatus = PlaylistStatus.valueOf(status);
  		}
  		return readStatus;
    }
    
    /**
     * Matches the action and broadcast strings only. Extras use
     * "com.renbelix.narodnamuzika.PlaylistManager.extra." without "Radio195593.".
     */
    public static String getPrefix() {
    	return "com.renbelix.narodnamuzika.Radio195593.PlaylistManager.";
    }
    
    /**
     * Lets a caller seed the playlist that EXPAND and SAVE act on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return loadedPlaylist;
    }
	
    // --
	
    // Save Functions
    // --
    
    private void savePlaylist(Playlist playlist, String playlistFilename) {
    	// ok stays false for a null playlist, a null or empty filename, or an IOException from
    	// save(). Each of these ends in ERROR_SAVING and an error broadcast carrying the filename,
    	// which may be null.
    	boolean ok = false;
    	if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
    		setStatus(PlaylistStatus.SAVING);
  		  playlistLoader = new Playlist.PlaylistLoader(playlist);
  		  if (playlistLoader == null) {
  			  return;
  		  }
  		  try {
  			  playlistLoader.save(this, playlistFilename);
  			  ok = true;
  			  setStatus(PlaylistStatus.SAVED);
  			  
  			  // Sent only after save() returns, with the filename so receivers can tell which save
  			  // finished.
  			  Intent intent = new Intent();
  			  intent.setAction(
  					  "com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_SAVED");
  			  intent.addCategory(Intent.CATEGORY_DEFAULT);
  			  intent.putExtra(
  					  "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
  					  playlistFilename);
  			  broadcastManager.sendBroadcast(intent);
  			  
  		  } catch (IOException e) {
  			  e.printStackTrace();
  		  }
  	  }
    	
    	if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
    }
    
    /**
     * Sets the field first and then persists the status with commit(), which writes synchronously,
     * so a readStatus right after this sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences sharedPreferences = getSharedPreferences(
    			"com.renbelix.narodnamuzika.Radio195593.PlaylistManager", MODE_PRIVATE);
  		if (sharedPreferences != null) {
  			
  			SharedPreferences.Editor editor = sharedPreferences.edit();
  			if (editor != null) {
  				editor.putString("STATUS", status.name());
  				editor.commit();
  			}
  		}
    }
    
    /**
     * The STATUS extra is taken from the current field, so every caller sets the failure status
     * before calling this. Null filename or id arguments are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(
				"com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
  			intent.putExtra(
  					"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
  					filename);
		}
		if (playlistId != null) {
  			intent.putExtra(
  					"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
  					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    // --
	
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Like the other helpers, this checks the persisted value, which reflects the last status
     * written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING
    			|| status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast depends on this, and onCreate runs before any intent is handled.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while a save is running. Otherwise a pending or running
        // loader and expander are stopped as the service goes away.
        if (status != PlaylistStatus.SAVING) {
        	if (playlistLoader != null
        			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        if (playlistExpander != null
    			&& (playlistExpander.isRunning()
    				|| playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                		"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms (24 hours) applies only when the extra is absent;
                // createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(
                		"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                		86400000L);
                // A null or empty filename fails at once with ERROR_LOADING, without touching the
                // loader.
                if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load returns, so a CANCEL that arrives mid-load yields
                // CANCELLED_LOADING even if a playlist was produced. playlistExpander here is
                // whatever an earlier EXPAND left behind.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                		|| (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
				// On success the playlist becomes the shared current playlist and its id is
				// broadcast. On failure PLAYLIST_NOT_LOADED carries the status that loadPlaylist
				// left.
				if (playlist != null) {
					Intent broadcast = new Intent();
                	broadcast.setAction(
                			"com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_LOADED");
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	loadedPlaylist = playlist;
                	broadcast.putExtra(
                			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                			filename);
    				broadcast.putExtra(
    						"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
    						playlist.id);
    				broadcastManager.sendBroadcast(broadcast);
				} else {
                   	Intent broadcast = new Intent();
                   	broadcast.setAction(
                   			"com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                   	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                   	broadcast.putExtra(
                   			"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
                   			this.status.name());
                	broadcast.putExtra(
                			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                			filename);
                	broadcastManager.sendBroadcast(broadcast);
				}
                return;
            		
            } else if ("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// EXPAND needs a playlist already held by LOAD or setCurrentPlaylist; without one
        		// it fails with ERROR_EXPANDING and no id.
        		Playlist sourcePlaylist = loadedPlaylist;
        		if (sourcePlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		String playlistId = sourcePlaylist.id;
        		// Each resource id defaults to 0, which names no resource, so a missing extra
        		// makes getStringArray throw NotFoundException and ends in ERROR_EXPANDING.
        		int filesResId = intent.getIntExtra(
        				"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
        				0);
        		int titlesResId = intent.getIntExtra(
        				"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
        				0);
        		int descriptionsResId = intent.getIntExtra(
        				"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        				0);
        		int trackTypesResId = intent.getIntExtra(
        				"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        				0);
        		String expandedPlaylistFilename = intent.getStringExtra(
        				"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
        		boolean saveAfterExpanding = false;
        		// A null filename still reads the save flag. If that flag is true, savePlaylist
        		// then rejects the null name with ERROR_SAVING after the expansion succeeded.
        		if (!"".equals(expandedPlaylistFilename)) {
            		saveAfterExpanding = intent.getBooleanExtra(
            				"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            				false);
        		}
        		Playlist expandedPlaylist = null;
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
        		} else {
            		expandedPlaylist = expandPlaylist(
            				sourcePlaylist,
            				filesResId,
            				titlesResId,
            				descriptionsResId,
            				trackTypesResId);
        		}
        		// Checked after expansion, so a cancel during expand() reports CANCELLED_EXPANDING
        		// and leaves loadedPlaylist unchanged.
        		if (playlistExpander != null && playlistExpander.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
        		} else if (expandedPlaylist != null) {
    				setStatus(PlaylistStatus.EXPANDED);
    				// AudioService receives the source playlist, and receives it before
    				// loadedPlaylist is replaced below.
    				AudioService.onPlaylistExpanded(
    						sourcePlaylist);
    				
                	if (expandedPlaylist != null) {
    					Intent broadcast = new Intent();
                    	broadcast.setAction(
                    			"com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	loadedPlaylist = expandedPlaylist;
        				broadcast.putExtra(
        						"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
        						expandedPlaylist.id);
        				broadcastManager.sendBroadcast(broadcast);
    				}
    				// Saves the expanded playlist, so the status runs EXPANDED, then SAVING, then
    				// SAVED or ERROR_SAVING.
    				if (saveAfterExpanding) {
    					savePlaylist(expandedPlaylist, expandedPlaylistFilename);
    				}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
        		}
            } else if ("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.action.SAVE".equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
            	// Saves whatever the shared playlist holds at this moment; if it is null,
            	// savePlaylist reports ERROR_SAVING.
            	Playlist playlist = loadedPlaylist;
            	String playlistFilename = intent.getStringExtra(
        				"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, playlistFilename);
                
            } else if ("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Reads four string arrays by resource id, copies the source's description, author, creator
     * and category onto a new expander, then expands and builds. A missing resource returns null.
     */
    private Playlist expandPlaylist(
    	    Playlist sourcePlaylist,
    		int filesResId,
    		int titlesResId,
    		int descriptionsResId,
    		int trackTypesResId) {
      	Playlist expandedPlaylist = null;
    		Resources resources = getResources();
    		if (resources == null) {
    			return null;
    		}
      	// Stored in the field before any work, so onStartCommand or onDestroy can cancel it while
      	// expand() runs.
      	playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
      	if (playlistExpander == null) {
      		return null;
      	}
    		try {
    			String[] files = resources.getStringArray(filesResId);
    			String[] titles = resources.getStringArray(titlesResId);
    			String[] descriptions = resources.getStringArray(descriptionsResId); 
    			String[] trackTypes = resources.getStringArray(trackTypesResId); 
    			playlistExpander.description = sourcePlaylist.description;
    			playlistExpander.author = sourcePlaylist.author;
    			playlistExpander.creator = sourcePlaylist.creator;
    			playlistExpander.category = sourcePlaylist.category;
    			expandedPlaylist = playlistExpander.expand(
    				files,
    				titles,
    				descriptions,
    				trackTypes).build();
    		} catch (Resources.NotFoundException e) {
    			// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
    		}
    		return expandedPlaylist;
        }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
        if ("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.action.CANCEL".equals(action)) {
        	cancelled = true;
        	if (playlistLoader != null) {
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}
    		stopSelf();
    	}
        }
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
