/*
 * Runs playlist work on an IntentService worker thread: load intents read a saved playlist file
 * and check its age, expand intents build a fuller playlist from four string-array resources, and
 * save intents write the current playlist to a file. Results go out as LocalBroadcastManager
 * broadcasts. Each step's status is kept in a volatile field and also written to private
 * SharedPreferences, so other components can query it through the static readers. One static field
 * holds the last loaded or expanded playlist, and expand and save act on it, so a load normally
 * has to succeed first. Cancel intents are handled in onStartCommand, ahead of the work queue.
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

public class Radio195548_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast this service sends goes through it, so receivers must be
     * registered with the same LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by all instances and callers through the static accessors; replaced only after a
     * successful load or a successful expansion.
     */
    private static Playlist loadedPlaylist;

    /**
     * These four are volatile because onStartCommand and onDestroy run on the main thread and
     * write them, while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not reset by this class, so once set, later loads and expansions
     * in the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The name is used for the worker thread; UNKNOWN is set only in memory, and preferences are
     * untouched until setStatus runs.
     */
    public Radio195548_PlaylistManager() {
        super("Radio195548_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is accepted;
     * without this extra, onHandleIntent would apply one day.
     */
    static Intent createLoadIntent(Context context, String key) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195548_PlaylistManager.class);
        intent.putExtra(Radio195548_PlaylistManager.EXTRA_FILENAME, key);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist, or null when the load is cancelled, fails, is too old or
     * throws. On cancel or failure, the status stays LOADING as set by the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            long currentTime = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            long age = currentTime - loader.timestamp;
            // Age uses the time taken before load. With maxAge 86400000 and a timestamp 172800000
            // ms earlier, age exceeds maxAge and the result is STALE. A negative age, meaning a
            // future timestamp, is stale too, and maxAge 0 skips the check entirely.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(errorStatus);
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, which persists across instances and runs.
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Radio195548_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Radio195548_PlaylistManager.STATUS)) {
            String statusStr = sharedPreferences.getString(
                    Radio195548_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that expand and save act on, with no broadcast and no status change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING plus an error
     * broadcast. An IOException from save reaches the same path after its stack trace is printed.
     * On success, only PLAYLIST_SAVED is sent, carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field so a cancel intent can reach it; onDestroy does not mark it
            // cancelled while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // Notify the listeners that the playlist has been saved.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value. The in-memory copy is what broadcastError and the not-loaded broadcast report.
     */
    private void setStatus(PlaylistStatus whichStatus) {
        status = whichStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(Radio195548_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Radio195548_PlaylistManager.STATUS, whichStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status, so callers set the failing status first. The file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()    {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so any component with a context can ask without
     * holding a service instance.
     */
    static boolean isExpanding(ContextWrapper whichContext) {
        return readStatus(whichContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper whichContext) {
        PlaylistStatus status = readStatus(whichContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper whichContext) {
        PlaylistStatus status = readStatus(whichContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService dispatches intents only after onCreate, so broadcaster is ready before any
        // onHandleIntent call uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless the status is SAVING. An
        // unfinished expander is always cancelled.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName;
        Resources res;
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // One day
                // A missing or empty file name fails before any loader is created, and the error
                // broadcast then carries no file name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation takes priority over the result: even a playlist that did load is
                // discarded and reported as CANCELLED_LOADING. A cancelled expander left over from
                // an earlier expand also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist sees the new one.
                        loadedPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        // Notify the listeners that the playlist has been loaded.
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // Notify the listeners that the playlist has not been loaded.
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or LOADING when the loader reported failure.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist, so a successful load or a
                // setCurrentPlaylist call must come first.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // A missing resource-id extra defaults to 0, and getStringArray on 0 throws
                // Resources.NotFoundException, which ends in ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Requires the boolean extra and a file name that is not empty. A null name passes
                // this test and is then rejected inside savePlaylist.
                boolean expandedPlaylistNeedsSaving = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null && (res = getResources()) != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it
                        // mid-expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            try {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The playlist's metadata is copied onto the expander so the built
                                // playlist keeps it.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.creator = playlist.creator;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                // missing track data ends as ERROR_EXPANDING
                                expandedPlaylist = null;
                            }
                        }
                    }
                }
                // Cancellation is checked before the result, so an expansion cancelled midway is
                // reported as cancelled even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Notify the listeners that the playlist has been expanded.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion;
                    // loadedPlaylist is replaced only afterwards.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        final Intent callbackIntent = new Intent();
                        callbackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        callbackIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(callbackIntent);
                    }
                    // Saving runs after the expanded broadcast on the same worker thread, so
                    // SAVING and then SAVED or ERROR_SAVING follow EXPANDED.
                    if (expandedPlaylistNeedsSaving) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    // Notify the listeners that the playlist has not been expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; if none is loaded, this ends as ERROR_SAVING.
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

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
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

   /**
    * PREFS_NAME and STATUS locate the persisted status. Action and broadcast names share
    * ACTION_PREFIX, while extras use their own prefix.
    */
   private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195548.PlaylistManager";
   private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195548.PlaylistManager.";
   private static final String STATUS = "STATUS";

   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

   private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

   private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
}
