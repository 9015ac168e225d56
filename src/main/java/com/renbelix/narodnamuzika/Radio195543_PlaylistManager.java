/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a fuller playlist from string-array resources,
 * and SAVE writes the current playlist to a file. Each step records a status both in a field and
 * in private SharedPreferences, so other components can poll it through the static read helpers.
 * Each step also reports its outcome through local broadcasts. The current playlist lives in a
 * static field shared by every instance, so EXPAND and SAVE act on whatever the last LOAD or
 * EXPAND stored. A CANCEL intent is acted on in onStartCommand, on the main thread, ahead of the
 * queue.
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

public class Radio195543_PlaylistManager extends IntentService {
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread by onHandleIntent, so volatile makes each write visible across the two
     * threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; being an instance field, it starts false again whenever a new
     * service instance is created.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a stopped service instance; it is written after a successful LOAD or
     * EXPAND and through setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Local broadcasts reach only receivers in this app process; the field is set in onCreate, so
     * every broadcast path needs onCreate to have run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio195543_PlaylistManager() {
            super("Radio195543_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose max age is 0, which loadPlaylist treats as accepting a playlist
     * of any age; the 86,400,000 ms default in onHandleIntent applies only to intents built
     * without that extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
            Intent intent = new Intent(
                    "com.renbelix.narodnamuzika.Radio195543.PlaylistManager.action.LOAD", null,
                    context, Radio195543_PlaylistManager.class);
            intent.putExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                    filename);
            intent.putExtra(
                    "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    0L);

            return intent;
    }

    @Override
    public void onCreate() {
            super.onCreate();

            this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
            // On teardown a pending or running load is marked cancelled and a running expansion is
            // cancelled, but while status is SAVING the loader is left alone, because savePlaylist
            // reuses the loader field to write the file.
            if (this.status != PlaylistStatus.SAVING
                            && this.loader != null
                            && (this.loader.isPending() || this.loader.isRunning())) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null
                            && (this.expander.isPending() || this.expander.isRunning())) {
                    this.expander.cancel();
            }
            super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while onHandleIntent is still busy with an earlier intent; the worker sees the
        // flags at its next check.
        if (intent != null && "com.renbelix.narodnamuzika.Radio195543.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null) {
                        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                        this.expander.cancel();
                }
                // stopSelf leads to onDestroy unless the service is bound, and IntentService then
                // quits its worker looper, so intents still waiting in the queue are not handled.
                stopSelf();
        }
        // The CANCEL intent still goes to super and is queued like any other; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the age check
     * passes; otherwise returns null, with STALE, NOT_FOUND or ERROR_LOADING written to status,
     * while a cancelled or failed load leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Reassigning the field makes this load the one that onStartCommand and onDestroy can
        // cancel.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
                PlaylistStatus newStatus = null;
                try {
                        // Taken before the load, so age is measured from when loading began.
                        // Example: a timestamp 3,600,000 ms before now with a max age of
                        // 86,400,000 gives an age of 3,600,000, inside the range, so FRESH; a
                        // timestamp later than now gives a negative age and STALE when max age is
                        // positive.
                        long now = System.currentTimeMillis();
                        this.loader.load(this, filename);
                        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                                long timeSinceFetch = now - this.loader.timestamp;
                                // A non-positive max age accepts a playlist of any age
                                if (maxAgeMillis <= 0
                                                || (timeSinceFetch >= 0 && timeSinceFetch <= maxAgeMillis)) {
                                        playlist = this.loader.getPlaylist(this);
                                        this.setStatus(PlaylistStatus.FRESH);
                                        // AudioService is told about the playlist before the
                                        // PLAYLIST_LOADED broadcast is sent in onHandleIntent.
                                        AudioService.onPlaylistLoaded(playlist);
                                } else {
                                        this.setStatus(PlaylistStatus.STALE);
                                }
                        }
                } catch (FileNotFoundException e) {
                        // FileNotFoundException is a subclass of IOException, so its catch must
                        // come first to map a missing file to NOT_FOUND rather than ERROR_LOADING.
                        newStatus = PlaylistStatus.NOT_FOUND;
                } catch (IOException e) {
                        e.printStackTrace();
                        newStatus = PlaylistStatus.ERROR_LOADING;
                }
                if (newStatus != null) {
                        setStatus(newStatus);
                }
        }
        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
                // Actions are matched by full string; an intent with no action or an unknown one
                // falls through every branch and does nothing.
                String action = intent.getAction();
                if ("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.action.LOAD"
                                .equals(action)) {
                        this.setStatus(PlaylistStatus.LOADING);

                        final String filename = intent
                                        .getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                        // Falls back to 86,400,000 ms (24 hours) only when the extra is absent;
                        // createLoadIntent always sets 0 instead.
                        final long maxAgeMillis = intent
                                        .getLongExtra(
                                                        "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                        86400000L);
                        // A null or empty filename fails before any loader is created; when the
                        // name is null the error broadcast carries no FILENAME extra.
                        if (filename == null || "".equals(filename)) {
                            this.setStatus(PlaylistStatus.ERROR_LOADING);
                            this.broadcastError(filename, null);
                            return;
                        }

                        final Playlist playlist = this.loadPlaylist(filename,
                                        maxAgeMillis);

                        // Checked after loading, so a CANCEL that arrives during the load turns
                        // any result, even a loaded playlist, into CANCELLED_LOADING; since &&
                        // binds tighter than ||, any one of the three conditions is enough.
                        if (this.cancelled || this.loader != null
                                        && this.loader.isCancelled()
                                        || this.expander != null
                                        && this.expander.isCancelled()) {
                                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                                this.broadcastError(filename, null);
                                return;
                        }

                        // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        if (playlist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                                    "com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast
                                            .putExtra(
                                                            "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
                                                            this.status.name());
                            broadcast
                                            .putExtra(
                                                            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                                                            filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                                return;
                            }

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                            "com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sending, so a receiver calling
                            // getCurrentPlaylist gets this playlist; only its id travels in the
                            // broadcast.
                            Radio195543_PlaylistManager.loadedPlaylist = playlist;
                            broadcast
                                            .putExtra(
                                                            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                                                            filename);
                            broadcast
                                            .putExtra(
                                                            "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                                            playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                                }
                        } else if ("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.action.EXPAND"
                        .equals(action)) {
                        this.setStatus(PlaylistStatus.EXPANDING);

                        // Read once into a local so the whole expansion works on one playlist even
                        // if loadedPlaylist is replaced in the meantime.
                        Playlist loadedPlaylistCopy = Radio195543_PlaylistManager.loadedPlaylist;
                        // EXPAND needs an earlier successful LOAD or a setCurrentPlaylist call;
                        // otherwise it ends as ERROR_EXPANDING with neither filename nor playlist
                        // id in the broadcast.
                        if (loadedPlaylistCopy == null) {
                                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                                this.broadcastError(null, null);
                                return;
                        }

                        final String playlistId = loadedPlaylistCopy.id;
                        // A missing resource id defaults to 0, which is never a valid resource id,
                        // so getStringArray below throws Resources.NotFoundException and the
                        // expansion ends as ERROR_EXPANDING.
                        final int filesResId = intent
                                        .getIntExtra(
                                                        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                                                        0);
                        final int titlesResId = intent
                                        .getIntExtra(
                                                        "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                                                        0);
                        final int descriptionsResId = intent
                                        .getIntExtra(
                                                        "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                        0);
                        final int trackTypesResId = intent
                                        .getIntExtra(
                                                        "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                        0);
                        // Reuses the FILENAME extra, here naming the file that receives the
                        // expanded playlist.
                        final String saveAfterFilename = intent
                                        .getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                        // Saving is off for an empty filename; a null filename with the flag set
                        // still reaches savePlaylist, which then reports ERROR_SAVING.
                        final boolean save = "".equals(saveAfterFilename) ? false
                                        : intent
                                                        .getBooleanExtra(
                                                                        "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                        false);

                        Playlist updatedPlaylist = null;
                        // A CANCEL received before this point stops the expansion before any
                        // resources are read.
                        if (this.cancelled) {
                                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                this.broadcastError(null, loadedPlaylistCopy.id);
                                return;
                        } else if (loadedPlaylistCopy == null) {
                                updatedPlaylist = null;
                        } else {
                            Resources resources;
                            if ((resources = this.getResources()) == null) {
                                updatedPlaylist = null;
                            } else {

                                // Assigned to the field before expand runs, so a CANCEL from
                                // onStartCommand can reach this expander while it works.
                                this.expander = new Playlist.PlaylistExpander(
                                        loadedPlaylistCopy.id, loadedPlaylistCopy.name);

                                if (this.expander != null) {
                                    try {
                                        String[] trackSources = resources
                                                .getStringArray(filesResId);
                                        String[] trackTitles = resources
                                                .getStringArray(titlesResId);
                                        String[] trackDescriptions = resources
                                                .getStringArray(descriptionsResId);
                                        String[] trackTypesCsv = resources
                                                .getStringArray(trackTypesResId);

                                        // Metadata is copied from the loaded playlist so the
                                        // expanded one keeps it, while the four arrays supply
                                        // track sources, titles, descriptions and type CSV
                                        // strings.
                                        this.expander.description = loadedPlaylistCopy.description;
                                        this.expander.category = loadedPlaylistCopy.category;
                                        this.expander.author = loadedPlaylistCopy.author;
                                        this.expander.creator = loadedPlaylistCopy.creator;

                                        updatedPlaylist = this.expander.expand(trackSources,
                                                trackTitles, trackDescriptions, trackTypesCsv)
                                                .build();
                                    } catch (Resources.NotFoundException e) {
                                        // missing track data ends as ERROR_EXPANDING
                                        updatedPlaylist = null;
                                    }
                                }
                            }
                        }

                        // Checked again after expand because a CANCEL may have arrived while it
                        // ran; playlistId, captured before expanding, identifies the playlist in
                        // the error broadcast.
                        if (this.expander != null && this.expander.isCancelled()) {
                                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                this.broadcastError(null, playlistId);
                                return;
                        }

                        if (updatedPlaylist != null) {
                                this.setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(loadedPlaylistCopy);
                                if (updatedPlaylist != null) {
                                        Intent broadcast = new Intent();
                                        broadcast.setAction(
                                                        "com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                        broadcast
                                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                        // Replacing the static playlist before the broadcast lets
                                        // receivers fetch the expanded version through
                                        // getCurrentPlaylist, and makes a later SAVE write it.
                                        Radio195543_PlaylistManager.loadedPlaylist = updatedPlaylist;
                                        broadcast
                                                        .putExtra(
                                                                        "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                                                        updatedPlaylist.id);
                                        this.broadcastManager.sendBroadcast(broadcast);
                                }
                                // Saving comes after the EXPANDED broadcast, so status moves on to
                                // SAVING and then to SAVED or ERROR_SAVING, each with its own
                                // broadcast.
                                if (save) {
                                        this.savePlaylist(updatedPlaylist,
                                                        saveAfterFilename);
                                }
                                } else {
                                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                                this.broadcastError(null, playlistId);
                        }
                } else if ("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.action.SAVE"
                                .equals(action)) {
                        // SAVING is set before the checks in savePlaylist, so a SAVE with no
                        // loaded playlist still passes through SAVING before ERROR_SAVING.
                        this.setStatus(PlaylistStatus.SAVING);
                        final String saveAfterFilename = intent
                                        .getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                        // Saves whatever the static playlist holds at this moment, whether it came
                        // from a load or an expansion.
                        this.savePlaylist(
                                        Radio195543_PlaylistManager.loadedPlaylist,
                                        saveAfterFilename);
                } else if ("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.action.CANCEL"
                                .equals(action)) {
                        // handled in onStartCommand
                }
        }
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED with the filename and returns early; a null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
            if (playlist != null && filename != null && !"".equals(filename)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    // Kept in the loader field, so onDestroy, seeing SAVING, does not mark this
                    // write as cancelled.
                    this.loader = new Playlist.PlaylistLoader(playlist);
                    if (this.loader == null) {
                            return;
                    }
                    try {
                            this.loader.save(this, filename);
                            this.setStatus(PlaylistStatus.SAVED);
                            Intent broadcast = new Intent();
                            broadcast
                                            .setAction("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.PLAYLIST_SAVED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast
                                            .putExtra(
                                                            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                                                            filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                            return;
                    } catch (IOException e) {
                            e.printStackTrace();
                    }
            }
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
    }

    /**
     * Every failure path ends here; the STATUS extra is the current status name, so callers set
     * the status first, and FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast
                        .setAction("com.renbelix.narodnamuzika.Radio195543.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
                        this.status.name());
        if (filename != null) {
                broadcast
                                .putExtra(
                                                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                                                filename);
        }
        if (playlistId != null) {
                broadcast
                                .putExtra(
                                                "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                                playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * These helpers read the persisted status rather than a live instance, so they work from any
     * component and report the last value written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * commit finishes the write before returning, so a readStatus call made after the broadcast
     * that usually follows sees this value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences sharedPreferences = getSharedPreferences(
                        "com.renbelix.narodnamuzika.Radio195543.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                        editor.putString("STATUS", newStatus.name());
                        editor.commit();
                }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context
                        .getSharedPreferences(
                                        "com.renbelix.narodnamuzika.Radio195543.PlaylistManager",
                                        Context.MODE_PRIVATE);
        if (sharedPreferences != null
                        && sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString(
                                "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Prefix of the action strings only. Extra keys use the shorter
     * "com.renbelix.narodnamuzika.PlaylistManager." prefix.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195543.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

}
