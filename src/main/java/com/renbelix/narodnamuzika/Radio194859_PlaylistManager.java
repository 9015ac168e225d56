/*
 * Loads a playlist from a file, expands the current shared playlist from string-array resources,
 * and saves playlists, reporting each outcome through local broadcasts. Intents are handled one at
 * a time on the IntentService worker thread in onHandleIntent. CANCEL is also caught in
 * onStartCommand on the main thread, so it can flag the loader or expander that is running. Every
 * step records a PlaylistStatus in a volatile field and in private SharedPreferences, and the
 * static is-helpers read that back so other components can check progress without a service
 * instance. The last loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * work on, so a LOAD has to succeed first.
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

public class Radio194859_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
     * so the failing status must be set before they run. It is volatile because onDestroy reads it
     * on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives each service instance and any caller of getCurrentPlaylist in the
     * process can see it. It is replaced after every successful load or expansion.
     */
    private static Playlist sharedPlaylist;

    /**
     * The loader and expander of the operation in progress are kept in fields so that
     * onStartCommand and onDestroy, on the main thread, can cancel them. savePlaylist reuses
     * loader for its saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so later LOAD or EXPAND
     * intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelRequested;

    public Radio194859_PlaylistManager() {
        super("Radio194859_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for the given file with a maximum age of 0, which turns off the
     * staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(final Context context, final String file) {
        Intent i = new Intent("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.action.LOAD", null, context,
                Radio194859_PlaylistManager.class);
        i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", file);
        i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable, cancelled or
     * failed. Every non-null result is passed to AudioService before the caller stores or
     * broadcasts it.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        Playlist p = null;

        try {
            // Taken before load, so the time spent loading does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled or failed load returns null without touching the status, which stays
            // LOADING for the caller's checks.
            if (!loader.isCancelled() && !loader.hasFailed()) {

                // Ignore playlists that are older than the specified max age
                long age = now - loader.timestamp;
                // A value of 0 or less disables the check. A negative age means the timestamp is
                // later than now, and that is treated as stale too. Example: maxAgeMillis 1000 and
                // a timestamp 1500 ms before now give age 1500, so the result is STALE and null.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                p = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(p);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    /**
     * Reads the status last committed by setStatus from private preferences, and gives UNKNOWN
     * when none has been stored. It needs only a ContextWrapper, not a running service.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio194859.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Prefix of the action and broadcast names only. Extra keys use
     * "com.renbelix.narodnamuzika.PlaylistManager." without Radio194859.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio194859." + "PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist p) {
        sharedPlaylist = p;
    }

    /**
     * Writes p through a loader built around it and broadcasts PLAYLIST_SAVED. A null playlist, a
     * null or empty name, or an IOException instead sets ERROR_SAVING and sends an error
     * broadcast.
     */
    private void savePlaylist(final Playlist p, final String fileName) {
        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // Set here as well because the EXPAND path calls this method without setting SAVING
        // itself. onDestroy relies on this status to leave the save running.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(p);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);

            setStatus(PlaylistStatus.SAVED);

            Intent saved = new Intent();
            saved.setAction("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);

            broadcaster.sendBroadcast(saved);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field, then writes the same value to preferences with commit, which stores it
     * synchronously before the next step runs.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio194859.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Sends an ERROR broadcast carrying the current status field, so callers set the failing
     * status first. The filename and playlist-id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These three checks read the persisted status rather than the field, so they answer for
     * whichever instance last wrote it.
     */
    static boolean isExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every result is sent through this local
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still running or pending gets cancelled; a finished one is
            // left alone.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action. LOAD, EXPAND
     * and SAVE each end with a status and a broadcast, while CANCEL has already been acted on in
     * onStartCommand.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set before the filename is checked, so isLoadingOrExpanding is true for
            // the whole attempt.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

            // The default applies only when the extra is absent. createLoadIntent always puts 0,
            // which disables the age check.
            long maxAgeMillis = intent.getLongExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the playlist from the file
            Playlist p = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading, so a CANCEL that arrived mid-load overrides whatever
            // loadPlaylist returned.
            if (cancelRequested ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (p != null) {
                if (p != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so receivers calling getCurrentPlaylist get the
                    // new playlist.
                    setCurrentPlaylist(p);

                    broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else {
                // The STATUS extra is whatever loadPlaylist left behind: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader failed without an exception.
                Intent broadcast = new Intent();
                broadcast.setAction("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcast);
            }
        } else if ("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the current shared playlist, so a LOAD must have stored one
            // first.
            Playlist shared = getCurrentPlaylist();
            if (shared == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Captured now because setCurrentPlaylist later replaces the shared playlist with the
            // expanded one.
            String playlistId = shared.id;

            // A missing id extra defaults to 0, which names no resource, so getStringArray throws
            // and the intent ends as ERROR_EXPANDING.
            int filesResId = intent.getIntExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

            // A null filename passes this test, and savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist p = null;

            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, shared.id);
                return;
            } else {
                // Try to expand from resources
                Resources res = getResources();
                if (res != null) {
                    // Starts from the shared playlist's id and name, then copies its description,
                    // author, category and creator so they can carry over to the expanded
                    // playlist.
                    expander = new Playlist.PlaylistExpander(shared.id, shared.name);
                    if (expander != null) {
                        try {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.description = shared.description;
                            expander.author = shared.author;
                            expander.category = shared.category;
                            expander.creator = shared.creator;

                            p = expander.expand(files, titles,
                                    descriptions, trackTypes)
                                    .build();
                        } catch (Resources.NotFoundException e) {
                            // missing track data leaves p null, reported as ERROR_EXPANDING
                        }
                    }
                }
            }

            // A cancel that arrives during expansion takes precedence over its result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (p != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the source playlist before setCurrentPlaylist swaps in the
                // expanded one.
                AudioService.onPlaylistExpanded(shared);

                if (p != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast so receivers reading getCurrentPlaylist see the
                    // expanded playlist. The broadcast id is the expanded playlist's id.
                    setCurrentPlaylist(p);

                    broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // Saving runs after the PLAYLIST_EXPANDED broadcast, so listeners see that first
                // and then either PLAYLIST_SAVED or an ERROR with ERROR_SAVING.
                if (save) {
                    savePlaylist(p, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
        } else if ("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is currently shared; if there is none, savePlaylist reports
            // ERROR_SAVING.
            Playlist p = getCurrentPlaylist();
            String filename = intent.getStringExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

            savePlaylist(p, filename);
        } else if ("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. That lets a CANCEL flag
     * the loader or expander the worker thread is running now. The intent still goes to super and
     * is queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.action.CANCEL".equals(action)) {

                cancelRequested = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service; onDestroy then cancels anything still running, except a save.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
