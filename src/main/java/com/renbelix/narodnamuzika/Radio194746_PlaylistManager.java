/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each outcome is kept in three places: the volatile status field; a STATUS string in private
 * shared preferences, which static helpers such as readStatus read from any component; and the
 * static loadedPlaylist, which later EXPAND and SAVE requests work on. Results go out as local
 * broadcasts carrying the file name, playlist id or status name as extras. A LOAD has to succeed
 * first, because EXPAND and SAVE only use the stored playlist. CANCEL is caught in onStartCommand
 * on the main thread, where it sets flags that the worker checks after each step.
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

public class Radio194746_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance that IntentService destroys once its queue is
	 * empty; EXPAND and SAVE read it through getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies it into its STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark it cancelled while
	 * the worker is using it; LOAD and SAVE both replace it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Nothing shown resets it, so once set, every later LOAD or EXPAND handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio194746_PlaylistManager() {
		// The name passed to IntentService is used for its worker thread.
		super("Radio194746_PlaylistManager");
		
	}

	static Intent createLoadIntent(Context context, String fileName) {

		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.action.LOAD", 
				null, context, 
				Radio194746_PlaylistManager.class);
		
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		
		// A value of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
		// used; an intent without this extra gets the one-day default in onHandleIntent instead.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
		
	}
	
	/**
	 * Returns null without changing status when the loader reports cancelled or failed, so status
	 * stays LOADING. It sets STALE, NOT_FOUND or ERROR_LOADING for the other failures, and FRESH
	 * for a usable playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {		
			try {

				// The time is taken before loading, so the time spent loading does not count
				// toward the playlist's age.
				long currentTimeMillisecs = System.currentTimeMillis();
				
				playlistLoader.load(this, fileName);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) 
					return null;

				// Example: with a maxAge of 86400000 and a timestamp 100000 ms behind now, the age
				// is 100000 and the playlist is used. A timestamp later than now gives a negative
				// age, which is STALE.
				long playlistAge = currentTimeMillisecs - playlistLoader.timestamp;
	
				// A saved playlist older than the allowed age is not used
				if (maxAgeMillisecs > 0)
					if (playlistAge < 0 || playlistAge > maxAgeMillisecs) {
						setStatus(PlaylistStatus.STALE); 
						return null;
					}
				
				playlist = playlistLoader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
				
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
	 * Reads the stored copy, so callers need no bound service. Returns UNKNOWN when no STATUS key
	 * exists; valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = 
				contextWrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio194746.PlaylistManager", 
						Context.MODE_PRIVATE); 
		
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						sharedPreferences.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name())); 
			}
		}

		return status;
		
	}
	
	public static String getPrefix() {

		// Matches the start of this class's action and broadcast names; the extra keys use a
		// different prefix, without Radio194746.
		return "com.renbelix.narodnamuzika.Radio194746.PlaylistManager.";
	}

	
	/**
	 * Replacing this affects every later EXPAND and SAVE; a null here makes them report errors.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		
		loadedPlaylist = playlist;

	}
	
	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an ERROR broadcast, whose
	 * FILENAME extra is omitted when the name is null. Otherwise the status goes SAVING, then
	 * SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING if save throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist == null || fileName == null || "".equals(fileName)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			
			// onDestroy checks for SAVING and leaves a running save alone, though a CANCEL still
			// marks the loader cancelled.
			setStatus(PlaylistStatus.SAVING);
			
			// Assigned to the field so that onStartCommand and onDestroy can reach this saver.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) {
				
				return;
				
			} else {
				try {
					
					playlistLoader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					
					intent.setAction("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_SAVED");
					
					intent.addCategory(Intent.CATEGORY_DEFAULT);
				
					intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					
					broadcastManager.sendBroadcast(intent);
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
					
				}
			}
			
		}
		
	}
	
	/**
	 * commit() writes synchronously, so the stored value is in place before any following
	 * broadcast and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		
		// The field feeds the STATUS extras of the ERROR and NOT_LOADED broadcasts; the stored
		// copy below is what the static helpers read.
		this.status = status;
		
		SharedPreferences sharedPreferences = 
				getSharedPreferences("com.renbelix.narodnamuzika.Radio194746.PlaylistManager", 
						Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			
			SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			
			if (prefsEditor != null) {
				
				prefsEditor.putString("STATUS", status.name());
				
				prefsEditor.commit();
				
			}
			
		}
		
	}
	
	/**
	 * The STATUS extra comes from the current field, so every caller sets the status first. A null
	 * fileName or id leaves that extra out.
	 */
	private void broadcastError(String fileName, String id) {
		
		Intent intent = new Intent();
		
		intent.setAction("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.ERROR");
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
		
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);

		if (id != null)
			
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", id);
		
		broadcastManager.sendBroadcast(intent);
		
	}

	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These helpers see the last stored status, which persists in preferences, so a value such as
	 * LOADING stays until some request stores another.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == 
				PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == 
				PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == 
				PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
        super.onCreate();
        
        // Created before any intent is handled; all sends go through it, so they reach only
        // receivers registered with LocalBroadcastManager in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }
	
	@Override
    public void onDestroy() {
		
		// A loader is only marked cancelled when the status is not SAVING, so destroying the
		// service does not interrupt a save.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending())
				playlistExpander.cancel();
		}
        
        super.onDestroy();
    }

	
	/**
	 * Runs on the worker thread with one queued intent at a time, so the requests never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
            
			final String action = intent.getAction();
            
			if ("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.action.LOAD".equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
            	
            	String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age is 86400000 ms, which is one day.
                long maxAgeMillisecs = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                		86400000L);
            	
                if (fileName != null && !"".equals(fileName)) {
                	
                	Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                	
                	// These checks run after loadPlaylist returns, so a cancelled request may
                	// already have passed its playlist to AudioService.onPlaylistLoaded, but that
                	// playlist is neither stored nor broadcast as loaded.
                	if (cancelled) {
                		
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
                		
                		return;
                	}
                	
                	if (playlistLoader != null && playlistLoader.isCancelled())  {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
                		return;
                	} else if (playlistExpander != null && playlistExpander.isCancelled())  {
              			setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(fileName, null);
                		return;
                	}
                	
                	if (playlist != null) {
                		
                		if (playlist != null) {
                			
			                Intent broadcastIntent = new Intent();

			                broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_LOADED");

			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			                // Stored before the broadcast, so a receiver calling getCurrentPlaylist
			                // gets this playlist.
			                setCurrentPlaylist(playlist);
			                
			                broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);

			                broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", 
			                		playlist.id);

			                broadcastManager.sendBroadcast(broadcastIntent);
                		}
                		
                    } else {
                    	
	                    Intent broadcastIntent = new Intent();

	                    broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                    
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
	                    // ERROR_LOADING, or LOADING when the loader failed.
	                    broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", 
	                    		status.name());
	                    
	                    broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);

	                    broadcastManager.sendBroadcast(broadcastIntent);
                    
                    }
                    
            	} else {

            		// Reached for a missing or empty file name.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		
            	}
                
            } else if ("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.action.EXPAND".equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = getCurrentPlaylist();
            	
            	if (playlist != null) {
            	
	            	String id = playlist.id;
	            	
	            	// An absent id extra reads as 0, which getStringArray rejects with
	            	// NotFoundException; that leaves expandedPlaylist null.
	            	int filesArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
	
	            	// A null file name passes the empty check, so with the flag set, savePlaylist
	            	// gets null and reports ERROR_SAVING.
	            	boolean saveAfterExpanding = 
	            			!("".equals(fileName)) && 
	            			intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	
	            	Playlist expandedPlaylist = null;
	            	
	            	// Checked before any resources are read.
	            	if (cancelled) {
	            		
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            		
	            	} else if (playlist != null) {
		            	
		            	Resources resources = getResources();
		            	
		            	if (resources != null) {
		            		playlistExpander = 
		            				new Playlist.PlaylistExpander(playlist.id, playlist.name);
		            		
		            		if (playlistExpander != null) {
		            			
		            			try {
		            				String[] filenames = resources.getStringArray(filesArrayId);
		            				String[] titles = resources.getStringArray(titlesArrayId);
		            				String[] descriptions = resources.getStringArray(descriptionsArrayId);
		            				String[] trackTypes = resources.getStringArray(trackTypesArrayId);
	
		            				// The expander is built from only the id and name, so the
		            				// other metadata is copied across by hand.
		            				playlistExpander.author = playlist.author;
		            				playlistExpander.description = playlist.description;
		            				playlistExpander.category = playlist.category;
		            				playlistExpander.creator = playlist.creator;
	
		            				expandedPlaylist = 
		            						playlistExpander
		            					.expand(filenames, titles, 
			        						descriptions, trackTypes).build();
		            			} catch (Resources.NotFoundException e) {
		            				// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
		            			}
		            		}
		            	}
	            	}
	            	
	            	// A cancelled expander ends the request as CANCELLED_EXPANDING, even if a
	            	// playlist was built.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, id);
	            		return;
	            	}
	            	
	                if (expandedPlaylist != null) {
	
	                	setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
	                	
	                	if (expandedPlaylist != null) {
	                		
			                Intent broadcastIntent = new Intent();
		
			                broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
			                // Stored before the broadcast, so a receiver calling
			                // getCurrentPlaylist gets the expanded playlist.
			                setCurrentPlaylist(expandedPlaylist);
			                
			                broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", 
			                		expandedPlaylist.id);
			
			                broadcastManager.sendBroadcast(broadcastIntent);
	                	}
		                
		                // The save runs within the same request, so PLAYLIST_EXPANDED goes out
		                // before PLAYLIST_SAVED and the status moves on from EXPANDED.
		                if (saveAfterExpanding)
		                	savePlaylist(expandedPlaylist, fileName);
	                	
	                } else {
	
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, id);
	                }
	                
            	} else {
            		
            		// No playlist has been loaded, so the ERROR broadcast carries neither a file
            		// name nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
                
            } else if ("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.action.SAVE".equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);

            	// savePlaylist sets SAVING again and turns a null playlist into ERROR_SAVING.
            	Playlist playlist = getCurrentPlaylist();

            	String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            	
            	savePlaylist(playlist, fileName);
            	
            } else if ("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.action.CANCEL".equals(action)) {	
            	// Cancelling is handled in onStartCommand
            }
            
        }
		
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL acts at
	 * once instead of waiting behind a running request.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null && "com.renbelix.narodnamuzika.Radio194746.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	cancelled = true;
    		
        	if (playlistLoader != null)
        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    		if (playlistExpander != null)
    			playlistExpander.cancel();
    					
    		stopSelf();
    		
        }
    	
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        int startedId = super.onStartCommand(intent, flags, startId);
        
        return startedId;
    }
	
    
}
