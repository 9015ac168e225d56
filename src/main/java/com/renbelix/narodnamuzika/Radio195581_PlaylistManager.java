/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) one
 * request at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Progress is written by updateStatus both to a volatile field and to
 * SharedPreferences, so the static readStatus helpers can report it from any component even when
 * the service is not running. The static currentPlaylist links the steps: a successful load or
 * expand replaces it, and expand and save read it, so an expand or save needs an earlier load.
 * CANCEL is acted on in onStartCommand on the main thread, while the worker may still be busy with
 * an earlier request.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Started using an "action" intent with the action name, and a filename and / or playlist id etc.
 */
public class Radio195581_PlaylistManager extends IntentService {

    /**
     * Request action names, matched in onStartCommand and onHandleIntent.
     */
    private static final String PLAYLIST_MANAGER_ACTION_LOAD =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager.action.CANCEL";

    /**
     * Result action names, sent through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on request intents and on result broadcasts; FILENAME and PLAYLIST_ID
     * travel in both directions.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preferences file holds one key, STATUS, whose value is a PlaylistStatus constant name;
     * readStatus parses it back with valueOf, so the stored text must match a constant exactly.
     */
    private static final String PLAYLIST_MANAGER_KEY_PREFIX =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_PREFS_NAME =
            "com.renbelix.narodnamuzika.Radio195581.PlaylistManager";
    private static final String PLAYLIST_MANAGER_KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives this service instance; load and expand replace it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster = null;
    /**
     * Written on the worker thread by updateStatus and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel work the
     * worker thread is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set by a CANCEL request it stays true for the rest of this instance's life, so later
     * load and expand requests handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Radio195581_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Radio195581_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the age check; an intent without
     * this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio195581_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, playlistFileName);
        // a max age of zero means the age of the file is not checked
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static  Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static  void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so a stale value from an earlier run can still be returned after
     * the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored value that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(PLAYLIST_MANAGER_KEY_STATUS)) {
            String statusStr = sharedPreferences.getString(PLAYLIST_MANAGER_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so every send through broadcaster happens
        // after this assignment.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @return the playlist key prefix
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_KEY_PREFIX;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here because onHandleIntent may still be busy with an earlier
            // request: it sets the flag that the expand and load paths check, marks the loader
            // cancelled, cancels the expander, then stops the service, which leads to onDestroy.
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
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

        // The superclass queues every intent for onHandleIntent, including CANCEL, which is then
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // During a save the loader is the one savePlaylist created for writing, so it is left
        // alone and the write can finish.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // default max age is one day
                final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name ends as ERROR_LOADING, and because broadcastError skips
                // null extras, that error broadcast carries no filename.
                if ((fileName != null) && !"".equals(fileName)) {
                    handleActionLoad(fileName, maxAge);
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                // Now running inside background Service thread (not UI thread)

                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist, so without an earlier
                // load or expand it reports ERROR_EXPANDING with no id.
                Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist != null) {
                    String id = originalPlaylist.id;
                    // Missing ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which expand turns into a null result and so
                    // ERROR_EXPANDING.
                    int filesResId  = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String destFile = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A null destFile passes the empty check, because !"".equals(null) is true;
                    // with the save extra set true, savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(destFile) &&
                            intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist playlist;
                    // A cancel that arrived before this request was reached skips the expansion
                    // entirely.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else {
                        playlist = expand(originalPlaylist, filesResId, titlesResId,
                                descriptionsResId, trackTypesResId);
                    }

                    // Checked after expand returns because a cancel can arrive while expansion is
                    // running; cancellation takes precedence even over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        // Order matters: status becomes EXPANDED, AudioService is told about the
                        // original playlist, the static playlist is replaced and announced, and
                        // only then is the optional save run, which moves the status on to SAVED
                        // or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);
                        // notify AudioService that the playlist has been expanded
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        // broadcast a notification
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver that calls getCurrentPlaylist
                            // already sees the expanded playlist.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, destFile);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; savePlaylist sets SAVING again and reports
                // ERROR_SAVING if there is none.
                updateStatus(PlaylistStatus.SAVING);
                final String destFile = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), destFile);
            }
            else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // immediate cancellation handled by onStartCommand().
            }
        }
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void handleActionLoad(String fileName, long maxAge) {
        // After loading, any of three cancel signals discards the result, even a playlist that was
        // loaded, and overwrites FRESH with CANCELLED_LOADING.
        Playlist playlist = loadPlaylist(fileName, maxAge);
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
        }

        // The not-loaded broadcast carries the status left by loadPlaylist: STALE, NOT_FOUND or
        // ERROR_LOADING, or still LOADING when the loader failed or was cancelled without
        // throwing.
        if (playlist != null) {
            broadcastPlaylistLoaded(playlist, fileName);
        }
        else                  {
            broadcastPlaylistNotLoaded(fileName);
        }
    }

    /**
     * Load a playlist from a given file into current playlist
     * @param fileName the playlist file name
     * @param maxAgeMillis the maximum age in milliseconds of a playlist file to be accepted.
     *                     if maxAge is zero or less, age is not checked.
     *                     if playlist is older than maxAge loading will not be performed.
     * @return the loaded playlist, or null if unable to load
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;

        // The new loader is stored in the field before load runs, so a cancel from the main thread
        // can reach it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the load. Example: maxAgeMillis 86400000 and a file
                // timestamp 90000000 ms before startTime gives fileAge 90000000, which is over the
                // limit, so the result is STALE and null. A timestamp later than startTime gives a
                // negative age, also STALE unless the check is off.
                long startTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = startTime - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis)))  {
                        // AudioService hears of the playlist here, before handleActionLoad
                        // broadcasts it and sets it as current.
                        playlist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Expand an original Playlist into a new extended Playlist
     * @param original the original Playlist to expand
     * @param filesResId expansion files resource ID
     * @param titlesResId expansion titles resource ID
     * @param descriptionsResId expansion descriptions resource ID
     * @param trackTypesResId expansion track types resource ID
     * @return the extended playlist
     */
    private Playlist expand(final Playlist original, final int filesResId, final int titlesResId,
                            final int descriptionsResId, final int trackTypesResId) {
        Playlist playlist = null;

        Resources res = this.getResources();
        if ((original != null) && (res != null)) {
            // Stored in the field so onStartCommand and onDestroy can cancel the expansion; the
            // new playlist keeps the original's id and name.
            expander = new Playlist.PlaylistExpander(original.id, original.name);
            if (expander != null) {
                try {
                    // All four arrays are required; if any id is missing, NotFoundException skips
                    // the expansion.
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // The expander is seeded with the original's metadata before the resource arrays are
                    // passed to expand().
                    expander.description = original.description;
                    expander.author = original.author;
                    expander.category = original.category;
                    expander.creator = original.creator;
                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
                catch (Resources.NotFoundException nfe) {
                    // missing track data ends as ERROR_EXPANDING
                    playlist = null;
                }
            }
        }

        return playlist;
    }

    /**
     * Save a playlist to a given file
     * @param playlist the playlist
     * @param fileName the playlist file name
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name falls straight through to the error path after
        // this block.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            updateStatus(PlaylistStatus.SAVING);
            // Reuses the loader field for writing; onDestroy checks for SAVING so that it does not
            // cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    updateStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // The return skips the error path; an IOException falls through to
                    // ERROR_SAVING with the filename.
                    return;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The in-memory field feeds the status extra in broadcasts, and the preferences copy feeds
     * readStatus; commit writes synchronously, so readStatus sees the new value as soon as this
     * returns.
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences =
                this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(PLAYLIST_MANAGER_KEY_STATUS, newStatus.name());
                sharedPreferencesEditor.commit();
            }
        }
    }

    /**
     * The current playlist is replaced before sending, so receivers can read it straight away.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String fileName) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whichever status was set last, so it must run after loadPlaylist has updated it.
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and id are added only when non-null, so receivers must check that an extra is
     * present; the status extra is always included.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
