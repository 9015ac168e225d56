/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with getPrefix(). A LOAD reads
 * a file through Playlist.PlaylistLoader and can reject it by age. An EXPAND rebuilds the current
 * playlist from four string-array resources through Playlist.PlaylistExpander and may then save
 * it. A SAVE writes the current playlist to a file. The latest playlist sits in a static field
 * that outlives the service instance and is read by EXPAND and SAVE, so a successful LOAD or a
 * setCurrentPlaylist call must come first. Every status change is also written to private
 * SharedPreferences so static helpers can query progress, while a CANCEL is handled on the main
 * thread and reaches the worker's loader and expander through volatile fields.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate
 * handler thread and broadcasts the results.
 */
public class Radio195553_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and save, and read from the main thread by onStartCommand and
     * onDestroy while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    /** The status of the current playlist: loading, expanding, expanded, saving, saved etc. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created for each EXPAND and cancelled from the main thread while expand() may be running on
     * the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker thread; nothing in this
     * class clears it for the life of the instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it survives the service being destroyed; LOAD success, EXPAND success and
     * setCurrentPlaylist write it, and EXPAND, SAVE and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;

    public Radio195553_PlaylistManager() {
        super("Radio195553_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist, with the maximum age set to 0.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        // A max age of 0 turns off the age check in loadPlaylist, unlike the one-day default that
        // onHandleIntent uses when this extra is missing.
        Intent i = new Intent(Radio195553_PlaylistManager.getPrefix() + "action.LOAD", null, context,
                Radio195553_PlaylistManager.class);
        i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFile);
        i.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return i;
    }

//******
//LOAD
//
    /**
     * Loads the playlist from the file with the passed name. Returns null if the load was cancelled
     * or failed, or if the file is older than maxAgeMillis (when maxAgeMillis > 0).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before load() runs so that a CANCEL or onDestroy can mark this load
        // as cancelled while it is in progress.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        PlaylistStatus status;
        try {
            long tStart = System.currentTimeMillis();
            this.loader.load(this, filename);
            // A cancelled or failed load that throws nothing returns null without touching the
            // status, which then keeps the LOADING value set by onHandleIntent.
            if (this.loader.isCancelled() || this.loader.hasFailed())
                return playlist;
            // Example: with maxAgeMillis 86400000 and a file stamped 25 hours before tStart, the
            // age is 90000000, which is above the limit, so the result is STALE and null.
            long age = tStart - this.loader.timestamp;
            // A negative age is treated as stale as well.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only about fresh loads, and it is told before the
            // PLAYLIST_LOADED broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfe) {
            status = PlaylistStatus.NOT_FOUND;
            setStatus(status);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            setStatus(status);
        }
        return playlist;
    }

//******
//STATUS
//
    /**
     * Retrieves the status of the current playlist from saved settings. The status
     * is updated continually.
     *
     * @param context The context of the container activity.
     * @return A valid status from the PlaylistStatus enum or PlaylistStatus.UNKNOWN only if there are no settings.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the persisted value, so it works from any component even when the service is not
        // running; Enum.valueOf throws IllegalArgumentException if the stored string is not a
        // constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio195553.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS"))
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every action and broadcast string is built from this prefix, so senders and receivers must
     * append the same suffixes.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195553.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE will use without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio195553_PlaylistManager.currentPlaylist = playlist;
    }

//*********
//LIFECYCLE
//

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so the manager is ready for every
        // broadcast; LocalBroadcastManager delivers only inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running load. A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a loader that is still pending or running is marked CANCELLED, so a finished
            // load keeps its result state.
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to super, which queues it, and onHandleIntent then
        // ignores it.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        // onStartCommand runs on the main thread, so a CANCEL takes effect at once instead of
        // waiting in the queue behind the request being handled; super still queues it, and
        // onHandleIntent does nothing with it.
        if ((Radio195553_PlaylistManager.getPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // stopSelf ends the service, so onDestroy repeats the cancellation for anything still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ((Radio195553_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
            // LOADING is persisted before any work, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the default max age is 86400000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            // A missing or empty filename fails at once; with a null name the error broadcast
            // carries no FILENAME extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Check for a cancel that came in while loadPlaylist() was running.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The loadPlaylist() call failed.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio195553_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader reported failure without throwing.
                broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // Broadcast that the playlist is loaded.
            if (playlist != null) { // This can't be false at this point.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio195553_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced only on success, and before the broadcast, so
                // receivers that call getCurrentPlaylist get the new one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        else if ((Radio195553_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND always starts from the static playlist, so a LOAD or setCurrentPlaylist must
            // have succeeded earlier.
            Playlist playlist = this.currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String playlistId = playlist.id;
            // Each resource ID defaults to 0, which no resource has, so getStringArray throws
            // Resources.NotFoundException and the request ends as ERROR_EXPANDING; all four extras
            // are required.
            int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            // Example: with a filename of "" the flag is false whatever the extra says; with a
            // null filename the flag is read, and a requested save then fails in savePlaylist with
            // ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

            // When cancelled the expansion does not start; the result below is then handled as a failure.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // Stored in the field so that a CANCEL arriving during expand() can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        try {
                            String[] filesStringArray = resources.getStringArray(filesResId);
                            String[] titlesStringArray = resources.getStringArray(titlesResId);
                            String[] descriptionsStringArray = resources.getStringArray(descriptionsResId);
                            String[] typesStringArray = resources.getStringArray(typesResId);

                            // The expander takes the current playlist's metadata, and expand()
                            // then takes the tracks from the resource arrays.
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.creator = playlist.creator;
                            expandedPlaylist = expander.expand(filesStringArray, titlesStringArray, descriptionsStringArray, typesStringArray).build();
                        }
                        catch (Resources.NotFoundException nfe) {
                            // missing track data ends as ERROR_EXPANDING
                            expandedPlaylist = null;
                        }
                    }
                    else
                        expandedPlaylist = null;
                }
            }
            else
                expandedPlaylist = null;

            // A cancel during expand() is reported as CANCELLED_EXPANDING even if a playlist was
            // built; that result is dropped and the static playlist stays unchanged.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Pass the original playlist to AudioService.
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio195553_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on, SAVE and a further EXPAND work on the expanded playlist, not
                    // on the loaded one.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ((Radio195553_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            // Writes whatever the static playlist holds at this moment, which may be an expanded
            // one; savePlaylist sets SAVING again and checks for null.
            savePlaylist(currentPlaylist, filename);
        }
        else if ((Radio195553_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
            // Handled in onStartCommand().
        }
    }

    /**
     * Creates a loader from the passed playlist to save it to a file with the passed name.
     * Sets the status and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example when no LOAD has succeeded, or a missing or empty filename
        // gives ERROR_SAVING with no file written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The field now points at the saving loader, and onDestroy leaves it alone while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is set only when save() returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio195553_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else { // loader == null;
            return;
        }
    }

    /**
     * Keeps the field and the stored preference in step; commit() writes synchronously on the
     * worker thread, so the new value is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so that it can be read with getStatus().
        SharedPreferences settings = getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio195553.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the status first; the FILENAME and
     * PLAYLIST_ID extras are left out when null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio195553_PlaylistManager.getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Radio195553_PlaylistManager.currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, which keeps its last value after
     * the service stops because onDestroy does not reset it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Radio195553_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

}
