/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with entries from string-array resources, and saving it to
 * a file. Each job records its progress as a PlaylistStatus, both in a field and in shared
 * preferences under "STATUS", so the static helpers can report progress to other components
 * without binding. Results go out as local broadcasts carrying filename, playlist id or status
 * extras. The static currentPlaylist is shared state: a successful load or expand replaces it, and
 * expand and save work on it, so they need an earlier load or setCurrentPlaylist call. Cancel
 * requests arrive on the main thread through onStartCommand; it sets flags and cancels the active
 * loader or expander, and the worker checks these after each step.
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
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results with local broadcasts.
 */

public class Radio195563_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195563.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
    /**
     * Shared-preferences file in which this class writes only the "STATUS" key, via setStatus.
     */
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195563.PlaylistManager";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_START_EXPANDING = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILE_URLS_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private LocalBroadcastManager broadcaster;
    /**
     * Once set, it stays true for the rest of this service instance; stopSelf ends that instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio195563_PlaylistManager() {
        super("Radio195563_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; a load intent
     * without this extra is checked against one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error; only the fresh
     * path returns a playlist and notifies AudioService. The caller sets currentPlaylist and sends
     * the broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile == null) {
            return playlist;
        }

        PlaylistStatus loadFinishedStatus;

        try {
            // The timestamp is taken before loading, so age is measured from the start of the
            // load.
            long ts = System.currentTimeMillis();

            playlistFile.load(this, filename);

            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // No status is set here, so it stays at LOADING as set by onHandleIntent; the
                // caller then checks the cancel flags.
                return playlist;
            }

            long age = ts - playlistFile.timestamp;

            // Example: with maxAge 86400000 and a file timestamp 90000000 ms before ts, age
            // exceeds maxAge and the result is STALE. A timestamp later than ts gives a negative
            // age, which is also STALE.
            if (maxAge > 0 && (age < 0L || age > maxAge)) {
                loadFinishedStatus = PlaylistStatus.STALE;
                setStatus(loadFinishedStatus);
                return null;
            }

            playlist = playlistFile.getPlaylist(this);
            loadFinishedStatus = PlaylistStatus.FRESH;
            setStatus(loadFinishedStatus);

            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException ex) {
            loadFinishedStatus = PlaylistStatus.NOT_FOUND;
            setStatus(loadFinishedStatus);
        } catch (IOException ex) {
            ex.printStackTrace();
            loadFinishedStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(loadFinishedStatus);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise it writes through a PlaylistLoader that wraps the playlist and
     * broadcasts SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus saveCompletedStatus;

        if (playlist == null || filename == null || "".equals(filename)) {
            saveCompletedStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(saveCompletedStatus);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before writing so that onDestroy skips cancelling playlistFile while the
        // save runs.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left from a load, so cancel and onDestroy act on the writer that is
        // saving.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, filename);
            saveCompletedStatus = PlaylistStatus.SAVED;
        } catch (IOException ex) {
            ex.printStackTrace();
            saveCompletedStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(saveCompletedStatus);
            broadcastError(filename, null);
            return;
        }

        setStatus(saveCompletedStatus);

        Intent br = new Intent();
        br.setAction(BROADCAST_PLAYLIST_SAVED);
        br.addCategory(Intent.CATEGORY_DEFAULT);
        br.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(br);
    }

    /**
     * commit writes the preferences synchronously on the calling thread, so the new status is
     * persisted before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save to preferences
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first to tell receivers
     * why the job ended.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent br = new Intent();
        br.setAction(BROADCAST_ERROR);
        br.addCategory(Intent.CATEGORY_DEFAULT);
        br.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            br.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            br.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(br);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work from any component with a context, but
     * they return the last value written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this, which holds because onHandleIntent only runs after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress, so a save is not
        // cut off; an active expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isRunning() || playlistFile.isPending())
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending())
                playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to one day when the extra is absent.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation wins over a result, so a playlist loaded just before a cancel request
            // is discarded with CANCELLED_LOADING.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent br = new Intent();
                    br.setAction(BROADCAST_PLAYLIST_LOADED);
                    br.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before sending, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    br.putExtra(EXTRA_FILENAME, filename);
                    br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(br);
                }
                return;
            }

            Intent br = new Intent();
            br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            br.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why loading failed: STALE, NOT_FOUND, ERROR_LOADING, or
            // still LOADING when the loader failed without an exception.
            br.putExtra(EXTRA_STATUS, status.name());
            br.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(br);

        } else if (ACTION_START_EXPANDING.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;

            if (playlist != null) {
                String playlistId = playlist.id;
                Playlist expanded = null;

                // Get resource ids of files, titles, descriptions and track types from intent extras
                int fileListId = intent.getIntExtra(EXTRA_FILE_URLS_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the boolean extra. An empty filename turns saving off, while a null
                // one passes this check and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander keeps the loaded playlist's id and name; its other metadata
                        // is copied below.
                        playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistBuilder != null) {

                            try {
                                String[] fileUrls = res.getStringArray(fileListId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descr = res.getStringArray(descrId);
                                String[] trackTypes = res.getStringArray(typeListId);

                                // 1. First, copy the metadata of the loaded playlist
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.category = playlist.category;
                                playlistBuilder.creator = playlist.creator;

                                // ... and expand playlist with the items from the resource arrays
                                expanded = playlistBuilder
                                        .expand(fileUrls, titles, descr, trackTypes)
                                        .build();
                            } catch (Resources.NotFoundException ex) {
                                // missing track data ends as ERROR_EXPANDING
                                expanded = null;
                            }
                        }
                    }
                }

                // Checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                // Notifies AudioService, then swaps currentPlaylist to the expanded playlist
                // before broadcasting its id.
                AudioService.onPlaylistExpanded(playlist);

                if (expanded != null) {
                    Intent br = new Intent();
                    br.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    br.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    br.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(br);
                }

                // Save after expanding, if requested
                if (saveAfterExpand)
                    savePlaylist(expanded, filename);

                return;
            }

            // Reached when no playlist has been loaded or set, so there is no id to report.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Passes the shared playlist; savePlaylist rejects it if it is null.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancelling is handled here because onStartCommand runs on the main thread right
            // away, while onHandleIntent would queue behind the running job. The intent still goes
            // to super, so it is also queued, where onHandleIntent ignores it. stopSelf then leads
            // to onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
