/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist from four string-array resources, and saves the current playlist to a file.
 * Each outcome is reported as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the inline expand branch or savePlaylist. Every step goes through setStatus, which
 * updates the volatile field and the "STATUS" preference that the static readStatus helpers read.
 * A CANCEL is acted on in onStartCommand on the main thread, which flags the running loader and
 * expander. The static lastPlaylist carries the playlist from one request to the next.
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

public class Radio195573_PlaylistManager extends IntentService {

    /**
     * Request actions; LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL takes
     * effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

    /**
     * Broadcast actions sent through LocalBroadcastManager; ERROR carries the status name so
     * receivers can tell a cancel from a failure.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_ERROR = "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Preference file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195573.PlaylistManager";

    /**
     * Static, so it outlives a service instance; it is set by a successful load or expand and read
     * by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL and never cleared within an instance, so every later request on this
     * instance reports cancellation.
     */
    private volatile boolean cancelRequested;

    public Radio195573_PlaylistManager() {
        super("Radio195573_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so these loads accept a saved
     * playlist of any age; the one-day default applies only to intents without this extra.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195573_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and passes the age check; otherwise returns
     * null with status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged when the loader
     * reports cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;

        Playlist playlist = null;

        // Stored in the field so that a CANCEL or onDestroy on the main thread can mark this
        // loader cancelled.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before the read, so time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                if (storage.isCancelled() || storage.hasFailed()) {
                    // the status is left unchanged here
                    return playlist;
                }

                long age = now - storage.timestamp;

                // With maxAgeMillis 86400000 and a timestamp 5000 ms before now, age is 5000 and
                // the playlist is FRESH. A timestamp in the future gives a negative age and ends
                // as STALE. A maxAgeMillis of 0 or below accepts any age.
                if (!(maxAgeMillis > 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else {
                    newStatus = PlaylistStatus.STALE;
                }
            }
            catch (FileNotFoundException e) {
                // Must be caught before IOException, which it extends, so that a missing file is
                // reported as NOT_FOUND rather than as a generic error.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                // Other read errors keep the initial ERROR_LOADING.
                e.printStackTrace();
            }

            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers can check progress without holding the service; it
     * returns UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * Yields "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.", the prefix shared by the
     * action names above.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195573.".concat("PlaylistManager.");
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. A successful write broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces storage with a loader that wraps the playlist, so a CANCEL can reach the
            // save; onDestroy leaves it alone while status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage != null) {
                try {
                    storage.save(this, filename);
                    saved = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        else {
            // broadcastError reads the status field, so the status must be set first for the
            // broadcast to carry ERROR_SAVING.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call in any context sees the new value once
     * this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must handle either
     * being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers check the persisted value rather than the instance field, so they work from
     * any ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        switch (status) {
            case SAVING:
            case EXPANDING:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, so every broadcast path can rely on it
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a loader that is running or pending as cancelled, except while status is SAVING;
        // any active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename never reaches loadPlaylist; it ends as
                // ERROR_LOADING with an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked after the load and takes precedence over its result, so
                // even a loaded playlist ends with status CANCELLED_LOADING.
                if (cancelRequested || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keeps the loaded playlist for later EXPAND and SAVE requests.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING. It is still LOADING when the loader reported a failure.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Taken into a local, so a setCurrentPlaylist call during expansion does not
                // change the base playlist.
                Playlist originalPlaylist = lastPlaylist;

                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;

                    Resources res;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    // A missing id stays 0, which makes getStringArray throw
                    // Resources.NotFoundException; that case ends as ERROR_EXPANDING.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expansion happens only when the flag is true and the filename
                    // is not empty.
                    boolean saveAfterExpanding = !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // An earlier CANCEL stops the request before any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else {
                        res = getResources();
                        if (res != null) {
                            // Kept in the field so that a CANCEL arriving during expand can call
                            // cancel on it.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                            if (expander != null) {
                                try {
                                    files = res.getStringArray(filesId);
                                    titles = res.getStringArray(titlesId);
                                    descriptions = res.getStringArray(descriptionsId);
                                    trackTypes = res.getStringArray(trackTypesId);

                                    // Copies the metadata of the base playlist onto the expanded
                                    // one.
                                    expander.author = originalPlaylist.author;
                                    expander.creator = originalPlaylist.creator;
                                    expander.description = originalPlaylist.description;
                                    expander.category = originalPlaylist.category;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e) {
                                    // missing track data ends as ERROR_EXPANDING
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }

                    // A cancelled expander wins even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one, so a later SAVE
                            // writes it.
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                        // so EXPANDED is not the final persisted status here.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filenameToSave);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlistToSave = lastPlaylist;
                String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filenameToSave);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
