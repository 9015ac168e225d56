/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. It loads a
 * playlist from a file, expands the current playlist with track arrays from string-array
 * resources, and saves it back to a file. The static currentPlaylist carries a playlist from a
 * load, or from setCurrentPlaylist, to a later expand or save. Results go out as local broadcasts:
 * loaded, not loaded, expanded, saved, or error with a status name. Each status change is also
 * written to shared preferences, so other components can query it through readStatus and the
 * static is* helpers. A cancel intent is handled in onStartCommand before it is queued, by
 * flagging the service and cancelling any active loader or expander.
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

public class Radio194856_PlaylistManager extends IntentService {

    private static final String ACTION_BASE = "com.renbelix.narodnamuzika.Radio194856.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Extras use their own prefix, without the Radio194856 segment that the action and broadcast
     * names carry.
     */
    private static final String EXTRA_BASE = "com.renbelix.narodnamuzika.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_LOADED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST = ACTION_BASE + "broadcast.ERROR";

    /**
     * The preferences file name is ACTION_BASE with its trailing dot removed, because the regex
     * matches only a dot at the very end.
     */
    private static final String PLAYLIST_PREFERENCES = ACTION_BASE.replaceAll("\\.$", "");
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each handled intent and service instance. Expand and save
     * read it; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * writes this on the worker thread. The error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and not reset in this instance. Once it is true, later loads
     * report CANCELLED_LOADING and expands return before starting.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader so cancel and onDestroy can stop it. savePlaylist also replaces
     * it with the loader it uses for saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Puts a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age.
     * Without the extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio194856_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio194856_PlaylistManager() {
        super("Radio194856_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms is one day, used when the caller put no max-age extra.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist p;

            // A null or empty filename fails at once without creating a loader. With a null name,
            // the error broadcast carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else {

                // load playlist

                p = loadPlaylist(filename, maxAgeMillis);
            }

            // Cancellation is checked before the result, so a cancel that arrived during loading
            // wins even over a loaded playlist. A cancelled expander left over from an earlier
            // expand in this instance also marks the load as cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (p == null){

                // not loaded

                final Intent notLoadedIntent = new Intent();
                // The status extra tells receivers why nothing loaded. For example, it is STALE
                // for a file older than maxAgeMillis and NOT_FOUND for a missing file, and it
                // stays LOADING when the loader reported failure.
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else {

                // loaded

                if (p != null) {

                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored only after a successful load, so a following expand or save acts on
                    // this playlist.
                    currentPlaylist = p;

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Copied to a local so that a setCurrentPlaylist call from another thread cannot swap
            // the playlist partway through.
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // The id is captured up front, so the cancel and error broadcasts name the source
            // playlist even if the expansion fails.
            final String playlistId = playlist.id;

            // A missing resource id defaults to 0, and getStringArray(0) throws NotFoundException,
            // which ends in ERROR_EXPANDING.
            final int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a non-empty filename. A null filename still passes
            // this check and is rejected later in savePlaylist.
            boolean doSave = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist output = null;

            // Only the service-wide flag is checked before starting. The expander's own cancel
            // state is checked after expand returns.
            if (cancelled) {
                output = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {

                // expand playlist

                final Resources res = getResources();

                if (res != null) {

                    // A fresh expander is made for each request and published in the field, so a
                    // cancel intent on the main thread can reach it while expand runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        try {
                            final String[] urls = res.getStringArray(filesResid);
                            final String[] titles = res.getStringArray(titlesResid);
                            final String[] descriptions = res.getStringArray(descriptionsResid);
                            final String[] trackTypes = res.getStringArray(trackTypesResid);

                            // The source playlist's metadata is copied onto the expander before
                            // expand and build, so the new playlist is built with it.
                            expander.creator = playlist.creator;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            // If getStringArray throws for any of the four ids, expand is never
                            // called and output stays null.
                            output = expander.expand(urls, titles, descriptions, trackTypes).build();
                        }
                        catch (Resources.NotFoundException e) {
                            // missing track data leaves output null, reported as ERROR_EXPANDING
                        }
                    }
                }
            }

            // A cancel during expand takes priority even when output was already built, so no
            // expanded broadcast is sent.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (output != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified with the source playlist, before currentPlaylist is
                // replaced by the expanded output.
                AudioService.onPlaylistExpanded(playlist);

                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = output;

                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, output.id);

                broadcastManager.sendBroadcast(expandedIntent);

                // Saving runs after the expanded broadcast, so receivers get it before the saved
                // or error broadcast from savePlaylist.
                if (doSave) {
                    savePlaylist(output, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds. A null playlist, or a null or empty filename,
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {

            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            // Cancel is handled here rather than in onHandleIntent, because queued intents run one
            // at a time. A cancel queued behind a long load would otherwise run only after that
            // load had finished.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super, which queues it, and onHandleIntent
                // then does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per service instance, and every broadcast is sent through it. Results
        // therefore reach only receivers registered with LocalBroadcastManager in this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // don't allow cancelling the loader while saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is pending or running is cancelled whenever the service is destroyed,
        // whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the playlist only when loading succeeds and the file's timestamp is within
     * maxAgeMillis. Otherwise it returns null, and any reason it set is left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist p = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    p = null;
                }
                else {

                    final long age = now - loader.timestamp;

                    // For example, with maxAgeMillis 86400000, a timestamp 90000000 ms before now
                    // gives STALE. A timestamp in the future makes the age negative, which is also
                    // STALE. A maxAgeMillis of 0 or less accepts any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {

                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for a fresh playlist, and before the
                        // loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(p);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {

                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Saves p through a new loader that wraps it, then sends a saved broadcast. A null playlist,
     * an empty filename or an IOException instead sets ERROR_SAVING and sends an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {

        boolean saved = false;

        if (p != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so cancel and onDestroy now see the save loader.
            // onDestroy skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);

            if (loader != null) {

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (saved) {
            final Intent savedIntent = new Intent();
            savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both isLoadingOrExpanding and isSavingOrExpanding count EXPANDING. All three read the persisted status, not this
     * instance's field.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus newStatus) {

        // remember for error broadcasting
        status = newStatus;

        // persist status so it can be queried through readStatus
        SharedPreferences playlistPrefs = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);

        if  (playlistPrefs != null) {

            final SharedPreferences.Editor editor = playlistPrefs.edit();

            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, newStatus.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows and readStatus in a receiver sees it.
                editor.commit();
            }
        }
    }

    /**
     * Works from any component with a context, because it reads the preferences file rather than a
     * service instance. When no status has been stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences playlistPrefs = ctx.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);

        if  (playlistPrefs != null &&
             playlistPrefs.contains(PREFERENCE_STATUS)) {

            // The stored value is an enum name written by setStatus, turned back into a
            // PlaylistStatus with valueOf.
            status = PlaylistStatus.valueOf(playlistPrefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Every error broadcast carries the current status name. The filename and playlist id are
     * added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static public String getPrefix() {
        return ACTION_BASE;
    }

    /**
     * May return null before any successful load or any call to setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
}
