/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through LocalBroadcastManager. Every step
 * records a PlaylistStatus both in a volatile field and in a private SharedPreferences file, so
 * the static readStatus helpers can query progress from outside the service. The most recently
 * loaded or expanded playlist lives in a static field shared across service instances. Expand and
 * save read it through getCurrentPlaylist, so a successful load or a setCurrentPlaylist call must
 * come first. A cancel intent is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander and a cancelled field that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous playlist loading/saving request in a service on a separate handler thread.
 */
public class Radio195632_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent dispatches on; only ACTION_LOAD has a factory method here,
     * createLoadIntent.
     */
    private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent to listeners; NOT_LOADED and ERROR carry EXTRA_STATUS, and each
     * carries the filename or playlist id when one is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys; note they use a shorter package prefix than the action and broadcast
     * strings.
     */
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_PREFIX = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.";
    /**
     * SharedPreferences file that holds the persisted status under the STATUS key, written by
     * setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195632.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Static so it outlives a single service instance; written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist, and read by getCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this
     * instance's life and affects later queued requests too.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio195632_PlaylistManager() {
        super("Radio195632_PlaylistManager");
    }

    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit, overriding the one-day
     * default applied in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Radio195632_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the stored
     * data is young enough; otherwise returns null with the reason left in status. Example:
     * maxAgeMillis 86400000 and a timestamp two days old gives ageMillis 172800000, which is above
     * the limit, so status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            // UNKNOWN acts as a marker meaning no exception was caught, so status is only
            // overwritten when loading threw.
            PlaylistStatus loadingError = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before load, so the age is measured from when the request
                // began, not from when reading finished.
                final long nowMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load that throws nothing leaves status at LOADING, as set
                // by onHandleIntent, and returns null.
                if (playlistStore.isCancelled() == false && playlistStore.hasFailed() == false) {
                    final long ageMillis = nowMillis - playlistStore.timestamp;
                    // A negative age, meaning a timestamp in the future, is also treated as stale,
                    // but only when a positive limit is given.
                    if (maxAgeMillis > 0l && (ageMillis < 0l || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException and would otherwise be
                // reported as ERROR_LOADING.
                loadingError = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadingError = PlaylistStatus.ERROR_LOADING;
            }
            if (loadingError != PlaylistStatus.UNKNOWN) {
                setStatus(loadingError);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                final String storedString = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(storedString);
            }
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist newLoadedPlaylist) {
        loadedPlaylist = newLoadedPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename by setting ERROR_SAVING and broadcasting
     * an error that carries the filename, which may itself be null. On success it sets SAVED,
     * broadcasts PLAYLIST_SAVED and returns before the error path; an IOException falls through to
     * that path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && "".equals(filename) == false) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStore here matters to onDestroy, which leaves the store alone
            // while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * These read the persisted status rather than the field, so any ContextWrapper can ask even
     * when no service instance is running. In that case the last stored value is reported as it
     * stands.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any onHandleIntent call,
        // so it is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is flagged cancelled only if it is pending or running and status is not SAVING;
        // an unfinished expander is cancelled regardless of status.
        if ((status != PlaylistStatus.SAVING
                && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see LOADING briefly
                // even for a request that is then rejected.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && "".equals(filename) == false) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancel signal turns the result into CANCELLED_LOADING. A null playlist
                    // without a cancel still goes to broadcastLoaded, which sends
                    // PLAYLIST_NOT_LOADED with the status loadPlaylist left.
                    if (!cancelled && (playlistStore == null || playlistStore.isCancelled() == false)
                            && (playlistExpander == null || playlistExpander.isCancelled() == false)) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Playlist playlist = null;
                    final String loadedPlaylistId = loadedPlaylist.id;
                    // A missing extra gives resource id 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve; that is caught
                    // below, and the request ends as ERROR_EXPANDING.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // False for an empty filename. A null filename with the flag set yields true,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts ends the request here, with
                    // the current playlist's id in the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            final Resources res = this.getResources();
                            if (res != null) {
                                // The expander is built from the current playlist's id and name;
                                // the remaining metadata is copied onto it just before expand.
                                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                                if (playlistExpander != null) {
                                    try {
                                        // All four arrays must resolve; if any lookup throws,
                                        // playlist stays null.
                                        final String[] filesArray = res.getStringArray(filesResID);
                                        final String[] titlesArray = res.getStringArray(titlesResID);
                                        final String[] descriptionsArray = res.getStringArray(descriptionsResID);
                                        final String[] trackTypesArray = res.getStringArray(trackTypesResID);
                                        // The expander inherits the loaded playlist's
                                        // metadata before expand runs.
                                        playlistExpander.description = loadedPlaylist.description;
                                        playlistExpander.author = loadedPlaylist.author;
                                        playlistExpander.category = loadedPlaylist.category;
                                        playlistExpander.creator = loadedPlaylist.creator;
                                        playlist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                    } catch (Resources.NotFoundException e) {
                                        // missing track data leaves playlist null, reported as ERROR_EXPANDING
                                    }
                                }
                            }
                        }
                    }
                    // A cancel raised during expand takes precedence, even if a playlist was
                    // built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if (playlist != null) {
                            // Order: AudioService is told first, then broadcastExpanded replaces
                            // the static current playlist, then the optional save writes the
                            // expanded playlist.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(loadedPlaylist);
                            broadcastExpanded(playlist);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel reaches a loader or expander while the worker is still
     * busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it; onHandleIntent then takes
        // no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and the preference together. commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes its status from the field, so callers must call setStatus before this; every caller
     * here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * When playlist is null, sends PLAYLIST_NOT_LOADED with the current status, such as STALE,
     * NOT_FOUND, ERROR_LOADING, or LOADING after a silent failure.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist == null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is updated before sending, so a receiver that calls
        // getCurrentPlaylist sees the new playlist.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As in broadcastLoaded, the shared playlist is replaced before receivers are notified.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
}
