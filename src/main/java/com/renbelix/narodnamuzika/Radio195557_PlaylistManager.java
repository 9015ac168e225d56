/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, expand or savePlaylist. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through readStatus and the is... helpers.
 * The loaded or expanded playlist is kept in a static field that expansion and saving read, so an
 * expand or save only has something to work on after a load or expand has set it. Cancel requests
 * arrive on the main thread and raise flags on the loader and expander the worker is using.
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

public class Radio195557_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and loader currently in use, replaced on each expand, load or save;
     * onStartCommand and onDestroy reach them from the main thread to cancel them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so a playlist set during one run is still there for a later expand or save request;
     * this class sets it only when a load or an expansion succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel request and never reset within this instance, so any later expand it handles
     * ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;


    public Radio195557_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Radio195557_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, which lets a cancel reach a load or
        // expand already running on the worker; the fields are volatile so the worker sees the
        // change.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // The cancel intent is still passed on below and queued, but onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running load is cancelled,
        // as is any pending or running expansion.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms); createLoadIntent passes 0, which turns the
                // age check in loadPlaylist off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that did load is still
                // reported as cancelled if any cancel flag was raised meanwhile.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                }
                else {
                    // Reached for stale, missing or unreadable files; the broadcast carries the
                    // status loadPlaylist set, such as STALE or NOT_FOUND.
                    broadcastNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by the last load or expand; without one the
                // request fails at once.
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;
                // Each resource id defaults to 0, for which getStringArray throws
                // NotFoundException, so a missing extra makes expand return null and the request
                // end as ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here; with a missing filename the extra
                // decides, and savePlaylist then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    playlist = null;
                    return;
                }
                else
                if (originalPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        playlist = expand(originalPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId, resources);
                    }
                    else {
                        playlist = null;
                    }

                }
                else {
                    playlist = null;
                }
                // Checked before the result, so a cancel during expansion wins over a built
                // playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the playlist as it was before expansion; the broadcast below then
                    // makes the expanded playlist current, and that expanded one is what gets
                    // saved.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, or with no filename, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing for CANCEL as this is dealt with in the onStartCommand method
            }

        }
    }

    /**
     * Wraps the playlist in a new loader held in the shared field, so onDestroy sees it and leaves
     * it running while status is SAVING. Every path that does not return after a successful save
     * falls through to ERROR_SAVING and an error broadcast: a null playlist, a null or empty
     * filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Copies the id and name into a new expander, then description, author, category and creator,
     * and builds the new playlist from four parallel string arrays read from resources. The
     * expander is stored in the shared field before any work so a cancel from the main thread can
     * reach it; a missing resource array yields null.
     */
    private Playlist expand(final Playlist originalPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, Resources resources) {
        Playlist playlist = null;
        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
        if (expander == null) return null;
        try {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.description = originalPlaylist.description;
            expander.author = originalPlaylist.author;
            expander.category = originalPlaylist.category;
            expander.creator = originalPlaylist.creator;
            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        }
        catch (final Resources.NotFoundException e) {
            // missing track data ends as ERROR_EXPANDING
            playlist = null;
        }
        return playlist;
    }

    /**
     * The field is set first so a broadcast sent right after carries the new status; commit writes
     * synchronously, so readStatus elsewhere sees the value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREFERENCE_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough. Stale, missing and
     * unreadable files give null with STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed
     * load also gives null but sets no status, leaving LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        /* IntentServices use their own Thread not the main thread, so this is ok to call here */
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading so the file's age is measured from when the
                // request began.
                final long beforeLoadingMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) return  playlist;
                final long loadedAtMillis = loader.timestamp;
                // Example: with maxAgeMillis 86400000, a timestamp 90000000 ms before the start
                // gives an age of 90000000 and STALE; a timestamp after the start gives a negative
                // age, also STALE; maxAgeMillis 0 skips the check.
                final long ageMillis = beforeLoadingMillis - loadedAtMillis;
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the fresh playlist before the loaded broadcast goes
                // out.
                AudioService.onPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return  playlist;
    }

    private void broadcastNotLoaded(String filename) {
        final Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent playlistLoadedIntent = new Intent();
        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast, so receivers can fetch it through
        // getCurrentPlaylist; only its id travels in the intent.
        setCurrentPlaylist(playlist);
        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(playlistLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        final Intent playlistExpandedIntent = new Intent();
        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(newPlaylist);
        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(playlistExpandedIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Either argument may be null and is then left out; the status name is always included so
     * receivers can tell which stage failed.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(BROADCAST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    /**
     * Builds a load request with a maximum age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio195557_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    private static final String PREFERENCES_ID = "com.renbelix.narodnamuzika.Radio195557.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.broadcast.ERROR";

    /**
     * Reads the status last written by setStatus, from any context; with no stored value it
     * answers UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195557.PlaylistManager.";
    }

}
