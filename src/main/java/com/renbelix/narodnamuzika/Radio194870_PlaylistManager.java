/*
 * IntentService that loads, expands and saves the playlist on its single worker thread, one queued
 * intent at a time, and reports each result through a LocalBroadcastManager broadcast. A LOAD
 * reads a playlist file and publishes it in the static currentPlaylist. An EXPAND builds a fuller
 * playlist from that one using string-array resources, and can then save it. A SAVE writes
 * currentPlaylist out. Every step is recorded with setStatus in SharedPreferences, so the static
 * readStatus helpers can report progress without a service instance. CANCEL is handled on the main
 * thread in onStartCommand through volatile fields that the worker checks after each long step.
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

public class Radio194870_PlaylistManager extends IntentService {

    /**
     * Holds the latest value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name, so it must be set before either is called.
     */
    private volatile PlaylistStatus status;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once true it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Each load and save replaces this with a new loader, so cancellation and onDestroy only reach
     * the newest operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives a single service instance, which IntentService destroys once
     * its queue is empty, and so other classes can read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio194870_PlaylistManager() {
        // The argument names the worker thread that runs onHandleIntent.
        super("Radio194870_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent reaches onHandleIntent, because every outcome is reported
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on so that it is queued. CANCEL then does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save that is underway is not
        // interrupted when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Builds an explicit LOAD intent for this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.action.LOAD", null, context,
                Radio194870_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        // a max age of 0 disables the staleness check when loading
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is too old, or
     * throws. Example: with a max age of 86400000 ms and a file timestamp 7200000 ms old, the
     * difference is inside the limit and the playlist is returned as FRESH. A timestamp ahead of
     * the clock gives a negative difference and is treated as STALE. The playlist is not stored in
     * currentPlaylist here; onHandleIntent does that.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // the load failed in such a way that there won't be any
                    // playlist created so there's no point reporting status.
                    return null;
                }
                // timeNow was taken before load ran, so the time spent loading does not count
                // towards the age.
                long timestamp = loader.timestamp;
                long difference = timeNow - timestamp;
                if (maxAgeMilliseconds > 0 && (difference < 0
                        || difference > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a stored string that is not a constant name, but setStatus only ever writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.renbelix.narodnamuzika.Radio194870.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString =
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * The prefix matches the action and broadcast names; the extra keys lack the Radio194870
     * segment and do not start with it.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio194870.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns, on any thread in
     * the process, sees the new value.
     */
    private void setStatus(PlaylistStatus statusArg) {
        status = statusArg;
        SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio194870.PlaylistManager",
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusArg.name());
                editor.commit();
            }
        }
    }

    /**
     * ERROR broadcast whose STATUS extra is the current status field; the filename and id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            outIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            outIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(outIntent);

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted value rather than the field, so callers need no service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // One day in milliseconds, used only when a LOAD intent has no MAX_AGE extra;
        // createLoadIntent always supplies 0, which turns the check off.
        long maxAge = 86400000L;
        String action = intent.getAction();
        String filename;
        if ("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            maxAge = intent.getLongExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // The cancel check comes before the null check, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was built.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    // it could be that the task was cancelled between the
                    // completion of loadPlaylist and here, so take that into
                    // account.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        outIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        outIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                            loadedPlaylist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                } else {
                    // there was some problem loading the file...
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // setting a status.
                    outIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                    outIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outIntent);
                    return;
                }
            }
        } else if ("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND works on whatever currentPlaylist holds, which an earlier LOAD or
            // setCurrentPlaylist must have set.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist unexpandedPlaylist = currentPlaylist;
            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String unexpandedPlaylistId = unexpandedPlaylist.id;
            Playlist expandedPlaylist = null;
            // All four ids default to 0; getStringArray then throws Resources.NotFoundException,
            // which leads to ERROR_EXPANDING.
            int filesResId = intent.getIntExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null filename also passes this test and reads the flag; savePlaylist then rejects
            // it and reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            if (cancelled) {
                // it could be that the task was cancelled before the expansion was started
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                return;
            } else if (unexpandedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The playlist's name is passed to the expander as its source URL.
                    String sourceUrl = unexpandedPlaylist.name;
                    expander = new Playlist.PlaylistExpander(
                        unexpandedPlaylist.id, sourceUrl);
                    if (expander != null) {
                        try {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(
                                descriptionsResId);
                            String[] trackTypes = resources.getStringArray(
                                trackTypesResId);
                            // These values are copied onto the expander before expand runs, so the
                            // built playlist carries the original's author, category, description
                            // and creator.
                            expander.author = unexpandedPlaylist.author;
                            expander.category = unexpandedPlaylist.category;
                            expander.description =
                                unexpandedPlaylist.description;
                            expander.creator = unexpandedPlaylist.creator;
                            expandedPlaylist = expander.expand(
                                files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                        }
                    }
                }
            }

            // A cancel during expansion wins over any playlist that was built, which is then
            // dropped.
            if (expander != null && expander.isCancelled()) {
                // the expansion was cancelled, so there isn't an expanded playlist
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The unexpanded playlist is passed to AudioService, before currentPlaylist is
                // replaced below.
                AudioService.onPlaylistExpanded(unexpandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    outIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                        expandedPlaylist.id);
                    broadcastManager.sendBroadcast(outIntent);
                }
                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, unexpandedPlaylistId);
            }

        } else if ("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set first, so onDestroy leaves the loader built in savePlaylist running.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
        } else if ("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.action.CANCEL".equals(action)) {
            // the cancellation has already been handled in onStartCommand, so
            // there's not much further to do here.
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an ERROR broadcast. Only a completed save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // The save loader is stored in the shared field, where onDestroy's SAVING check
                // protects it.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);

                        Intent outIntent = new Intent();
                        outIntent.setAction("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(outIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Like the other static checks, this reads the persisted status and not the instance field.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

}
