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
 * Handles load, expand and save requests one at a time on a single worker thread. Cancellation
 * cannot wait in that queue, so it is intercepted in onStartCommand on the main thread.
 */
public class Radio195545_PlaylistManager extends IntentService {

    /**
     * An IntentService must always have a constructor that calls the super constructor.
     * The string supplied to the super constructor is used to give a name to the IntentService's
     * background thread.
     */
    public Radio195545_PlaylistManager() {
        super("Radio195545_PlaylistManager");
    }

    /**
     * Action to load and return a playlist.
     */
    static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195545.PlaylistManager.action.LOAD";

    /**
     * Action to add the tracks from resource arrays to the most recently loaded playlist.
     */
    static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195545.PlaylistManager.action.EXPAND";

    /**
     * Action to save a playlist.
     */
    static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195545.PlaylistManager.action.SAVE";

    /**
     * Action to cancel ongoing loading and expansion operations.
     */
    static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195545.PlaylistManager.action.CANCEL";

    /**
     * Broadcast posted when a playlist has been loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195545.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast posted when a playlist could not be loaded.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast posted when a playlist has been expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast posted when a playlist has been saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195545.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast posted on any error.
     */
    static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195545.PlaylistManager.broadcast.ERROR";

    /**
     * The parameter key for the name of a playlist file to be loaded, saved, or expanded.
     * Used in the ACTION_LOAD, ACTION_EXPAND, and ACTION_SAVE Intents.
     */
    static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";

    /**
     * The parameter key for the resource id of a set of media files to be added to the most recently loaded or expanded playlist.
     * Used in the ACTION_EXPAND Intent.
     */
    static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";

    /**
     * The parameter key for the resource id of the set of titles corresponding to those in EXTRA_FILES_RES_ID.
     * Used in the ACTION_EXPAND Intent.
     */
    static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * The parameter key for the resource id of the set of descriptions corresponding to those in EXTRA_FILES_RES_ID.
     * Used in the ACTION_EXPAND Intent.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * The parameter key for the resource id of the set of track types corresponding to those in EXTRA_FILES_RES_ID.
     * Used in the ACTION_EXPAND Intent.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The parameter key indicating that the most recently expanded playlist should be saved.
     * Used in the ACTION_EXPAND Intent.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The parameter key for the id of a playlist.
     * Used in BROADCAST_* Intents.
     */
    static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The parameter key for the status of the playlist manager -- UNKNOWN, LOADING, EXPANDING, SAVING,
     * CANCELLED_*, or ERROR_*.
     */
    static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

    /**
     * The parameter key for the number of milliseconds after which a playlist is considered to be
     * stale and must be refreshed.
     * Used in the ACTION_LOAD Intent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Status is persisted in this preferences file so that other components can query it through
     * readStatus without holding the service.
     */
    private static final String PREF_FILENAME =
            "com.renbelix.narodnamuzika.Radio195545.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so that it outlives each service instance: expand and save always act on whatever the
     * last successful load or expand left here, and null means nothing has been loaded yet.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Replaced on the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL and never reset within this instance.
     */
    private volatile boolean cancelled;

    // This Intent is used to load a playlist.
    static Intent createLoadIntent(Context from, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, from,
                Radio195545_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a saved playlist is accepted however old
        // it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // never stale
        return intent;
    }

    // This method loads a playlist from a playlist file.  Returns the loaded playlist if it was
    // found and was loaded successfully and is not stale.  Otherwise, returns null.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // Check to see if load was cancelled or was interrupted.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // A negative value means the file's timestamp lies in the future and is treated as
                // stale. With a maximum of 86,400,000 ms and a file written 25 h before the start,
                // elapsed is 90,000,000 and the playlist is stale.
                long elapsedTimeMillis = startTimeMillis - loader.timestamp;
                // A stale playlist returns null, so the caller broadcasts NOT_LOADED carrying
                // status STALE.
                if (maxAgeMillis > 0L && (elapsedTimeMillis < 0L || elapsedTimeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // This must stay ahead of the IOException catch, because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // This method reads the current status of the playlist manager from the SharedPreferences.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREF_FILENAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING plus
     * an error broadcast, the same outcome as an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Build and send a broadcast Intent to communicate that the playlist has been saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (! success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the status is stored before any broadcast that follows.
     * Receivers calling readStatus therefore see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Write the status to the SharedPreferences.
        SharedPreferences settings = this.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, this.status.name());
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers must call setStatus before this. Null
     * arguments are simply left out of the Intent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Build and send a broadcast Intent to communicate the error.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoading = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    /**
     * EXPANDING counts as saving too, because an expand may end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSaving = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }
        return isSaving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any onHandleIntent runs, because every branch broadcasts through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active save is allowed to finish. Loading is cancelled only when the status is not
        // SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than 24 h (86,400,000 ms) is treated as
                // stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading because loadPlaylist returns null both when cancelled and
                // when it fails. Cancellation takes precedence over both other outcomes.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Build and send a broadcast Intent to communicate playlist loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so receivers calling getLastPlaylist see the new
                        // playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Build and send a broadcast Intent to communicate playlist not loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = "";
                int filesResId = 0;
                int titlesResId = 0;
                int descrsResId = 0;
                int typesResId = 0;
                String filename = "";
                boolean saveAfterExpanding = false;

                // Read once so the whole expansion works on one snapshot. Expansion requires an
                // earlier successful load or expand.
                Playlist prev = lastPlaylist;
                if (prev == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = prev.id;
                // All four resource ids are expected. A missing extra leaves the id at 0.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descrsResId);
                typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, typesResId);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, and savePlaylist then ends in ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, prev.id);
                    return;
                } else {
                    if (prev == null) {
                        playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // The expanded playlist keeps the previous id, title and metadata, so
                            // receivers see the same playlist with more tracks.
                            expander = new Playlist.PlaylistExpander(prev.id, prev.name);
                            if (expander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descrs = res.getStringArray(descrsResId);
                                    String[] types = res.getStringArray(typesResId);

                                    expander.description = prev.description;
                                    expander.author = prev.author;
                                    expander.creator = prev.creator;
                                    expander.category = prev.category;
                                    Playlist.PlaylistExpander expander_result = expander.expand(files, titles, descrs, types);
                                    playlist = expander_result.build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data ends as ERROR_EXPANDING
                                    playlist = null;
                                }
                            }
                        }
                    }
                }

                // A cancel that arrives during addTracks or build overrides any result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the previous playlist, not the newly built one.
                    AudioService.onPlaylistExpanded(prev);
                    if (playlist != null) {
                        // Build and send a broadcast Intent to communicate playlist expanded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Later EXPAND and SAVE requests now build on the expanded playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // This runs after the EXPANDED broadcast, and savePlaylist then moves the
                    // status on to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the last loaded or expanded playlist; the Intent supplies only the
                // filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the Intent is queued, so a cancel reaches a load or expand
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy also cancels the loader and expander. The CANCEL
                // Intent itself is still passed to super and reaches onHandleIntent as a no-op.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
