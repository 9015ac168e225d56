/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a fuller playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes one back out. Results go out as local broadcasts, and
 * each step records a PlaylistStatus in private SharedPreferences so other components can poll it
 * through readStatus and the is... helpers. The static currentPlaylist links the actions: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE writes it, so EXPAND and SAVE need a prior load
 * or setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, because queued
 * intents run one at a time.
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

public class Radio195259_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME_KEY = "com.renbelix.narodnamuzika.Radio195259";
    /**
     * Action strings expand to, for example,
     * com.renbelix.narodnamuzika.Radio195259.PlaylistManager.action.LOAD.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME_KEY + ".PlaylistManager.action.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * Extra keys use their own fixed prefix rather than PACKAGE_NAME_KEY, so senders and receivers
     * must go through these constants.
     */
    private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

    /**
     * Package-visible so broadcast receivers can read the status name and filename from results.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";


    private static final String BROADCAST_PREFIX = PACKAGE_NAME_KEY + ".PlaylistManager.broadcast.";
    /**
     * Results are sent only through LocalBroadcastManager, so receivers must register there; each
     * result intent also carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Private preferences file holding the last status; getPrefix exposes this name with a
     * trailing dot.
     */
    private static final String STATUS_PREFERENCES = PACKAGE_NAME_KEY + ".PlaylistManager";
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Static so it outlives a single service instance between intents and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist without a service reference.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio195259_PlaylistManager() {
        super("Radio195259_PlaylistManager");
    }

    // Factory method to create the intent for the LOAD action
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195259_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Because getLongExtra falls back to its default only when the extra is absent, this
        // explicit 0 overrides the one-day default in onHandleIntent and disables the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            // Default to not caring how old the playlist file is

        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or throws.
     * The new loader is stored in the field before loading, so a cancel from onStartCommand or
     * onDestroy can reach it while it runs.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                long loadStartMillis = System.currentTimeMillis(); // ms
                loader.load(this, filename);

                // Returns without a new status, so LOADING stays recorded; onHandleIntent then
                // checks the cancel flags.
                if (loader.isCancelled() || loader.hasFailed()) return null;

                // Example: a start of 10,000 ms and a file timestamp of 4,000 ms give an age of
                // 6,000. With maxAgeMillis 5,000 the playlist is STALE, and a timestamp later than
                // the start (negative age) is also STALE.
                long ageMillis = loadStartMillis - loader.timestamp;

                if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent broadcasts it and
                // stores it as currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus from any context, returning UNKNOWN when none
     * has been written; the stored string is the enum constant name, which valueOf turns back into
     * the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.
                getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFERENCE_KEY))
            status = PlaylistStatus.valueOf(preferences.
                    getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getPrefix() { return STATUS_PREFERENCES + "."; }

    /**
     * Lets other code set the playlist that EXPAND and SAVE work on without running LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) { Radio195259_PlaylistManager.currentPlaylist = playlist; }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String ACTION = intent.getAction();

        if (ACTION_LOAD.equals(ACTION)) {
            setStatus(PlaylistStatus.LOADING);
            final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means 86,400,000 ms (24 × 60 × 60 × 1000); intents from
            // createLoadIntent always carry 0 instead.
            final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000); // Cache the playlist file for a day.
            // A null filename yields an error broadcast with no filename extra, while an empty one
            // is included as "".
            if (FILENAME == null || "".equals(FILENAME)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(FILENAME, null);
                return;
            }
            final Playlist PLAYLIST = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
            // Checked after loading, so a cancel that arrives mid-load discards even a playlist
            // that did load, and currentPlaylist keeps its old value.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(FILENAME, null);
                return;
            }
            if (PLAYLIST != null) {
                if (PLAYLIST != null) {
                    Intent result = new Intent();
                    result.setAction(BROADCAST_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist changes here only on a successful, uncancelled load.
                    currentPlaylist = PLAYLIST;
                    result.putExtra(EXTRA_FILENAME, FILENAME);
                    result.putExtra(EXTRA_PLAYLIST_ID, PLAYLIST.id);
                    broadcaster.sendBroadcast(result);
                }
            } else {
                Intent result = new Intent();
                result.setAction(BROADCAST_NOT_LOADED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // The status explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                // when the loader reported failure.
                result.putExtra(EXTRA_STATUS, status.name());
                result.putExtra(EXTRA_FILENAME, FILENAME);
                broadcaster.sendBroadcast(result);
            }
        } else if (ACTION_EXPAND.equals(ACTION)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on a local copy of the shared playlist; if none has been loaded or set, the
            // request ends as ERROR_EXPANDING with neither filename nor playlist id.
            final Playlist PLAYLIST = currentPlaylist;
            if (PLAYLIST != null) {
                String playlistId = PLAYLIST.id;
                // A missing id defaults to 0, and getStringArray(0) throws
                // Resources.NotFoundException, which ends as ERROR_EXPANDING.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than ""; a null filename passes this
                // test, but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // cancelled is set by onStartCommand, so a CANCEL delivered before this point
                // stops the expansion before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, PLAYLIST.id);
                    return;
                } else if (PLAYLIST != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(PLAYLIST.id, PLAYLIST.name);
                        if (expander != null) {
                            try {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata not passed to the constructor is copied from the loaded
                                // playlist before expand, so the built playlist keeps it.
                                expander.description = PLAYLIST.description;
                                expander.category = PLAYLIST.category;
                                expander.author = PLAYLIST.author;
                                expander.creator = PLAYLIST.creator;
                                expandedPlaylist = expander.
                                        expand(files, titles, descriptions, trackTypes).
                                        build();
                            }
                            catch (Resources.NotFoundException e) {
                                // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                            }
                        }
                    }
                }
                // Checked even when a playlist was built, so a cancel during expand wins over the
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the pre-expansion playlist; currentPlaylist switches
                    // to the expanded one just below.
                    AudioService.onPlaylistExpanded(PLAYLIST);
                    if (expandedPlaylist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;
                        result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(result);
                    }

                    // Runs inside the same intent, so the status moves from EXPANDED to SAVING,
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(ACTION)) {
            setStatus(PlaylistStatus.SAVING);
            // Uses whatever currentPlaylist holds; a null playlist, or a missing or empty
            // filename, ends as ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(ACTION)) {
            // No-op
        }
    }

    /**
     * Writes the playlist through a loader built around it, then sends SAVED with the filename or
     * an error broadcast. Storing it in the loader field makes it visible to onDestroy, which
     * leaves it running while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, final String FILENAME) {
        if (playlist == null || FILENAME == null || "".equals(FILENAME)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(FILENAME, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, FILENAME);
            setStatus(PlaylistStatus.SAVED);

            Intent result = new Intent();
            result.setAction(BROADCAST_SAVED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_FILENAME, FILENAME);
            broadcaster.sendBroadcast(result);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(FILENAME, null);
        }
    }

    /**
     * The field is updated first, so broadcasts use the new status even if preferences are
     * unavailable; commit writes synchronously, so readStatus in another component sees the value
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString(STATUS_PREFERENCE_KEY, status.name());
        editor.commit();
    }

    /**
     * Sends the current status, so every caller sets the status first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) result.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any intent is handled, so the broadcast calls on the
        // worker thread can rely on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
}

@Override
    public void onDestroy() {
        // An in-progress save is not interrupted; a pending or running load is stopped by setting
        // its state directly, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These query the persisted status, so callers need only a ContextWrapper, not a running
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
