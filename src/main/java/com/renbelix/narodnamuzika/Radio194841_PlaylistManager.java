/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is young enough, EXPAND builds a fuller playlist from string-array resources named in
 * the intent, and SAVE writes the shared current playlist to a file. Each action records its
 * progress through setStatus, which keeps a volatile field and a SharedPreferences entry in step,
 * so the static readStatus helpers can answer without an instance. Results go out as local
 * broadcasts. A successful load or expansion replaces the static currentPlaylist, which EXPAND and
 * SAVE then read. CANCEL is caught in onStartCommand on the main thread, which flags the running
 * loader or expander before the queued intent arrives.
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
 * An {@link IntentService} subclass for loading, expanding and saving the app's playlists.
 *
 */
public class Radio194841_PlaylistManager extends IntentService {
	/**
	 * Replaced on each load or save; read from the main thread by onDestroy and onStartCommand,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each expansion and checked afterwards for cancellation; the main thread may
	 * cancel it while it runs.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrored into SharedPreferences by setStatus, so the static readStatus helpers can read it
	 * without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a service instance. LOAD and EXPAND replace it on success and
	 * setCurrentPlaylist sets it from outside. EXPAND and SAVE take it as their input.
	 */
	private static Playlist currentPlaylist = null;
	
	private static final String LOAD = "com.renbelix.narodnamuzika.Radio194841.PlaylistManager.action.LOAD"; // Loads a playlist file.
	private static final String SAVE = "com.renbelix.narodnamuzika.Radio194841.PlaylistManager.action.SAVE"; // Saves the current playlist to a file.
	private static final String EXPAND = "com.renbelix.narodnamuzika.Radio194841.PlaylistManager.action.EXPAND"; // Expands the current playlist from the app's resources.
	private static final String CANCEL = "com.renbelix.narodnamuzika.Radio194841.PlaylistManager.action.CANCEL"; // Cancels the current operation.
	private static String BROADCAST_PREFIX = "com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast";
	
	private static String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra";

    private static String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    
    private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    
    /**
     * Carries the name of the status field in error and not-loaded broadcasts.
     */
    private static String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static String BCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static String BCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static String BCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static String BCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static String BCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	
    private static String PREFS_NAME = "com.renbelix.narodnamuzika.Radio194841.PlaylistManager";
    /**
     * The status is kept under this one key in a private preferences file, so each setStatus
     * overwrites the last value.
     */
    private static String PREF_STATUS = "STATUS";
    
    /**
     * Default age of a playlist, used when {@link #LOAD} is called if {@link #EXTRA_MAX_AGE_MILLISECS} is not set (1 day).
     */
    private static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    
	/**
	 * The name passed to super labels the IntentService worker thread.
	 */
	public Radio194841_PlaylistManager() {
		super("Radio194841_PlaylistManager");
	}
	
	/**
	 * Creates an intent that loads a playlist file.
	 *
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(LOAD, null, ctx, Radio194841_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the file whatever its age, so a load started
		// with this intent never ends STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file loads, is not cancelled and is young enough. Every
	 * other outcome returns null: with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * caller's LOADING left in place when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
        
	        try {
	        	long time = System.currentTimeMillis();
	        	loader.load(this, fileName);
	        	
	        	// Stop without a new status when the load was cancelled or failed.
	        	if(loader.isCancelled() || loader.hasFailed()) {
	        		return playlist;
	        	}
	        	
	        	// Example: with the default max age of 86,400,000 ms, a file stamped 90,000,000 ms
	        	// before time is over the limit and is STALE. A timestamp later than time gives a
	        	// negative age, which is also rejected.
	        	long age = time - loader.timestamp;
	        	// A max age of zero or less accepts a playlist of any age.
	        	boolean loadFromFile = (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs));
	        
	        	if(loadFromFile) {
	        		playlist = loader.getPlaylist(this); 
	        		setStatus(PlaylistStatus.FRESH);
	        		
	        		// AudioService hears about the playlist before onHandleIntent sends the loaded
	        		// broadcast.
	        		AudioService.onPlaylistLoaded(playlist);
	        	}
	        	else {
	        		setStatus(PlaylistStatus.STALE);
	        	}
	        	
	        	return playlist;
	        }
	        
	        catch(FileNotFoundException e) {
	        	newStatus = PlaylistStatus.NOT_FOUND;
	        }
	        
	        catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
	        
	        // Reached only through one of the catches, so newStatus is non-null here.
	        setStatus(newStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(settings != null) {
			if(settings.contains(PREF_STATUS)) {
				String statusName = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				newStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return newStatus;
	}
	
	/**
	 * The returned text begins every action and broadcast name in this class; the extra names use
	 * a different prefix.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194841.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success sends the saved broadcast with the filename. A new loader wraps the
	 * playlist and replaces any earlier one.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean ok = false;
		
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null) {
				try {
					loader.save(this, fileName);
					ok = true;
					
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
				
				// If there are any problems...
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// setStatus must run before broadcastError, because broadcastError reads the status field
		// into the broadcast.
		if(!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null); 
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {		
    	status = newStatus;
    	// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
    	// A null newStatus would throw on name().
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if(settings != null) {
           SharedPreferences.Editor editor = settings.edit();
           
           if(editor != null) {
        	   editor.putString(PREF_STATUS, newStatus.name());
        	   editor.commit();
           }
        }
    }
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must allow for
	 * either one being absent.
	 */
	private void broadcastError(String fileName, String resultExtra) {
		Intent broadcast = new Intent();
		broadcast.setAction(BCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if(fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if(resultExtra != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, resultExtra);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so any context of the app can call
	 * them without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, because onHandleIntent and its helpers send every
		// result through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save is not marked cancelled.
		// An expander is cancelled either way.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action sets its starting status first, so readStatus reports LOADING, EXPANDING or
		// SAVING while the work runs.
		if (intent != null) {
			final String action = intent.getAction();
			
			if(LOAD.equals(action)) {
				status = PlaylistStatus.LOADING;
				setStatus(status);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without the max-age extra falls back to one day, 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// Filename not set.
				if(fileName == null || "".equals(fileName)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(fileName, null);
				}
				
				else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if(cancelled || 
				    (loader != null && loader.isCancelled()) || 
				    (expander != null && expander.isCancelled())) {
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(fileName, null);
					}
					else if(playlist == null) {	
						// status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed.
						Intent loadedBroadcast = new Intent();
						loadedBroadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
						loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedBroadcast.putExtra(EXTRA_STATUS, status.name());
						loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(loadedBroadcast);
					}
					else {
						Intent loadedBroadcast = new Intent();
						loadedBroadcast.setAction(BCAST_PLAYLIST_LOADED);
						loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						
						loadedBroadcast.putExtra(EXTRA_FILENAME, fileName);
						loadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedBroadcast);
					}
				}
			}
			
			else if(EXPAND.equals(action)) {
				status = PlaylistStatus.EXPANDING;
				setStatus(status);
				Playlist playlist = null;
				boolean saveAfterExpand = false;
			
				// EXPAND works on the playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist; without one it fails at once.
				Playlist original = currentPlaylist;
				
				if(original == null) {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
				
				else {
					String playlistID = original.id;
				    // A missing resource id defaults to 0, which getStringArray rejects with
				    // Resources.NotFoundException, so the playlist stays null.
				    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// Save after expanding, unless the filename is empty.
					if(!"".equals(fileName))
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					playlist = null;
					
					// Expand the playlist.
					if(cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, original.id);
						return;
					}
					else if(original != null) {
						Resources res = getResources();
						
						if(res != null) {
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							if(expander != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								
								try {
									files = res.getStringArray(filesResID);
									titles = res.getStringArray(titlesResID);
									descriptions = res.getStringArray(descriptionsResID);
									trackTypes = res.getStringArray(trackTypesResID);
								
									// Read once into a local, so the setup and the expand call all
									// use the same expander.
									Playlist.PlaylistExpander currentExpander = expander;
									currentExpander.author = original.author;
									currentExpander.description = original.description;
									currentExpander.category = original.category;
									currentExpander.creator = original.creator;
							
									playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e) {
									// missing track data leaves playlist null: ERROR_EXPANDING
								}
							}
						}
					}
					
					if(expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistID);
					}
					else if(playlist != null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);
						
						// AudioService is given the original playlist, while currentPlaylist below
						// becomes the expanded one.
						AudioService.onPlaylistExpanded(original);
						
						// playlist is not NULL
						if(playlist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(BCAST_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedBroadcast);
						}
					
						// Saving runs in the same worker call, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpand) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistID);
					}
				}
			}
			
			else if(SAVE.equals(action)) {
				status = PlaylistStatus.SAVING;
				setStatus(status);
				Playlist playlist = null;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// SAVE always writes the shared current playlist; if it is null, savePlaylist ends
				// in ERROR_SAVING.
				playlist = currentPlaylist;
				
				savePlaylist(playlist, fileName);
			}
			
			else if(CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
			
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			
			// Runs on the main thread before the intent is queued, so it reaches work already
			// running on the worker thread. The CANCEL intent is still passed to super below, and
			// onHandleIntent ignores it.
			if(CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels whatever loader or expander is still
				// pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
