/*
 * Loads, expands and saves one shared playlist in the background and reports each outcome by local
 * broadcast. LOAD reads a file through a PlaylistLoader and, on success, stores the result in the
 * static currentPlaylist. EXPAND builds a new playlist from four string-array resources plus that
 * playlist's metadata, then replaces it. SAVE writes currentPlaylist through a new loader. EXPAND
 * and SAVE therefore need an earlier successful LOAD or a setCurrentPlaylist call. The cancel flag
 * and the loader and expander fields are shared between the main thread, which cancels, and the
 * worker thread, which runs the work.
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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand, on the main thread, so it can reach work that is already running. Each status
 * change is also written to shared preferences, so other components can read it through readStatus.
 */
public class Radio194744_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * broadcastError and the NOT_LOADED broadcast send its name, so setStatus must run before
     * them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist survives between service instances. An IntentService stops itself
     * once its queue is empty, and the next intent may be handled by a new instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile so that a CANCEL handled on the main thread sees the loader the worker has just
     * created. savePlaylist also stores its loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true here. Every later LOAD or EXPAND handled by this instance therefore
     * takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public Radio194744_PlaylistManager() {
        super("Radio194744_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads without
     * failing counts as FRESH. An intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent(Action_LOAD, null, context, Radio194744_PlaylistManager.class);
        intent.putExtra(Extra_FILENAME, fileName);
        intent.putExtra(Extra_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Action_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();

            }
        }
        // CANCEL is queued as well; onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Action_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Extra_FILENAME);
                // A missing extra falls back to DEFAULT_MAX_AGE_MILLISECONDS, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(Extra_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);
                // A null or empty name never creates a loader; it goes straight to ERROR_LOADING.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Returns a playlist only on the FRESH path. STALE, NOT_FOUND and
                    // ERROR_LOADING come back as null with the status already set.
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Also checks an expander left over from an earlier EXPAND in this instance. A
                    // cancel that arrived during the load wins over a playlist that did load.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            /* broadcast that playlist has been loaded */
                            if (playlist != null) {
                                final Intent bcast = new Intent();
                                bcast.setAction(Broadcast_PLAYLIST_LOADED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success; after a failed
                                // load, the previous one stays current.
                                currentPlaylist = playlist;
                                bcast.putExtra(Extra_FILENAME, fileName);
                                bcast.putExtra(Extra_PLAYLIST_ID, playlist.id);
                                /* send the broadcast */
                                broadcaster.sendBroadcast(bcast);
                            }
                        } else { //playlist load did not succeed
                            final Intent bcast = new Intent();
                            bcast.setAction(Broadcast_PLAYLIST_NOT_LOADED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status name, so receivers can tell STALE from NOT_FOUND
                            // or ERROR_LOADING.
                            bcast.putExtra(Extra_STATUS, status.name());
                            bcast.putExtra(Extra_FILENAME, fileName);
                            /* send the broadcast */
                            broadcaster.sendBroadcast(bcast);
                        }
                    } else { //cancelled
                        // Any loaded playlist is dropped here, and currentPlaylist is left as it
                        // was.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if (Action_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                @SuppressWarnings("UnusedAssignment") Playlist playlist = null,
                        expandedPlaylist = null;
                @SuppressWarnings("UnusedAssignment") String playlistID = null;
                // Read once into a local so the rest of the expansion works on one playlist, even
                // if setCurrentPlaylist is called meanwhile.
                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // Each ID defaults to 0 when its extra is absent. getStringArray then throws
                    // Resources.NotFoundException, which the catch below turns into
                    // ERROR_EXPANDING.
                    final int filesResID = intent.getIntExtra(Extra_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(Extra_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(Extra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(Extra_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(Extra_FILENAME);
                    // Needs both the flag and a non-empty name. A null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveToFilename) &&
                            intent.getBooleanExtra(Extra_SAVE_AFTER_EXPANDING, false));
                    // A cancel received before expansion starts returns early, without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field, not a local, so CANCEL and onDestroy can reach it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                try {
                                    final String[] fileNames = resources.getStringArray(filesResID);
                                    final String[] titles = resources.getStringArray(titlesResID);
                                    final String[] descriptions = resources.getStringArray(descriptionsResID);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    /*
                                     * hand the current playlist's metadata to the expander
                                     */
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.creator = playlist.creator;
                                    /* build the playlist */
                                    expandedPlaylist = expander.expand(fileNames, titles, descriptions,
                                            trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves expandedPlaylist null: ERROR_EXPANDING
                                }
                            }
                        }
                    }
                    // A cancelled expander outranks a result, so a playlist that was built is then
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            // Status becomes EXPANDED before the broadcast and before any save, so
                            // readers see EXPANDED first.
                            setStatus(PlaylistStatus.EXPANDED);
                            /*
                             * notify the audio service that we have an expanded playlist
                             */
                            AudioService.onPlaylistExpanded(playlist);
                            /* broadcast that playlist has been expanded */
                            if (expandedPlaylist != null) {
                                final Intent bcast = new Intent();
                                bcast.setAction(Broadcast_PLAYLIST_EXPANDED);
                                bcast.addCategory(Intent.CATEGORY_DEFAULT);
                                playlist = expandedPlaylist;
                                // The expanded playlist replaces the shared one, and the broadcast
                                // carries its ID.
                                currentPlaylist = playlist;
                                bcast.putExtra(Extra_PLAYLIST_ID, playlist.id);
                                /* send the broadcast */
                                broadcaster.sendBroadcast(bcast);
                            }
                            /* only save the playlist if it was expanded successfully */
                            if (saveAfterExpanding) {
                                // Runs on the same worker call, so the status moves EXPANDED,
                                // SAVING, then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, saveToFilename);
                            }
                        } else {
                            // Covers missing resource arrays and a null Resources, both of which
                            // leave expandedPlaylist null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Action_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; a null playlist is rejected in savePlaylist with
                // ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String saveToFilename = intent.getStringExtra(Extra_FILENAME);
                savePlaylist(playlist, saveToFilename);
            } else if (Action_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the load began. With
                // maxAgeMillis 86400000 and a file timestamp two days old, ageMillis is 172800000,
                // which exceeds the limit, so the result is STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null without changing the status from
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillis = now - loader.timestamp;
                    /*
                     * with a positive maxAgeMillis, a playlist older than that (or dated in the
                     * future) is STALE; otherwise it is FRESH
                     */
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        /*
                         * notify the audio service that we have a loaded playlist
                         */
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND and not ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Wraps the playlist in a new loader and keeps it in the loader field. Because status is
     * SAVING while it runs, onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    // Reached only if save returns without throwing; an IOException goes to
                    // ERROR_SAVING instead.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent bcast = new Intent();
                    bcast.setAction(Broadcast_PLAYLIST_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(Extra_FILENAME, fileName);
                    /* send the broadcast */
                    broadcaster.sendBroadcast(bcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory field first, because the broadcasts that follow read it. It then
     * persists the name under KEY_PLAYLIST_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_STATUS, status.name());
                // commit is synchronous, so a readStatus call elsewhere sees the new value as soon
                // as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The status is always included. The file name and playlist ID are added only when they are
     * non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String fileName, String playlistID) {
        final Intent bcast = new Intent();
        bcast.setAction(Broadcast_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(Extra_STATUS, status.name());
        if (fileName != null) {
            bcast.putExtra(Extra_FILENAME, fileName);
        }
        if (playlistID != null) {
            bcast.putExtra(Extra_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(bcast);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other components read the playlist that EXPAND and SAVE work on.
     */
    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    /**
     * Lets other components set the playlist that EXPAND and SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN only when no status was ever stored. Otherwise it returns the last value
     * written, even after the service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (preferences != null && preferences.contains(KEY_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(KEY_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    /**
     * True only for EXPANDING, as last written to preferences.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean ret = false;
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    /**
     * True for LOADING or EXPANDING; a later status such as FRESH or STALE makes it false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    /**
     * True for SAVING or EXPANDING, including the SAVING set both by a SAVE intent and by a save
     * after expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean ret = false;
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            ret = true;
        }
        return ret;
    }

    private static final String
            PREFIX = "com.renbelix.narodnamuzika.Radio194744.PlaylistManager.";

    // Preferences
    private static final String
            PREFERENCES_NAME = "com.renbelix.narodnamuzika.Radio194744.PlaylistManager";
    private static final String
            KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private static final long
            DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

    // Actions
    private static final String
            Action_PREFIX = PREFIX + "action.";
    public static final String
            Action_LOAD = Action_PREFIX + "LOAD";
    public static final String
            Action_CANCEL = Action_PREFIX + "CANCEL";
    public static final String
            Action_EXPAND = Action_PREFIX + "EXPAND";
    public static final String
            Action_SAVE = Action_PREFIX + "SAVE";

    // Extras (these use a shorter prefix than actions and broadcasts)
    private static final String
            Extra_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
    public static final String
            Extra_MAX_AGE_MILLISECONDS = Extra_PREFIX + "MAX_AGE_MILLISECS";
    public static final String
            Extra_FILES_RES_ID = Extra_PREFIX + "FILES_RES_ID";
    public static final String
            Extra_TITLES_RES_ID = Extra_PREFIX + "TITLES_RES_ID";
    public static final String
            Extra_DESCRIPTIONS_RES_ID = Extra_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String
            Extra_TRACK_TYPES_RES_ID = Extra_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String
            Extra_FILENAME = Extra_PREFIX + "FILENAME";
    public static final String
            Extra_STATUS = Extra_PREFIX + "STATUS";
    public static final String
            Extra_PLAYLIST_ID = Extra_PREFIX + "PLAYLIST_ID";
    public static final String
            Extra_SAVE_AFTER_EXPANDING = Extra_PREFIX + "SAVE_AFTER_EXPANDING";

    // Broadcasts
    private static final String
            Broadcast_PREFIX = PREFIX + "broadcast.";
    public static final String
            Broadcast_PLAYLIST_LOADED = Broadcast_PREFIX + "PLAYLIST_LOADED";
    public static final String
            Broadcast_PLAYLIST_NOT_LOADED = Broadcast_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String
            Broadcast_PLAYLIST_EXPANDED = Broadcast_PREFIX + "PLAYLIST_EXPANDED";
    public static final String
            Broadcast_PLAYLIST_SAVED = Broadcast_PREFIX + "PLAYLIST_SAVED";
    public static final String
            Broadcast_ERROR = Broadcast_PREFIX + "ERROR";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any handler runs, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* a loader is not cancelled while saving, so that the save may complete */
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Any expander still running or pending is cancelled regardless of status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

}
