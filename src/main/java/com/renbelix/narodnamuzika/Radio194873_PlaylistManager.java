/*
 * Background service that loads, expands and saves the shared current playlist, handling one
 * request at a time on the IntentService worker thread. Callers send LOAD, EXPAND, SAVE or CANCEL
 * intents whose extras are keyed by EXTRA_PREFIX, and onHandleIntent passes each one to
 * loadPlaylist, the inline expand step or savePlaylist. Each stage is recorded through setStatus
 * in private SharedPreferences, so the static readers can report progress from any component. Each
 * outcome is announced with a local broadcast whose action is built from ACTION_PREFIX. The result
 * is kept in the static currentPlaylist, which EXPAND and SAVE read as their input, so a
 * successful LOAD or a setCurrentPlaylist call must come first.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194873_PlaylistManager extends IntentService {

    /**
     * Holds the last status written by setStatus and is read back by broadcastError and onDestroy;
     * readStatus sees only the persisted copy, never this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Currently loaded playlist. */
    private static Playlist currentPlaylist;

    /** Loader/saver of the playlist file last used by this service. */
    private volatile PlaylistLoader playlistStore;

    /**
     * Expander for the current EXPAND request. onStartCommand and onDestroy cancel it from the
     * main thread while expand runs on the worker thread, so it is volatile.
     */
    private volatile PlaylistExpander expander;
    /**
     * A CANCEL intent sets this in onStartCommand, and the LOAD and EXPAND branches check it.
     * Nothing here clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which runs before any intent is handled; every result broadcast goes
     * only to receivers in this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio194873_PlaylistManager() {
        super("Radio194873_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the given playlist file.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        // A MAX_AGE_MILLISECS of 0 turns off the staleness check in loadPlaylist, so the file is
        // accepted however old it is; an intent without this extra would default to one day
        // instead.
        final Intent intent = new Intent(ACTION_LOAD, //
                null, ctx, Radio194873_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Handle action Load Playlist in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist playlist = null;
        // Each request gets a new loader, and it is stored in the field so that onStartCommand and
        // onDestroy can mark it cancelled while load is still running.
        this.playlistStore = new PlaylistLoader();
        final PlaylistLoader pls = this.playlistStore;
        if (pls != null) {
            try {
                // now is taken before load starts, so the age is measured from the start of this
                // request.
                final long now = System.currentTimeMillis();
                pls.load(this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING;
                // onHandleIntent then chooses between the cancel broadcast and the not-loaded
                // broadcast.
                if (pls.isCancelled()) {
                    // Loading cancelled.
                } else if (pls.hasFailed()) {
                    // Loading failed.
                } else {
                    final long age = now - this.playlistStore.timestamp;
                    // The playlist is stale when a positive maxAge is exceeded or the timestamp
                    // lies in the future. With the one-day default, maxAge is 86,400,000; a
                    // timestamp 90,000,000 ms before now gives an age of 90,000,000, which is
                    // greater than maxAge, so the status becomes STALE and null is returned.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        // We have a validly loaded but stale playlist.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist loaded OK and not stale.
                        playlist = pls.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ignore) {
                // A missing file gets its own status, separate from other I/O errors, and that
                // status travels in the not-loaded broadcast.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /* ---------- STATIC GETTERS ---------- */

    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        // Returns UNKNOWN when nothing has been stored yet. The preference file name must match
        // the one setStatus uses. The stored string must be a PlaylistStatus name, otherwise
        // valueOf throws IllegalArgumentException; setStatus writes only name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio194873.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets receivers build broadcast action names such as getPrefix() + "broadcast.ERROR".
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the static playlist that later EXPAND and SAVE requests read as their input.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Radio194873_PlaylistManager.currentPlaylist = playlist;
    }

    private static final String ACTION_PREFIX =
            "com.renbelix.narodnamuzika.Radio194873.PlaylistManager.";            // com.renbelix.narodnamuzika.Radio194873.PlaylistManager.

    /**
     * Handle action Save Playlist in the provided background thread.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new PlaylistLoader(playlist);
            final PlaylistLoader pls = this.playlistStore;
            if (pls != null) {
                try {
                    pls.save(this, filename);
                    // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls
                    // readStatus on that broadcast sees it.
                    this.setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX +
                            "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    // An IOException leaves saved false, so the failure is reported after this
                    // block.
                    e.printStackTrace();
                }
            }
        }
        // This one exit covers both bad input and a failed write; the error broadcast carries the
        // filename, which may be null here.
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /* ---------- INSTANCE SETTERS ---------- */

    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError, often called right after, reads it for
        // its status extra.
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio194873.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes to storage before returning, which happens on the calling thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error when processing results in an error.
     *
     * @param filename        Name of playlist file, if any.
     * @param sourcePlaylistId Playlist ID of playlist being expanded, if any.
     */
    private void broadcastError(final String filename, final String sourcePlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX +
                "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever was set last, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_PREFIX + "STATUS", this.status.name());
        // A null filename or playlist ID is left out rather than sent as a null extra.
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (sourcePlaylistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
                    sourcePlaylistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        // These checks read the persisted status, so they work without a reference to the running
        // service.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel anything that might be in progress. Note PLAYLIST SAVING never cancelled!
        if (this.status != PlaylistStatus.SAVING && //
                this.playlistStore != null && //
                (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is, unlike the loader above, which is left
        // alone while saving.
        if (this.expander != null && //
                (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a bad request shows as
                // loading until the error status replaces it.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Without this extra the maximum age is one day (DateUtils.DAY_IN_MILLIS);
                // createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_PREFIX +
                        "MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Any of the three cancel markers, including the flag set by onStartCommand,
                    // takes priority over the result, because a cancelled load also returns null.
                    if (this.cancelled || //
                                    (this.playlistStore != null && this.playlistStore.isCancelled()) || //
                                    (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(ACTION_PREFIX +
                                    "broadcast.PLAYLIST_LOADED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed load keeps
                            // the previous playlist for EXPAND and SAVE.
                            Radio194873_PlaylistManager.currentPlaylist = playlist;
                            bcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            bcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
                                    playlist.id);
                            this.broadcastManager.sendBroadcast(bcast);
                        }
                    } else {
                        // Covers stale, not-found, I/O-error and failed loads; the status extra
                        // tells the receiver which one it was.
                        final Intent bcast = new Intent();
                        bcast.setAction(ACTION_PREFIX +
                                "broadcast.PLAYLIST_NOT_LOADED");
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_PREFIX + "STATUS", this.status
                                .name());
                        bcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        this.broadcastManager.sendBroadcast(bcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The source is read once into a local, so the rest of the expand step uses that
                // same playlist even if the static is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descsResId = 0;
                int typesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                // Kept for the error broadcasts after the branch below.
                final String sourcePlaylistId = sourcePlaylist != null ? sourcePlaylist.id : null;
                if (sourcePlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    filesResId = intent.getIntExtra(EXTRA_PREFIX +
                            "FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX +
                            "TITLES_RES_ID",
                            0);
                    descsResId = intent.getIntExtra(EXTRA_PREFIX +
                            "DESCRIPTIONS_RES_ID",
                            0);
                    typesResId = intent.getIntExtra(EXTRA_PREFIX +
                            "TRACK_TYPES_RES_ID",
                            0);
                    filename = intent.getStringExtra(EXTRA_PREFIX +
                            "FILENAME");
                    // Only an empty string blocks saving here. A null filename still turns saving
                    // on, and savePlaylist then rejects it as ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX +
                            "SAVE_AFTER_EXPANDING",
                            false);
                    // A CANCEL that arrived before the arrays are read ends the request here,
                    // returning before the result checks below.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            this.expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.expander != null) {
                                try {
                                    // A missing ID extra leaves the ID at 0, and getStringArray
                                    // then throws Resources.NotFoundException, which is caught
                                    // below.
                                    final String[] allFilesArr = res.getStringArray(filesResId);
                                    final String[] allTitlesArr = res.getStringArray(titlesResId);
                                    final String[] allDescsArr = res.getStringArray(descsResId);
                                    final String[] allTypesArr = res.getStringArray(typesResId);
                                    final PlaylistExpander exp = this.expander;
                                    // Copies the source's descriptive fields onto the expander
                                    // before expand and build run over the four arrays.
                                    exp.description = sourcePlaylist.description;
                                    exp.author = sourcePlaylist.author;
                                    exp.creator = sourcePlaylist.creator;
                                    exp.category = sourcePlaylist.category;
                                    expandedPlaylist = exp.expand(allFilesArr, allTitlesArr, //
                                            allDescsArr, allTypesArr).build();
                                } catch (Resources.NotFoundException ignore) {
                                    // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                                }
                            }
                        }
                    }
                    // Cancellation takes priority over a finished result: a playlist expanded
                    // after CANCEL is dropped and currentPlaylist stays the source.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, before currentPlaylist is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (expandedPlaylist != null) {
                            final Intent bcast = new Intent();
                            bcast.setAction(ACTION_PREFIX +
                                    "broadcast.PLAYLIST_EXPANDED");
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio194873_PlaylistManager.currentPlaylist = expandedPlaylist;
                            bcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
                                    expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(bcast);
                        }
                        // Saving runs on this same worker thread after the EXPANDED broadcast, so
                        // the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or a missing
                // filename ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as each intent arrives, so CANCEL reaches work the worker
        // thread is still doing instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each action is ACTION_PREFIX plus a suffix, and onHandleIntent matches the full string with
     * equals.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX +
            "action.LOAD";                   // com.renbelix.narodnamuzika.Radio194873.PlaylistManager.action.LOAD

    // Service Actions
    private static final String ACTION_EXPAND = ACTION_PREFIX +
            "action.EXPAND";               // com.renbelix.narodnamuzika.Radio194873.PlaylistManager.action.EXPAND
    private static final String ACTION_SAVE = ACTION_PREFIX +
            "action.SAVE";                   // com.renbelix.narodnamuzika.Radio194873.PlaylistManager.action.SAVE

    private static final String ACTION_CANCEL = ACTION_PREFIX +
            "action.CANCEL";               // com.renbelix.narodnamuzika.Radio194873.PlaylistManager.action.CANCEL

    /**
     * The extra keys use a different prefix from the actions; every extra read or sent here is
     * EXTRA_PREFIX plus a name such as FILENAME.
     */
    private static final String EXTRA_PREFIX =
            "com.renbelix.narodnamuzika." +
                    "PlaylistManager.extra.";          // com.renbelix.narodnamuzika.PlaylistManager.extra.

}
