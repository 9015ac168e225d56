/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread
 * and reports each outcome with a local broadcast. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences, so the static helpers can read progress from other components.
 * The static lastPlaylist is shared state: a successful load or expansion replaces it, and save
 * and expand work from it, so one of those or setCurrentPlaylist must come first. Cancellation
 * bypasses the queue: onStartCommand flags it on the main thread, and the worker checks the flag
 * and the loader or expander state around each load and expansion.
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

public class Radio195602_PlaylistManager extends IntentService {
	/**
	 * Also serves as the SharedPreferences file name for setStatus and readStatus and as the start
	 * of every action and broadcast string; the extra keys below use a different prefix.
	 */
	private static final String PACKAGE_PREFIX = "com.renbelix.narodnamuzika.Radio195602.PlaylistManager";
	
	/** Action to load playlist. */
    private static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    
    /** Action to save playlist. */
    private static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    
    /** Action to expand playlist. */
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    
    /** Action to cancel running work. */
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
    
    /* Extra params each corresponding to Intent Extra Data */
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /* Extra values each corresponding to Broadcast Extra Data */
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    

    /** Action to indicate playlist loading finished. */
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX
    		+ ".broadcast.PLAYLIST_LOADED";
    
    /** Action to indicate playlist loading failed. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX
    		+ ".broadcast.PLAYLIST_NOT_LOADED";
    
    /** Action to indicate playlist saving finished. */
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX
    		+ ".broadcast.PLAYLIST_SAVED";
    
    /** Action to indicate playlist expansion finished. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX
    		+ ".broadcast.PLAYLIST_EXPANDED";
    
    /** Action to indicate error with processing a playlist. */
    private static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
    
	/**
	 * Static, so it outlives a single service instance and getCurrentPlaylist can hand it to other
	 * components.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel running work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a cancel intent and never cleared in this class, so any load or expand later
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelRequested;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio195602_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;
		try {
			long minTimestampMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled or failed loader yields null without touching status, so it stays at
			// whatever the caller set.
			if (playlistLoader.isCancelled()
					|| playlistLoader.hasFailed())
				return playlist;
			// This is the age of the saved data: with maxAgeMillis 86400000 and a timestamp 25
			// hours old, the age is 90000000, above the limit, so the result is STALE and null; a
			// negative age means a timestamp in the future and also counts as stale.
			long expirationTime = minTimestampMillis
					- playlistLoader.timestamp;
			if (maxAgeMillis > 0L && (expirationTime < 0L || expirationTime > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// Caught ahead of IOException, its superclass, so a missing file is reported as
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Lets other components query progress without binding to the service. A stored name that is
	 * not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			String name = p.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	/**
	 * Adds the trailing dot so callers can match action and broadcast names, which all start with
	 * PACKAGE_PREFIX followed by a dot.
	 */
	public static String getPrefix() {
		return PACKAGE_PREFIX + ".";
	}
	static void setCurrentPlaylist(Playlist pl) {
		lastPlaylist = pl;
	}
	
	/**
	 * A null playlist or a null or empty filename ends the same way as an I/O failure: status
	 * ERROR_SAVING and an error broadcast carrying the filename. The loader goes into the field so
	 * cancel and onDestroy can see it.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME,filename);
				broadcastManager.sendBroadcast(broadcast);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then persists the name with commit, which writes synchronously, so
	 * readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		final SharedPreferences p = getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString("STATUS", st.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell error kinds apart by the STATUS extra, so callers set the status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Radio195602_PlaylistManager() {
        super("Radio195602_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Loader work is cancelled on destruction unless a save is underway, so a save is never
		// marked cancelled here; the expander is cancelled whenever it is still running or
		// pending.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
        	return;
    	final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// Persisted before any checks so isLoadingOrExpanding reports true while this request
        	// is handled.
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A missing extra means a one-day limit; createLoadIntent passes 0, which disables the
        	// age check.
        	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because onStartCommand may flag cancellation from the main
            // thread while loadPlaylist runs; the expander is checked too since a cancel intent
            // stops both.
            if (cancelRequested
            		|| (playlistLoader != null && playlistLoader.isCancelled())
            		|| (playlistExpander != null && playlistExpander.isCancelled()))
            {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }
            if (playlist != null) {
            	if (playlist != null) {
            		final Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		
            		// Stored before broadcasting so a receiver calling getCurrentPlaylist gets
            		// this playlist.
            		lastPlaylist = playlist;
            		
            		broadcast.putExtra(EXTRA_FILENAME,filename);
            		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(broadcast);
            	}
            } else {
        		final Intent broadcast = new Intent();
        		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
        		// the loader failed without throwing.
        		broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
            }
        	return;
        }
        if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saves whatever lastPlaylist holds; a null playlist ends in ERROR_SAVING.
        	savePlaylist(lastPlaylist, filename);
        	return;
        }
        if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
    		Playlist expanded = null;
        	// Expansion builds on the last loaded playlist; without one it fails at once with
        	// ERROR_EXPANDING.
        	Playlist pl = lastPlaylist;
        	if (pl == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	String playlistId = pl.id;
			// Resource ids default to 0, which getStringArray rejects with
			// Resources.NotFoundException, leaving the result null.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		boolean saveAfterwards = false;
    		// A missing filename is null, not empty, so the flag is still read; savePlaylist then
    		// rejects the null name with ERROR_SAVING.
    		if (!"".equals(filename)) {
    			saveAfterwards = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		}
        	if (cancelRequested) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, pl.id);
        		return;
        	} else if (pl != null) {
    			Resources res = getResources();
	    		if (res != null) {
	    			playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
		    		if (playlistExpander != null) {
		    			try {
		    				String[] names = res.getStringArray(filesResId);
		    				String[] titles = res.getStringArray(titlesResId);
		    				String[] descriptions = res.getStringArray(descResId);
		    				String[] types = res.getStringArray(typesResId);
		    				playlistExpander.description = pl.description;
		    				playlistExpander.author = pl.author;
		    				playlistExpander.category = pl.category;
		    				playlistExpander.creator = pl.creator;
		    				expanded = playlistExpander.expand(names, titles, descriptions, types).build();
		    			} catch (Resources.NotFoundException e) {
		    				// missing track data leaves expanded null, reported as ERROR_EXPANDING
		    			}
		    		}
	    		}
        	}
            // A cancel that arrives during expansion takes precedence over any result already
            // built.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            	return;
            }
            if (expanded != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	
            	// AudioService receives the source playlist, while lastPlaylist and the broadcast
            	// below use the expanded one.
            	AudioService.onPlaylistExpanded(pl);
            	
            	if (expanded != null) {
            		final Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		
            		lastPlaylist = expanded;
            		
            		broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            		broadcastManager.sendBroadcast(broadcast);
            	}
            	
            	// Saving runs only after EXPANDED is set and the broadcast sent, and it writes the
            	// expanded playlist, not the source.
            	if (saveAfterwards) {
            		savePlaylist(expanded, filename);
            	}
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
            return;
        }
        // cancellation is handled in onStartCommand
        if (ACTION_CANCEL.equals(action)) {
        	return;
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier intent.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		final String action = intent.getAction();
		if (Radio195602_PlaylistManager.ACTION_CANCEL.equals(action)) {
			cancelRequested = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued through super; onHandleIntent simply returns for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
