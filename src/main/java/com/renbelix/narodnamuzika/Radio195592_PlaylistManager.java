/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, playlist id or status
 * name. A load fills the static currentPlaylist, which later expand and save requests read, so a
 * playlist must be loaded (or set through setCurrentPlaylist) before those actions can succeed. An
 * expand builds a new playlist from four string-array resources named in the intent, and can chain
 * a save. Every state change goes both to the volatile status field and to private
 * SharedPreferences, so other components can poll progress through readStatus and the
 * isLoading/isExpanding helpers. Cancel requests skip the queue in onStartCommand and flag the
 * running loader or expander.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195592_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the loaded playlist outlives this service instance and is shared with other
	 * classes through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * in onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request; the load branch checks it after loading, and the expand branch
     * checks it before expanding.
     */
    private volatile boolean cancelled;

	/**
	 * All action and broadcast names share this prefix, while the extras use a shorter prefix of
	 * their own.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195592.PlaylistManager.";
	}
	
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String BR_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BR_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BR_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BR_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BR_ERROR = getPrefix() + "broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used as the staleness limit when a load
	 * intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000l;
		
	public Radio195592_PlaylistManager() {
        super(Radio195592_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a load request for the given file that accepts the stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	String intentName = ACTION_LOAD;
    	Intent intent = new Intent(intentName, null, context, Radio195592_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    	return intent;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
    	// A save in progress is not cancelled here, so destroying the service mid-save does not
    	// abort writing the file; loads and expands that are still pending or running are stopped.
    	if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if(expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the request it should stop; the intent is still
		// passed on and later reaches onHandleIntent, where it does nothing.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
        	return;
        final String action = intent.getAction();
        Intent broadcast;
        if (ACTION_LOAD.equals(action)) {
        	// Status moves to LOADING before validation, so readers of the stored status can see
        	// the request has started.
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(Radio195592_PlaylistManager.EXTRA_FILENAME);
        	// A missing extra falls back to one day; createLoadIntent sends 0, which skips the age
        	// check.
        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        	if(TextUtils.isEmpty(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over any result: even a playlist that loaded is dropped and
            // reported as CANCELLED_LOADING.
            if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
            }
            if(playlist != null) {
                if (playlist != null) {
	                broadcast = new Intent();
	                broadcast.setAction(BR_PLAYLIST_LOADED);
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	                // Published before the broadcast is sent, so receivers can fetch it through
	                // getCurrentPlaylist.
	                currentPlaylist = playlist;

	                broadcast.putExtra(EXTRA_FILENAME, filename);
	                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                broadcast = new Intent();
                broadcast.setAction(BR_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why nothing loaded, for example STALE when the
                // file was too old or NOT_FOUND when it did not exist.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
        	String filename = intent.getStringExtra(Radio195592_PlaylistManager.EXTRA_FILENAME);
        	// Saves whatever playlist was last loaded, expanded or set; null makes savePlaylist
        	// report ERROR_SAVING.
        	Playlist playlist = currentPlaylist;
        	savePlaylist(playlist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = currentPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if(playlist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            playlistId = playlist.id;
            // Absent resource ids default to 0, which getStringArray rejects with
            // Resources.NotFoundException, ending in ERROR_EXPANDING.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saving is chained only when the flag is set and the filename is not empty; a null
        	// filename still passes this test and is then refused by savePlaylist with
        	// ERROR_SAVING.
        	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
            } else if(playlist != null) {
                Resources res = getResources();
                if(res != null) {
                    // perform expand work - populating all the tracks
                	expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                	if(expander != null) {
	                    try {
		                    String[] files = res.getStringArray(filesResId);
		                    String[] titles = res.getStringArray(titlesResId);
	                        String[] descriptions = res.getStringArray(descriptionsResId);
	                        String[] trackTypes = res.getStringArray(trackTypesResId);
	                        // Metadata is copied from the loaded playlist, because the expander is
	                        // constructed from its id and name only.
	                        expander.description = playlist.description;
		    	    		expander.category = playlist.category;
	                		expander.author = playlist.author;
		    	    		expander.creator = playlist.creator;
	                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                    } catch (Resources.NotFoundException e) {
	                    	// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
	                    }
                	}
                }
            }
			// A cancel that arrives during expansion discards the result, which is reported as
			// CANCELLED_EXPANDING with the original playlist id.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
            if(expandedPlaylist != null) {
        		setStatus(PlaylistStatus.EXPANDED);
            	// AudioService receives the playlist as it was before expansion, and is called
            	// before currentPlaylist is swapped for the expanded one.
            	AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
	                broadcast = new Intent();
	                broadcast.setAction(BR_PLAYLIST_EXPANDED);
	                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

	                // Replacing currentPlaylist before broadcasting means a chained or later
	                // ACTION_SAVE writes the expanded tracks.
	                currentPlaylist = expandedPlaylist;

	                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs after the expanded broadcast, so receivers get
                // BR_PLAYLIST_EXPANDED first and BR_PLAYLIST_SAVED or BR_ERROR afterwards.
                if(saveAfterExpanding)
                	savePlaylist(expandedPlaylist, filename);
            } else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
    }

	/**
	 * Uses status as the success marker: a successful save moves it to SAVED, while an IOException
	 * leaves it at SAVING, which the final check turns into ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || TextUtils.isEmpty(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;					
		}
		
		setStatus(PlaylistStatus.SAVING);

		// The loader is kept in the field so onDestroy can see it; because status is SAVING at
		// that point, onDestroy leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		try {
			loader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BR_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(getStatus() == PlaylistStatus.SAVING) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} 
	}

    /**
     * Returns the stored playlist only when loading succeeded and the playlist is fresh enough,
     * and null otherwise; on null, the status set here (STALE, NOT_FOUND or ERROR_LOADING) says
     * which case occurred, except after a cancelled or failed load, which leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if(loader == null)
    		return playlist;
    	try {
			// The clock is read before loading, so age is measured from the start of the request.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) 
				return playlist;
			long loadedAt = loader.timestamp;
			long age = now - loadedAt;
			// Example: with the one-day default of 86,400,000 ms, a file saved 25 hours earlier
			// has an age of 90,000,000 and is STALE; a timestamp later than now gives a negative
			// age and is also STALE; a maxAge of 0 skips the check.
			if(maxAge > 0l && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);
        	AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	/**
	 * Reads the status last written by setStatus from the shared preferences file, so callers
	 * outside the service can follow progress; it yields UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195592.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null)
			if(sharedPreferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
    private PlaylistStatus getStatus() {
		return status;
	}

	/**
	 * commit writes synchronously, so the stored status is up to date before any broadcast that
	 * follows this call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.renbelix.narodnamuzika.Radio195592.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers answer from the stored status rather than from a live service, so they report
	 * the last state written even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when known,
	 * so receivers must allow either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BR_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
    }
}
