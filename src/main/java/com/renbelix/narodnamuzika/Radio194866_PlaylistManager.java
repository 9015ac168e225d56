/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and checks its age. An expansion builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander, and a save writes a playlist back to a
 * file. The playlist in use lives in the static currentPlaylist: load and expand replace it, and
 * save reads it. Each step is stored as a PlaylistStatus in shared preferences, so other
 * components can query it through the static is… methods without a service instance. A cancel
 * request is acted on in onStartCommand on the main thread, which sets flags and cancels objects
 * that the worker checks before or after its work.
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

public class Radio194866_PlaylistManager extends IntentService {
    /**
     * Action strings share the prefix from getPrefix; onHandleIntent acts only on these exact
     * values, and an intent with any other action is ignored.
     */
    private static final String ACTION_LOAD = Radio194866_PlaylistManager.getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Radio194866_PlaylistManager.getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Radio194866_PlaylistManager.getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = Radio194866_PlaylistManager.getPrefix() + "action.CANCEL";
    private static final String BROADCAST_ACTION_PREFIX = Radio194866_PlaylistManager.getPrefix() + "broadcast.";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age for a load; zero or less turns the staleness check off, and when the
     * extra is absent onHandleIntent falls back to DAY_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the four string arrays read for an expansion; a missing extra defaults to 0,
     * which getStringArray rejects with Resources.NotFoundException.
     */
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Shared-preferences file holding the last status, so the status outlives the service instance
     * and can be seen by readStatus.
     */
    private static final String PREF_FILENAME = "com.renbelix.narodnamuzika.Radio194866.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final long DAY_MILLISECS = 86400000L;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the loader and expander of the current job so that onStartCommand and onDestroy,
     * on the main thread, can cancel them while the worker is inside load or expand; volatile lets
     * each thread see the other's writes.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared in this class, so for the rest of this instance's
     * life a later load reports CANCELLED_LOADING and a later expansion reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives a single service instance and can be read or replaced through the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any
     * ContextWrapper even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio194866_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * not stale; every other path returns null.
     */
    private Playlist loadPlaylist(String path, long ageMillisecs) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // The clock is read before the load starts, so the time taken by the load does not
                // count toward the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                fileStore.load(this, path);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long playlistAgeMillisecs = nowMillisecs - fileStore.timestamp;
                    boolean isStale;
                    // Example with ageMillisecs = 86,400,000: a timestamp 90,000,000 ms before now
                    // gives an age above the limit, so the result is STALE; a timestamp in the
                    // future gives a negative age and is also STALE.
                    if (ageMillisecs > 0) {
                        isStale = (playlistAgeMillisecs < 0) || (playlistAgeMillisecs > ageMillisecs);
                    } else {
                        isStale = false;
                    }
                    if (!isStale) {
                        playlist = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before handlePlaylistLoaded publishes the playlist
                        // as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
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
     * Returns UNKNOWN when the key is absent; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILENAME, Context
                .MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String name = prefs.getString(PREF_STATUS, status.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    /**
     * A null playlist, null path or empty path ends in ERROR_SAVING and an error broadcast
     * carrying the path, and so does an IOException from save; success sends PLAYLIST_SAVED with
     * the path and returns early.
     */
    private void savePlaylist(Playlist playlist, String path) {
        boolean savedSuccessfully = false;
        if ((playlist != null) && (path != null) && !"".equals(path)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistLoader(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, path);
                    savedSuccessfully=true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, path);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!savedSuccessfully) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name with commit, which writes synchronously,
     * so a readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so setStatus must run first for receivers to learn why the
     * job failed; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio194866.PlaylistManager.";
    }

    public Radio194866_PlaylistManager() {
        super(Radio194866_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isPending() || fileStore.isRunning()) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread one intent at a time, so jobs never overlap; a
        // null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, but createLoadIntent always passes 0,
                // which disables the check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
                if ((fileName != null) && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Any of three signs of cancellation replaces the result with
                    // CANCELLED_LOADING: the flag set by onStartCommand, a cancelled loader, or a
                    // cancelled expander still held from an earlier expansion.
                    if (!cancelRequested && (fileStore == null || !fileStore.isCancelled()) && (!(expander != null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            handlePlaylistLoaded(playlist, fileName);
                        } else {
                            // A null playlist without cancellation is not reported as an error;
                            // the NOT_LOADED broadcast carries the status that loadPlaylist left,
                            // such as STALE or NOT_FOUND.
                            Intent emptyIntent = new Intent();
                            emptyIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            emptyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            emptyIntent.putExtra(EXTRA_STATUS, status.name());
                            emptyIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(emptyIntent);
                        }
                        return ;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever a load or an earlier expansion last stored in
                // currentPlaylist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = null;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String fileName = null;
                boolean autoSaveIt = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING for the null path.
                    autoSaveIt = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // This check runs before any work starts; a cancel that arrives during expand is
                // caught afterwards through expander.isCancelled.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expand runs, so onStartCommand or onDestroy
                        // can cancel it in the middle of an expansion.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            try {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist because the expander
                                // is built from only the id and name.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.creator = playlist.creator;
                                Playlist.PlaylistExpander expanderRef = expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = expanderRef.build();
                            } catch (Resources.NotFoundException e) {
                                // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                            }
                        }
                    }
                }
                // Cancellation takes precedence over a result, so an expansion cancelled after
                // build still reports CANCELLED_EXPANDING and currentPlaylist keeps the unexpanded
                // playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion;
                    // currentPlaylist is switched to the expanded one only afterwards, just before
                    // the broadcast, so receivers can fetch it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving follows the EXPANDED broadcast, so listeners get EXPANDED before
                    // SAVED or the save error.
                    if (autoSaveIt) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if nothing has been loaded
                // yet it is null, and the save ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Sets currentPlaylist before sending PLAYLIST_LOADED, so a receiver that calls
     * getCurrentPlaylist gets the new playlist.
     */
    private void handlePlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) { // Handled here so that it takes effect while
                // onHandleIntent is still busy with a load or an expansion
                cancelRequested = true;
                // Marking the loader cancelled and cancelling the expander stops a job already
                // under way; the flag covers the time before either object exists.
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy repeats the cancellation for any loader
                // or expander that is still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; when onHandleIntent reaches it, its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
