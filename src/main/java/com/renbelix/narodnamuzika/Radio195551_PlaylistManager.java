/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Callers send intents with an action and extras, and
 * createLoadIntent builds one of them. onHandleIntent dispatches on the action and calls
 * loadPlaylist or savePlaylist. On success it replaces the static currentPlaylist that
 * getCurrentPlaylist exposes. Every step goes through setStatus, which records the status both in
 * a volatile field and in private shared preferences, so the static is...Expanding queries can
 * read it from any context, and broadcastError copies it into error broadcasts. Cancellation
 * arrives through onStartCommand on the main thread, which flags the service and the active loader
 * or expander before the worker checks them.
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

public class Radio195551_PlaylistManager
extends IntentService
{
    static final String BROADCAST_ACTION_PLAYLIST_LOADED;
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED;
    static final String BROADCAST_ACTION_PLAYLIST_SAVED;
    static final String BROADCAST_ACTION_PLAYLIST_ERROR;
    static final String EXTRA_FILENAME;
    static final String EXTRA_PLAYLIST_ID;
    static final String EXTRA_STATUS;
    static final String EXTRA_MAX_AGE_MILLISECS;
    static final String EXTRA_SAVE_AFTER_EXPANDING;
    static final String EXTRA_FILES_RES_ID;
    static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String ACTION_LOAD;
    private static final String ACTION_SAVE;
    static final String ACTION_CANCEL;
    private static final String ACTION_EXPAND;
    /**
     * Shared by every instance and read through getCurrentPlaylist; replaced on a successful load
     * or expansion, and it is the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader and expander of the running request; volatile because onStartCommand and onDestroy
     * cancel them from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set, every later LOAD
     * or EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirror of the last setStatus value; broadcastError and the NOT_LOADED broadcast read it, so
     * the status must be set before they run.
     */
    private volatile PlaylistStatus status;

    /**
     * Names the worker thread; the UNKNOWN status lives only in memory until the first setStatus
     * writes it to preferences.
     */
    public Radio195551_PlaylistManager() { super("Radio195551_PlaylistManager");this.status = PlaylistStatus.UNKNOWN; }

    
    /**
     * Builds a LOAD request whose maximum age of 0 turns off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.action.LOAD", null, context, Radio195551_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the file through a fresh PlaylistLoader, kept in the field so cancellation can reach
     * it, and returns the playlist or null. Status becomes FRESH on success, with AudioService
     * notified, STALE when too old, and NOT_FOUND or ERROR_LOADING on exceptions; a cancelled or
     * failed loader returns null with the status unchanged. Example: maxAgeMillis 86400000 and a
     * timestamp 90000000 ms before now give ageMillis 90000000, over the limit, so STALE and null.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            PlaylistStatus status;
            try {
                // Now is sampled before loading, so the time spent reading does not add to the
                // measured age.
                final long millis = System.currentTimeMillis();
                this.playlistLoader.load(this, playlistFilename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    final long ageMillis = millis - this.playlistLoader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.playlistLoader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            }
            catch (final FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (final IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(status);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, or UNKNOWN when none has been written; a stored
     * string that is not an enum constant name makes valueOf throw IllegalArgumentException. The
     * value survives the service, so it shows the last recorded step even after the service has
     * stopped.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio195551.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    public static String getPrefix() {
        return PlaylistManagerPrefix;
    }

    /**
     * Lets other code replace the shared playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio195551_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapping it and broadcasts PLAYLIST_SAVED with
     * the filename. A null playlist, a null or empty filename, or an IOException ends as
     * ERROR_SAVING with an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            // Status is SAVED before the broadcast, so receivers that call readStatus already see
            // the final state.
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException io) {
            io.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is updated first; commit writes synchronously, so a readStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.renbelix.narodnamuzika.Radio195551.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends PLAYLIST_ERROR with the current status name; filename and playlist id are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Radio195551_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than a live service, so they answer without a
     * reference to the running instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast path uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish; only a pending or running load is marked cancelled,
        // while an active expansion is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order; a null
        // intent is ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 86400000 ms, one day; createLoadIntent passes 0 to
            // turn it off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading, through the service flag and both
                // workers' own state; any of them turns the result into CANCELLED_LOADING, even
                // when a playlist was read.
                if (!this.cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The loaded playlist becomes the shared current one before the
                            // broadcast, so receivers calling getCurrentPlaylist see it.
                            Radio195551_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // With no playlist, the NOT_LOADED broadcast carries the status
                        // loadPlaylist recorded, such as STALE or NOT_FOUND, so receivers can tell
                        // why.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else {
                // A null or empty filename never reaches the loader.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else {
            if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of the shared playlist, and its id tags the error
                // broadcasts below.
                final Playlist currentPlaylist = Radio195551_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Resource ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which ends as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null one does not: with the flag
                    // set, savePlaylist then receives null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that has arrived by this point stops the request before any
                    // resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.playlistExpander != null) {
                                try {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied from the current playlist so the rebuilt
                                    // one keeps it, while the four arrays supply the tracks.
                                    this.playlistExpander.creator = currentPlaylist.creator;
                                    this.playlistExpander.description = currentPlaylist.description;
                                    this.playlistExpander.author = currentPlaylist.author;
                                    this.playlistExpander.category = currentPlaylist.category;
                                    expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                                catch (final Resources.NotFoundException ex) {
                                    // missing track data ends as ERROR_EXPANDING
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }
                    // Cancellation during expand wins over any result; otherwise a built playlist
                    // means success and null means ERROR_EXPANDING.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion; the
                        // shared field is replaced with the expanded one just after.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            Radio195551_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs within this same worker call, so its SAVING, SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there is no current playlist, so the error carries neither
                // filename nor id.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and a null current playlist or filename ends as
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Radio195551_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else {
                // CANCEL is acted on in onStartCommand before it is queued; when the worker
                // reaches it, it has no further effect here.
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while an earlier request is still running on the worker. It sets the flag, marks
        // the loader and expander cancelled and asks the service to stop; the intent is still
        // passed on to the superclass.
        if (intent != null && Radio195551_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Common prefix for action and broadcast names; the extra keys use a different prefix without
     * the Radio195551 part, so each must be matched exactly.
     */
    private static final String PlaylistManagerPrefix = "com.renbelix.narodnamuzika.Radio195551.PlaylistManager.";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED;
    static {
        // Names are the prefix plus a suffix, so ACTION_LOAD is the same string that
        // createLoadIntent spells out in full.
        BROADCAST_ACTION_PLAYLIST_LOADED = Radio195551_PlaylistManager.PlaylistManagerPrefix + "broadcast.PLAYLIST_LOADED";
        BROADCAST_ACTION_PLAYLIST_NOT_LOADED = Radio195551_PlaylistManager.PlaylistManagerPrefix + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_ACTION_PLAYLIST_EXPANDED = Radio195551_PlaylistManager.PlaylistManagerPrefix + "broadcast.PLAYLIST_EXPANDED";
        BROADCAST_ACTION_PLAYLIST_SAVED = Radio195551_PlaylistManager.PlaylistManagerPrefix + "broadcast.PLAYLIST_SAVED";
        BROADCAST_ACTION_PLAYLIST_ERROR = Radio195551_PlaylistManager.PlaylistManagerPrefix + "broadcast.ERROR";
        EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
        EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
        EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        ACTION_LOAD = Radio195551_PlaylistManager.PlaylistManagerPrefix + "action.LOAD";
        ACTION_SAVE = Radio195551_PlaylistManager.PlaylistManagerPrefix + "action.SAVE";
        ACTION_CANCEL = Radio195551_PlaylistManager.PlaylistManagerPrefix + "action.CANCEL";
        ACTION_EXPAND = Radio195551_PlaylistManager.PlaylistManagerPrefix + "action.EXPAND";
    }
}
