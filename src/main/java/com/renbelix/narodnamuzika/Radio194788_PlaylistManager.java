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
public class Radio194788_PlaylistManager extends IntentService 
{
	/**
	 * PREFIX must keep its trailing dot, because SHARED_PREFS_NAME is built by cutting off the
	 * last character.
	 */
	public static final String PREFIX = "com.renbelix.narodnamuzika.Radio194788.PlaylistManager.";

	// prefix of the extras, which differs from PREFIX
	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

	/**
	 *	Broadcasts fired by this Service 
	 */
	public static final class Broadcasts {
		public static final String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
		public static final String ERROR = PREFIX + "broadcast.ERROR";
	};
	
	/**
	 *	Extras sent along the broadcasts
	 */
	public static final class Extras {
		public static final String STATUS = EXTRA_PREFIX + "STATUS";						//for PLAYLIST_NOT_LOADED and ERROR
		public static final String FILENAME = EXTRA_PREFIX + "FILENAME";					//for PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED and ERROR
		public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";				//for PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR
	};
	
	/*
	 * Actions recognized by this IntentService
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";				//expand Playlist previously loaded
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/*
	 * Extras we need to handle the actions above
	 */
	protected static final class ExtrasIn {
		public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
		public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	};

	/**
	 * This drops the trailing dot of PREFIX, so "...PlaylistManager." becomes
	 * "...PlaylistManager".
	 */
	private final static String SHARED_PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * This is static so it outlives each service instance. EXPAND and SAVE read it, and they fail
	 * with an ERROR broadcast while it is null.
	 */
	private static Playlist loadedPlaylist = null;						//the Playlist loaded
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;			//used to load and to save the playlist
	private volatile Playlist.PlaylistExpander playlistExpander;		//used to expand the playlist once it's been loaded
	/**
	 * Only onStartCommand sets this, and it stays true for the rest of this instance; CANCEL also
	 * calls stopSelf.
	 */
	private volatile boolean cancelled;									//set when a CANCEL action arrives
	
	private LocalBroadcastManager broadcastManager;
	
	// Creates and returns an Intent to load a playlist
	static Intent createLoadIntent(Context context, String filename) {
		
		// A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
		// onHandleIntent applies only when the extra is absent.
		Intent iLoadPlaylist = new Intent(ACTION_LOAD, null, context, Radio194788_PlaylistManager.class);
		iLoadPlaylist.putExtra(ExtrasIn.FILENAME, filename);
		iLoadPlaylist.putExtra(ExtrasIn.MAX_AGE_MILLISECS, 0L);
		return iLoadPlaylist;
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or I/O error. On cancel or failure
	 * the status is left as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;
		
		try {
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);

			/*
			 * If the load was cancelled or failed, don't pursue any further
			 */
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return playlist;

			/*
			 * If the playlist was successfully loaded and it's not too old, we're done
			 * If it's too old, we'll leave it up to the caller to decide
			 */
			long age = now - playlistLoader.timestamp;
			// A zero or negative maxAge disables the check, and a timestamp in the future counts
			// as stale. For example, with maxAge 86,400,000 a file 25 hours old has age 90,000,000
			// and is STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			else {
				playlist = playlistLoader.getPlaylist(this); 
			}
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService hears of the playlist before onHandleIntent stores it in loadedPlaylist
			// and broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} 
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// helper method to read the last write status from the shared Preferences
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {

		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctxWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (pref == null)
			return ret;
		
		if (pref.contains(PREF_STATUS))
			ret = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// These checks run before SAVING is written, so bad input goes straight to ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// While status is SAVING, onDestroy leaves this loader running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		
		try {
			playlistLoader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);

			//broadcast an intent for the receivers interested in knowing when the file was saved
			Intent i = new Intent();
			i.setAction(Broadcasts.PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(Extras.FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status is kept both in the field and in shared preferences so readStatus callers can see
	 * it. commit() writes synchronously, so the new value is readable once this returns.
	 */
	private void setStatus(PlaylistStatus s) {

		status = s;
		
		SharedPreferences pref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (pref == null)
			return;
		
		SharedPreferences.Editor editor = pref.edit();
		if (editor != null) {
			editor.putString(PREF_STATUS, s.name());
			editor.commit();
		}
	}
	
	/**
	 * The STATUS extra carries the current field, so call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent i = new Intent();
		i.setAction(Broadcasts.ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Extras.STATUS, status.name());
		if (filename != null)
			i.putExtra(Extras.FILENAME, filename);
		if (playlistId != null)
			i.putExtra(Extras.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	//just a getter
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		
		PlaylistStatus currentStatus = readStatus(ctxWrapper); 
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		
		PlaylistStatus currentStatus = readStatus(ctxWrapper); 
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	//constructor
	public Radio194788_PlaylistManager() {
		super("Radio194788_PlaylistManager");
	}

    @Override
    public void onCreate(){
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	
    	/*
    	 * Handles preemption of the PlaylistLoader by cancelling it
    	 * Don't do that if we're in the middle of a SAVE operation
    	 */
    	if (status != PlaylistStatus.SAVING && 
    			playlistLoader != null && 
    			(playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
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

		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
	        
	        String filename = intent.getStringExtra(ExtrasIn.FILENAME);
	        // The default is 24 * 3600 * 1000 = 86,400,000 ms, used only when the extra is
	        // missing.
	        long maxAge = intent.getLongExtra(ExtrasIn.MAX_AGE_MILLISECS, 24 * 3600 * 1000L);	//1 day

	        //do the work. load the Playlist
	        if (filename == null || "".equals(filename)) {
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
	            return;
	        }
			Playlist newPlaylist = loadPlaylist(filename, maxAge);
			
	        //stop here if the user cancelled the load or another operation preempted it
	        if (cancelled || 
	        		(playlistLoader != null && playlistLoader.isCancelled()) ||
	        		(playlistExpander != null && playlistExpander.isCancelled())) {
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	broadcastError(filename, null);
	            return;
	        }
	        
	        //report the result of the loading operation to all parties interested
	        if (newPlaylist != null) {
		        Intent i = new Intent();
	        	i.setAction(Broadcasts.PLAYLIST_LOADED);
	        	i.addCategory(Intent.CATEGORY_DEFAULT);
	        	loadedPlaylist = newPlaylist;
				i.putExtra(Extras.FILENAME, filename);
				i.putExtra(Extras.PLAYLIST_ID, newPlaylist.id);
	    		broadcastManager.sendBroadcast(i);
	        }
	        else {
		        Intent i = new Intent();
	        	i.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
	        	i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when the
				// loader failed without an exception.
				i.putExtra(Extras.STATUS, status.name());
				i.putExtra(Extras.FILENAME, filename);
	    		broadcastManager.sendBroadcast(i);
	        }
	        
        	return;
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
	        
	        int filesResId;
	        int titlesResId;
	        int descrsResId;
	        int trackTypesResId;
	        String newFilename;
	        boolean saveAfterExpanding;

	        // The static reference is read once, so a concurrent setCurrentPlaylist cannot change
	        // which playlist gets expanded.
	        Playlist expandingPlaylist = loadedPlaylist;
	        if (expandingPlaylist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	            return;
	        }
	        
	        String playlistId = expandingPlaylist.id;
	        // Missing resource ids default to 0, and getStringArray(0) throws
	        // Resources.NotFoundException.
	        filesResId = intent.getIntExtra(ExtrasIn.FILES_RES_ID, 0);
	        titlesResId = intent.getIntExtra(ExtrasIn.TITLES_RES_ID, 0);
	        descrsResId = intent.getIntExtra(ExtrasIn.DESCRIPTIONS_RES_ID, 0);
	        trackTypesResId = intent.getIntExtra(ExtrasIn.TRACK_TYPES_RES_ID, 0);
	        newFilename = intent.getStringExtra(ExtrasIn.FILENAME);
	        // A null filename passes this test, and savePlaylist then rejects it with
	        // ERROR_SAVING.
	        saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(ExtrasIn.SAVE_AFTER_EXPANDING, false);

	        //do the work 
	        Playlist newPlaylist = null;
			if (cancelled) {
				//cancelled by a CANCEL action
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, expandingPlaylist.id);
	    		return;
			}
			else if (expandingPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.id, expandingPlaylist.name);
					if (playlistExpander != null) {
						try {
							String[] audioFiles = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descrs = res.getStringArray(descrsResId);
							String[] types = res.getStringArray(trackTypesResId);
							playlistExpander.description = expandingPlaylist.description;
							playlistExpander.category = expandingPlaylist.category;
							playlistExpander.author = expandingPlaylist.author;
							playlistExpander.creator = expandingPlaylist.creator;
							newPlaylist = playlistExpander.expand(audioFiles, titles, descrs, types).build();
						}
						catch (Resources.NotFoundException e) {
							// missing track data leaves newPlaylist null: ERROR_EXPANDING
						}
					}
				}
			}
			
			//the Expand() operation may have also been cancelled from the activity
	        if (playlistExpander != null && playlistExpander.isCancelled()) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, playlistId);
	            return;
	        }
	        
	        if (newPlaylist != null) {
	            setStatus(PlaylistStatus.EXPANDED);
	            
                // This passes the playlist as it was before expanding, not newPlaylist.
                AudioService.onPlaylistExpanded(expandingPlaylist);

	            if (newPlaylist != null) {
			        Intent i = new Intent();
		        	i.setAction(Broadcasts.PLAYLIST_EXPANDED);
		        	i.addCategory(Intent.CATEGORY_DEFAULT);
		        	loadedPlaylist = newPlaylist;
					i.putExtra(Extras.PLAYLIST_ID, newPlaylist.id);
		    		broadcastManager.sendBroadcast(i);
	            }
	            
	            //finally, must now save the expanded Playlist somewhere, if asked to
	            if (saveAfterExpanding) {
	        		// The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
	        		// SAVING, then SAVED or ERROR_SAVING.
	        		savePlaylist(newPlaylist, newFilename);
	            }
	        }
			else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, playlistId);
	            return;
	        }
		}
		else if (ACTION_SAVE.equals(action)) {			
			// SAVING is written before savePlaylist checks its arguments. A null playlist or
			// filename then turns it into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

	        Playlist savingPlaylist;
	        final String filename;
	        
	        savingPlaylist = loadedPlaylist;
	        filename = intent.getStringExtra(ExtrasIn.FILENAME);
	        savePlaylist(savingPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			//handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here on the main thread, because onHandleIntent handles queued
			// intents one at a time and would see it only after the current job ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
		    	if (playlistLoader != null)
		    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	
		    	if (playlistExpander != null)
		    		playlistExpander.cancel();
		    	stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
