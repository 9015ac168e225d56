/*
 * Runs as a background IntentService that handles LOAD, EXPAND and SAVE intents one at a time on
 * its worker thread and reports each outcome through local broadcasts. LOAD reads and parses a
 * playlist file, rejects it if it is older than the requested maximum age, and publishes it in a
 * static field. EXPAND takes that published playlist, fills in tracks from four string-array
 * resources named in the intent, republishes the result and can then save it. SAVE writes the
 * published playlist to a file. Every step records a PlaylistStatus both in a field and in shared
 * preferences, so the static query methods can read it from any context. A CANCEL intent is caught
 * in onStartCommand, before it is queued, and marks the loader and expander cancelled.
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

/** Loads and saves playlists.  Expands playlists that reference external
 *  data (files, titles, descriptions, track types). */

public class Radio194858_PlaylistManager extends IntentService {

    /** Last loaded playlist. */
    private static Playlist sharedPlaylist;

    /** Responsible for loading and saving the playlist. */
    private volatile Playlist.PlaylistLoader loader;

    /** Responsible for replacing external references with actual data. */
    private volatile Playlist.PlaylistExpander expander;

    /** Current playlist status.  Also persisted to Shared Preferences. */
    private volatile PlaylistStatus status;

    /** Set to true to cancel any ongoing operation. */
    private volatile boolean cancelled;

    /**
     * Set in onCreate. Every result broadcast goes through it, so receivers must register with
     * LocalBroadcastManager rather than with the system-wide context.
     */
    private LocalBroadcastManager broadcastManager;

    /** Creates an intent that can be used to tell this class to load a playlist.
     *  @param context       Used to target this service. */
    static Intent createLoadIntent(Context context, String filename) {
        // The action is the prefix plus "action.LOAD", the same string onHandleIntent compares
        // against. Naming the component makes this an explicit intent for this service class.
        Intent i = new Intent(Radio194858_PlaylistManager.getPrefix() +
                "action.LOAD", null, context, Radio194858_PlaylistManager.class);
        // This extra key must match the one onHandleIntent reads. A null or empty name makes the
        // load end as ERROR_LOADING.
        i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the staleness check.
        i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /** Read the status of the playlist manager from persisted storage. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet, for example before the service has
        // handled its first intent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot:
        // "com.renbelix.narodnamuzika.Radio194858.PlaylistManager". setStatus writes to the same
        // file, and both must stay in step.
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().
                substring(0, getPrefix().length() - 1), 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // Enum valueOf throws IllegalArgumentException for text that is not a constant name,
            // so the stored names must match the enum's constants.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Loads a playlist from file and parses it (but does not expand it). */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null unless the file loads, is not cancelled and is fresh enough. Each outcome
        // is recorded as a status rather than thrown, and the caller picks its broadcast from the
        // null result plus that status.
        Playlist playlist = null;
        long now;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file, so the age is measured from the moment
                // loading started.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here. The LOADING status set by
                // onHandleIntent therefore stays in place, and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 (one day), a playlist stamped 90000000
                    // ms before now is STALE and null is returned. A value of 0 skips the check.
                    // When a maximum is set, a timestamp in the future (negative age) also counts
                    // as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Existing playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent publishes it
                        // and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other read errors, so the
                // PLAYLIST_NOT_LOADED broadcast can tell the two cases apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Other read errors are logged and recorded as ERROR_LOADING; null is returned
                // below.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Shared root for action names, broadcast actions and, without the final dot, the preferences
     * file name. Changing it changes all three at once.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio194858.PlaylistManager.";
    }

    /** Used to return a result from a loaded playlist. */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlasts each service instance. It holds the last playlist loaded,
        // expanded or set directly.
        return sharedPlaylist;
    }

    /**
     * These queries read the persisted status, not the field, so callers outside the service see
     * the last state written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE will use, without loading it
     * from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /** Saves the playlist to the specified file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and goes straight to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees the save loader. onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // On success the status becomes SAVED and PLAYLIST_SAVED carries the filename. The
                // early return below keeps the error path from running.
                setStatus(PlaylistStatus.SAVED);
                Intent responseIntent = new Intent();
                responseIntent.setAction(getPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(responseIntent);
                return;
            } catch (IOException e) {
                // A write failure is only logged here, then falls through to the error status and
                // broadcast below.
                e.printStackTrace();
            }
        } // Fall through to error result/notification if false or exception.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences file in one call. commit writes synchronously, so
     * readStatus in another component sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        this.status = status;
        prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /** Send broadcast result indicating error. */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is taken from the current field, so callers set the specific error
        // status first. Filename and playlist id are added only when non-null.
        Intent responseIntent = new Intent();
        responseIntent.setAction(getPrefix() + "broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            responseIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            responseIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor, because the service's Context is attached
        // only once the service is created.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Android instantiates services through a no-argument constructor. IntentService uses the name
     * for its worker thread.
     */
    public Radio194858_PlaylistManager() {
        super("Radio194858_PlaylistManager");
        // Starts as UNKNOWN in memory only. The preferences keep whatever was last written until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch except CANCEL first sets a
     * working status, so the static queries report progress, then ends with a final status and a
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final long maxAgeMillis;
                // Intents built by createLoadIntent carry a maximum age of 0, so only other
                // senders get the one-day default below.
                final String filename = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                maxAgeMillis = intent.getLongExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Without a usable filename nothing is read. The status becomes ERROR_LOADING, and
                // the error broadcast omits the filename if it was null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // playlist will be null if too old, not found or not readable.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // Playlist LOADED
                        if (playlist != null) {
                            Intent responseIntent;
                            // Share the loaded Playlist, with its id in the Intent extra.
                            if (playlist != null) {
                                // Reached only when nothing was cancelled and a playlist came
                                // back. The broadcast carries the filename and the playlist id.
                                responseIntent = new Intent();
                                responseIntent.setAction(getPrefix() +
                                        "broadcast.PLAYLIST_LOADED");
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast, so receivers can call
                                // getCurrentPlaylist as soon as PLAYLIST_LOADED arrives.
                                sharedPlaylist = playlist;
                                responseIntent.putExtra(
                                        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                responseIntent.putExtra(
                                        "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                        } else {
                            // PLAYLIST WAS NOT LOADED
                            Intent responseIntent;
                            // A null result that was not cancelled lands here. The STATUS extra
                            // gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                            // the loader failed without an exception.
                            responseIntent = new Intent();
                            responseIntent.setAction(getPrefix() +
                                    "broadcast.PLAYLIST_NOT_LOADED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            responseIntent.putExtra(
                                    "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            responseIntent.putExtra(
                                    "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                    } else {
                        // LOAD CANCELLED
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // If the service flag, the loader or an expander left from an earlier
                        // EXPAND is cancelled, the result is CANCELLED_LOADING, even when a
                        // playlist was loaded.
                        broadcastError(filename, null);
                    }
                } else {
                    // ERROR
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                // Expansion works on the last published playlist, so a LOAD or setCurrentPlaylist
                // must come first.
                playlist = sharedPlaylist;
                // With no published playlist, this branch ends as ERROR_EXPANDING with neither
                // filename nor id.
                if (playlist != null) {
                    String expandedPlaylistId = playlist.id;
                    // Each resource id defaults to 0 when absent. getStringArray then throws
                    // NotFoundException, and the expansion ends as ERROR_EXPANDING.
                    filesResId = intent.getIntExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving after expansion is honoured only when the filename extra is not
                    // empty. A null filename also passes this test, and savePlaylist then rejects
                    // it with ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                saveAfterExpanding);
                    }
                    // Result of expanding the shared playlist.
                    Playlist expandedPlaylist;
                    // A CANCEL handled before this intent ran stops the expansion here with
                    // CANCELLED_EXPANDING, reported with the playlist id.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new expander starts from the playlist's id and name; its
                                // other descriptive fields are copied in below.
                                expander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.name);
                                if (expander != null) {
                                    // Parallel arrays of strings taken from the resources.
                                    try {
                                        // The four arrays are read as parallel track data, so each
                                        // resource must list the tracks in the same order.
                                        String files[] = resources.getStringArray(filesResId);
                                        String titles[] = resources.getStringArray(titlesResId);
                                        String descriptions[] = resources.getStringArray(descriptionsResId);
                                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                                        // Copy the playlist's data into the expander.
                                        expander.description = playlist.description;
                                        expander.author = playlist.author;
                                        expander.category = playlist.category;
                                        expander.creator = playlist.creator;
                                        // expand takes the four arrays, and build returns the
                                        // Playlist that will replace the shared one.
                                        expandedPlaylist = expander.
                                                expand(files, titles, descriptions, trackTypes).build();
                                    } catch (Resources.NotFoundException e) {
                                        // missing track data ends as ERROR_EXPANDING
                                        expandedPlaylist = null;
                                    }
                                } else {
                                    expandedPlaylist = null;
                                }
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancel during expansion overrides the result: CANCELLED_EXPANDING is
                    // reported even when expandedPlaylist was built.
                    if (expander == null || !expander.isCancelled()) {
                        // Playlist EXPANDED
                        if (expandedPlaylist != null) {
                            // Tell AudioService that the playlist has been expanded.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist as it was before expansion; the
                            // expanded one is published just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent responseIntent;
                                // Share the expanded Playlist, with its id in the Intent extra.
                                responseIntent = new Intent();
                                responseIntent.setAction(getPrefix() +
                                        "broadcast.PLAYLIST_EXPANDED");
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist before the broadcast, so
                                // getCurrentPlaylist returns the expanded one from then on.
                                sharedPlaylist = expandedPlaylist;
                                responseIntent.putExtra(
                                        "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                // Sent before any save, so receivers see PLAYLIST_EXPANDED first,
                                // then PLAYLIST_SAVED or an error.
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs on the same worker thread before the next queued
                                // intent. It moves the status through SAVING to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {
                            // ERROR
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Every null result above lands here, such as missing resources or a
                            // null Resources object. It is reported with the original playlist's
                            // id.
                            broadcastError(null, expandedPlaylistId);
                        }
                    } else {
                        // CANCELLED EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // ERROR: No shared Playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                String filename;
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Saves whichever playlist is published now, whether loaded, expanded or set
                // directly. With none, savePlaylist reports ERROR_SAVING.
                playlist = sharedPlaylist;
                savePlaylist(playlist, filename);
            } else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished loading or expanding, but let a save complete.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is stopped by setting its state directly, while the expander is stopped
            // through its cancel method.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // super.onDestroy ends the worker thread's looper, so the cancellations above are issued
        // before that.
        super.onDestroy();
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued. This lets CANCEL take
     * effect while another intent is still being handled. The CANCEL intent is still queued
     * afterwards and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio194858_PlaylistManager.getPrefix() +
                    "action.CANCEL").equals(action)) {
                // Set before the loader and expander are touched, so an EXPAND that has not
                // started yet also sees the cancellation when it runs.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks for the service to stop whether or not intents
                // are still queued, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
