/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and rejects it when it is older than a maximum age, EXPAND builds a full playlist
 * from four string-array resources plus the current playlist's properties, and SAVE writes the
 * current playlist to a file. Each job reports its progress through setStatus, which keeps the
 * status both in a field and in shared preferences so that the static helpers can read it from any
 * context. Each job ends with a local broadcast naming its outcome. The static currentPlaylist
 * carries the last loaded or expanded playlist from job to job. CANCEL is handled in
 * onStartCommand on the main thread, where it raises a flag and cancels the loader or expander the
 * worker may be running.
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
 * Asynchronous playlist manager.  Handles loading, saving and expanding playlists.
 */
public class Radio195552_PlaylistManager extends IntentService {

    /**
     * Prefix of the action and broadcast names below, which are written out in full; the extra
     * keys use a different prefix that lacks the Radio195552 part.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195552.PlaylistManager.";
    }

    /**
     * Every result goes out through this LocalBroadcastManager, so only receivers in the same
     * process get it.
     */
    private LocalBroadcastManager broadcaster;

    // Current status of the playlist manager; it is also persisted in the shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // PlaylistLoader object, used in loading playlist files, or in serializing a
    // Playlist into a playlist file.
    private volatile Playlist.PlaylistLoader fileLoader;

    // The expander of the playlist that's currently being expanded.
    private volatile Playlist.PlaylistExpander expander;

    // This flag indicates whether the cancel intent action has been received.
    private volatile boolean cancelled;

    // The current playlist, shared among all Radio195552_PlaylistManager instances.
    private static Playlist currentPlaylist;

    /**
     * Other components read and replace the shared playlist through these accessors; the LOAD and
     * EXPAND jobs also overwrite it directly on success.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio195552_PlaylistManager() {
        super("Radio195552_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because IntentService delivers intents to onHandleIntent only after onCreate
        // has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the service is being destroyed, interrupt the loader if possible
        if (status != PlaylistStatus.SAVING
                && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            // Cancelling writes the loader state directly; it is skipped while status is SAVING,
            // so a save started by SAVE or EXPAND is not cancelled here.
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If the service is being destroyed, interrupt the Playlist expander if possible
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        // The superclass stops the worker thread's looper.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.action.LOAD".equals(action)) {
                // Status becomes LOADING before the filename is checked, so isLoadingOrExpanding
                // reports true from this point.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                final long maxAge = intent.getLongExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename ends the job with ERROR_LOADING; the error broadcast
                // then carries no FILENAME extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist() also replaces the fileLoader member.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                // Cancellation is checked only after loading returns; expander here still holds
                // the one from the most recent EXPAND job, if there was one.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The NOT_LOADED broadcast carries whatever status loadPlaylist left: NOT_FOUND,
                // STALE or ERROR_LOADING, or LOADING when the loader reported failure without an
                // exception.
                if (loadedPlaylist == null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                    loadIntent.putExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(loadIntent);
                } else {
                    if (loadedPlaylist != null) {
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = loadedPlaylist;
                        loadIntent.putExtra(
                                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        loadIntent.putExtra(
                                "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                loadedPlaylist.id);
                        broadcaster.sendBroadcast(loadIntent);
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist existing = currentPlaylist;
                // With no current playlist there is nothing to expand, so the error broadcast has
                // neither filename nor id.
                if (existing == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // We need the id of the existing, non-expanded version of the Playlist
                final String playlistId = existing.id;

                // Obtain the playlist resource ids, and file name to save
                final int filesResId = intent.getIntExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                // A missing resource id defaults to 0, which getStringArray cannot resolve; it
                // throws Resources.NotFoundException, and the job then ends with ERROR_EXPANDING.
                final int titlesResId = intent.getIntExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

                // A null filename still passes the empty-string test, so the flag alone decides;
                // savePlaylist then rejects the null name and sends ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                // Expand the resources
                Playlist expandedPlaylist = null;
                // Cancellation is checked once before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existing.id);
                    return;
                } else if (existing != null) {
                    //Initialize expander with playlist properties
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while expand runs; id and name come in through the constructor and the
                        // other metadata is copied below.
                        this.expander = new Playlist.PlaylistExpander(existing.id, existing.name);
                        if (this.expander != null) {
                            try {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);

                                this.expander.creator = existing.creator;
                                this.expander.description = existing.description;
                                this.expander.author = existing.author;
                                this.expander.category = existing.category;
                                expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();
                            } catch (Resources.NotFoundException e) {
                                // missing track data ends as ERROR_EXPANDING
                                expandedPlaylist = null;
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }

                // Broadcast either "playlist expanded" or "cancelled" or "error"
                if (this.expander != null && this.expander.isCancelled()) {
                    // A cancelled expander wins over a built result, so nothing is broadcast as
                    // expanded or saved.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is handed the playlist as it was before expansion, before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(existing);
                    if (expandedPlaylist != null) {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so that receivers see the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        expandIntent.putExtra(
                                "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs after the EXPANDED broadcast and moves status on to SAVING
                        // and then SAVED or ERROR_SAVING, each with its own broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                final Playlist playlist = currentPlaylist;
                // A null current playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if ("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.action.CANCEL".equals(action)) {
                // This intent is handled by onStartCommand()
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before queued intents are processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent works through queued intents one at a time, so the cancel reaches a job
        // that is already running.
        if (intent != null && "com.renbelix.narodnamuzika.Radio195552.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                // The worker thread reads these volatile fields, so it sees the cancelled state on
                // its next check.
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Explicitly force the service to stop.
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist using the specified filename.
     * @param playlistFileName The playlist filename.
     * @param maxAgeMillis The maximum age of the playlist file; 0 or less disables the check.
     * @return The Playlist object, if successfully loaded and not stale.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist ret = null;
        // The loader is stored in the field before load runs so that a cancel arriving during load
        // can reach it.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, playlistFileName);
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    return ret;
                }
                final long playlistAgeMillis = now - fileLoader.timestamp;
                // Example: with the default 86400000 ms and a file timestamp two days old, the age
                // is 172800000, so the status is STALE and the result is null; a timestamp in the
                // future also counts as stale, and maxAgeMillis 0 skips the test.
                if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return ret;
                }
                ret = fileLoader.getPlaylist(this);
                // FRESH is set only after getPlaylist returns, and AudioService gets the playlist
                // before the LOADED broadcast is sent.
                setStatus(PlaylistStatus.FRESH);
                // Pass along the newly loaded Playlist object
                // to the Audio Service.
                AudioService.onPlaylistLoaded(ret);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any context
     * without a service instance; the value remains after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.LOADING
            || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.SAVING
                || savedStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences savedData = contextWrapper.getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio195552.PlaylistManager", MODE_PRIVATE);
        if (savedData != null && savedData.contains("STATUS")) {
            // When the key exists its stored text must name a PlaylistStatus constant; when it is
            // absent the result is UNKNOWN.
            loadedStatus = PlaylistStatus.valueOf(savedData.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return loadedStatus;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences savedData = getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio195552.PlaylistManager", MODE_PRIVATE);
        if (savedData != null) {
            SharedPreferences.Editor savedDataEditor = savedData.edit();
            if (savedDataEditor != null) {
                savedDataEditor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so readStatus called right
                // afterward sees the new value.
                savedDataEditor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again here because EXPAND calls this method without first passing
            // through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader with a loader that wraps the playlist is what onDestroy checks,
            // together with the SAVING status.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        }
        // error stays true when the playlist, the filename or the write fails, so each of those
        // paths sends the same ERROR broadcast.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);

        // Send the "playlist saved" broadcast
        Intent intent = new Intent();
        intent.setAction("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * STATUS is always included, taken from the field at the time of sending; FILENAME and
     * PLAYLIST_ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns an Intent which causes the Radio195552_PlaylistManager service to load
     * the Playlist file with the provided filename.
     * @param context The current context.
     * @param filename The Playlist filename.
     * @return The LOAD Radio195552_PlaylistManager Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195552.PlaylistManager.action.LOAD", null,
                context, Radio195552_PlaylistManager.class);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
        // with no such extra uses one day.
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }
}
