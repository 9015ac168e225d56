/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports results
 * through local broadcasts. Each action sets a PlaylistStatus that is held in a volatile field and
 * also written to SharedPreferences, so the static helpers can read it from any component without
 * a service instance. Loading reads a file through PlaylistLoader and publishes the result as the
 * static current playlist. Expanding builds a new playlist from string-array resources on top of
 * the current one, replaces it, and can then save it. Cancel requests are handled in
 * onStartCommand, which flags the running loader or expander, while onDestroy cancels unfinished
 * work unless a save is underway.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194796_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194796.PlaylistManager.";
    /**
     * EXTRA_FILENAME and EXTRA_FILENAME_BROADCAST resolve to the same key, so both requests and
     * broadcasts read the file name under one name.
     */
    private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.";
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio194796.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions extend the action prefix, e.g. ACTION_PREFIX followed by
     * "broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_PLAYLIST_ID_BROADCAST = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILENAME_BROADCAST = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS_BROADCAST = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Every action and broadcast name in this class starts with this prefix.
     */
    public static String getPrefix() {
	return ACTION_PREFIX;
    }

    // A max age of 0 accepts a saved playlist of any age.
    static Intent createLoadIntent(Context context, String filename) {
	// Explicit intent aimed at this service; the extras are read back in the ACTION_LOAD branch of
	// onHandleIntent.
	Intent intent = new Intent(ACTION_LOAD, null, context, Radio194796_PlaylistManager.class);
	intent.putExtra(EXTRA_FILENAME, filename);
	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return intent;
    }

    /**
     * Set in onCreate; every broadcast from this service goes through it and stays inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Returns UNKNOWN when there are no preferences or no STATUS key; otherwise valueOf maps the
     * stored name back, and throws IllegalArgumentException for a name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if(sharedPrefs == null) {
	    return status;
	}
	if(sharedPrefs.contains("STATUS")) {
	    status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	return status;
    }
    /**
     * Written on the worker thread and read when building broadcasts; mirrors the persisted STATUS
     * value.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field changes first; commit() then writes synchronously, so a static reader sees the new
     * status as soon as this returns. With no preferences or editor only the field changes.
     */
    private void setStatus(PlaylistStatus newStatus) {
	status = newStatus;
	SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if(sharedPrefs == null) {
	    return;
	}
	SharedPreferences.Editor editor = sharedPrefs.edit();
	if(editor == null) {
	    return;
	}
	editor.putString("STATUS", newStatus.name());
	editor.commit();
    }

    /**
     * These helpers read the persisted status, not the field, so callers need only a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus status = readStatus(contextWrapper);
	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Volatile because onStartCommand writes them on the main thread while onHandleIntent reads
     * them on the worker thread; cancelled is only ever set to true.
     */
    volatile private boolean cancelled = false;
    volatile private PlaylistLoader loader = null;
    volatile private PlaylistExpander expander = null;

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable; only a fresh load yields
     * a playlist and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	Playlist loadedPlaylist = null;
	loader = new PlaylistLoader();
	if(loader != null) {
	    try {
		// Time is taken before loading, so the age is measured from the start of the load.
		long currTime = System.currentTimeMillis();
		loader.load(this, filename);
		if(loader.isCancelled() || loader.hasFailed()) {
		    // Cancelled or failed, nothing to return.
		} else {
		    long playlistAge = currTime - loader.timestamp;
		    // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age exceeds the
		    // limit and the result is STALE; a timestamp in the future gives a negative age, also
		    // STALE; maxAgeMillis 0 skips the check.
		    if(maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
			setStatus(PlaylistStatus.STALE);
		    } else {
			loadedPlaylist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		    }
		}
	    } catch(FileNotFoundException e) {
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch(IOException e) {
		e.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return loadedPlaylist;
    }

    /**
     * A null playlist or a null or empty name skips saving; that and an IOException both fall
     * through to ERROR_SAVING plus an error broadcast, while success returns early after
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	boolean error = false;
	if(playlist == null) {
	    error = true;
	} else if(filename == null) {
	    error = true;
	} else if("".equals(filename)) {
	    error = true;
	}
	if(!error) {
	    setStatus(PlaylistStatus.SAVING);
	    // Replacing loader lets a cancel request reach the save, though onDestroy leaves it alone
	    // while the status is SAVING.
	    loader = new PlaylistLoader(playlist);
	    if(loader != null) {
		try {
		    loader.save(this, filename);
		    setStatus(PlaylistStatus.SAVED);

		    Intent intent = new Intent();
		    intent.setAction(BROADCAST_PLAYLIST_SAVED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
		    broadcastManager.sendBroadcast(intent);
		    return;
		} catch(IOException e) {
		    e.printStackTrace();
		}
	    }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(filename, null);
    }

    /**
     * Shared by every instance and caller; a successful load sets it and a successful expansion
     * replaces it.
     */
    static private Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
	Radio194796_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    /**
     * The status name lets a receiver tell apart ERROR_LOADING, CANCELLED_EXPANDING and the rest;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS_BROADCAST, status.name());
	if(filename != null) {
	    intent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
	}
	if(playlistId != null) {
	    intent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, playlistId);
	}
	broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
	super.onCreate();
	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A save in progress is left running when the service is destroyed; a loader or expander still
	// pending or running is cancelled.
	if(status != PlaylistStatus.SAVING) {
	    if(loader != null) {
		if(loader.isPending() || loader.isRunning()) {
		    loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
	    }
	}
	if(expander != null) {
	    if(expander.isPending() || expander.isRunning()) {
		expander.cancel();
	    }
	}
	super.onDestroy();
    }

    public Radio194796_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio194796_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if(intent == null) {
	} else if(ACTION_LOAD.equals(intent.getAction())) {
	    setStatus(PlaylistStatus.LOADING);
	    boolean error = false;
	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    // Defaults to one day
	    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	    if(filename == null) {
		error = true;
	    } else if("".equals(filename)) {
		error = true;
	    }
	    if(error) {
		setStatus(PlaylistStatus.ERROR_LOADING);
		broadcastError(filename, null);
	    } else {
		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		// Checked after loading returns, so a cancel that lands mid-load yields CANCELLED_LOADING
		// even if a playlist came back.
		if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);
		} else if(playlist == null) {
		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    broadcastIntent.putExtra(EXTRA_STATUS_BROADCAST, status.name());
		    broadcastIntent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
		    broadcastManager.sendBroadcast(broadcastIntent);
		} else {
		    if(playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before broadcasting so a receiver calling getCurrentPlaylist sees the new
			// playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME_BROADCAST, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		    }
		}
	    }
	} else if(ACTION_EXPAND.equals(intent.getAction())) {
	    setStatus(PlaylistStatus.EXPANDING);
	    // Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist mid-expansion.
	    Playlist playlist = currentPlaylist;
	    if(playlist == null) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
	    } else {
		String playlistId = playlist.id;
		// An absent id defaults to 0, which names no resource; getStringArray then throws
		// NotFoundException and the expansion ends as ERROR_EXPANDING.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// An empty name disables saving even when requested; a null name still reaches
		// savePlaylist, which reports ERROR_SAVING.
		boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		Playlist expandedPlaylist = null;
		if(cancelled) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlist.id);
		    return;
		} else {
		    Resources res = getResources();
		    if(res != null) {
			expander = new PlaylistExpander(playlist.id, playlist.name);
			if(expander != null) {
			    try {
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				PlaylistExpander currentExpander = expander;
				// Metadata is copied from the source playlist so the expanded one keeps it.
				currentExpander.author = playlist.author;
				currentExpander.category = playlist.category;
				currentExpander.description = playlist.description;
				currentExpander.creator = playlist.creator;
				expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
			    } catch(Resources.NotFoundException e) {
				// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
			    }
			}
		    }
		}
		// Cancellation outranks success: a playlist built just before the cancel is discarded.
		if(expander != null && expander.isCancelled()) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, playlistId);
		} else if(expandedPlaylist != null) {
		    setStatus(PlaylistStatus.EXPANDED);
		    AudioService.onPlaylistExpanded(playlist);

		    Intent broadcastIntent = new Intent();
		    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The new playlist is published and broadcast before any save, so receivers hear
		    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
		    currentPlaylist = expandedPlaylist;
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_BROADCAST, expandedPlaylist.id);
		    broadcastManager.sendBroadcast(broadcastIntent);

		    if(saveAfterExpanding) {
			savePlaylist(expandedPlaylist, filename);
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, playlistId);
		}
	    }
	} else if(ACTION_SAVE.equals(intent.getAction())) {
	    // Saves whatever is current; with no current playlist savePlaylist reports ERROR_SAVING.
	    setStatus(PlaylistStatus.SAVING);
	    String filename = intent.getStringExtra(EXTRA_FILENAME);
	    savePlaylist(getCurrentPlaylist(), filename);
	} else if(ACTION_CANCEL.equals(intent.getAction())) {
	    // Handled in onStartCommand()
	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if(intent != null) {
	    if(ACTION_CANCEL.equals(intent.getAction())) {
		cancelled = true;
		if(loader != null) {
		    loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null) {
		    expander.cancel();
		}
		stopSelf();
	    }
	}
	return super.onStartCommand(intent, flags, startId);
    }
}
