/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are acted on at once in onStartCommand on the main thread. Each request
 * records its progress as a PlaylistStatus, kept both in a field and in shared preferences, so
 * other components can poll it through readStatus and the is... helpers. The current playlist sits
 * in a static field: a load or setCurrentPlaylist fills it, and expand and save read it, so one of
 * these must come first. Results go out as local broadcasts carrying the filename, playlist id or
 * status as extras.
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
 * An {@link IntentService} subclass for managing playlists in a background thread.
 */
public class Radio194886_PlaylistManager extends IntentService {

    // The playlist that is loaded
    private static Playlist loadedPlaylist = null;

    // A status flag
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // An object to load or save a playlist
    private volatile Playlist.PlaylistLoader loader;

    // An object which can expand a playlist
    private volatile Playlist.PlaylistExpander expander;

    // Flag which is on true if the user has chosen to cancel the current operation
    private volatile boolean cancelled;

    // Shared preferences names and keys
    public static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio194886.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name of the status; readStatus turns it back into
     * a PlaylistStatus with valueOf.
     */
    public final static String PREF_STATUS = "STATUS";

    public final static String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194886.PlaylistManager.";
    /**
     * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE are handled in onHandleIntent on the worker
     * thread; ACTION_CANCEL is acted on in onStartCommand before it is queued.
     */
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Each broadcast name is ACTION_PREFIX plus "broadcast." plus a suffix, so BCST_ERROR ends in
     * "broadcast.ERROR".
     */
    public final static String BCST_PREFIX = ACTION_PREFIX + "broadcast.";
    public final static String BCST_PLAYLIST_LOADED = BCST_PREFIX + "PLAYLIST_LOADED";
    public final static String BCST_PLAYLIST_NOT_LOADED = BCST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BCST_PLAYLIST_EXPANDED = BCST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BCST_PLAYLIST_SAVED = BCST_PREFIX + "PLAYLIST_SAVED";
    public final static String BCST_ERROR = BCST_PREFIX + "ERROR";

    /**
     * Set in onCreate, and every broadcast goes through it, so the sending methods depend on
     * onCreate having run.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Loads started from this intent skip the age check, because the max age is set to 0 instead
     * of the one-day default onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio194886_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        // Maximum age of the stored file; 0 disables the age check
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Radio194886_PlaylistManager() {
        super("Radio194886_PlaylistManager");
    }

    /**
     * Load the playlist from the given file. Returns null if the file is older than
     * maxFileAgeMillisecs (when that is positive), missing or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
        Playlist playlist = null;
        // The loader is held in a field so that onStartCommand and onDestroy, running on the main
        // thread, can mark it cancelled while load() runs here.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the file's age is measured from when the
                // request started rather than from when reading finished.
                long timeRequestedToLoad = System.currentTimeMillis();
                loader.load(this, filename);
                // Return if the loading process was cancelled or did not finish
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;

                // Example: with a max age of 86400000 and a file stamped 90000000 ms before the
                // request, fileAge is past the limit and the status becomes STALE; a negative age,
                // from a timestamp later than the request, is treated as stale too.
                long fileAge = timeRequestedToLoad - loader.timestamp;
                if (maxFileAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxFileAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before onHandleIntent stores it in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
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
     * Reads the status that setStatus persisted, so any context can check it without this service
     * instance; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pmPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pmPrefs != null && pmPrefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(pmPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Supplies the playlist that ACTION_EXPAND and ACTION_SAVE work on without loading it through
     * this service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio194886_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and sends BCST_PLAYLIST_SAVED; a null playlist, a null or
     * empty filename, or an IOException ends in ERROR_SAVING and a BCST_ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            ;
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Keeping the loader in the field lets onDestroy see it; onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Announce that the playlist has been saved
                Intent localIntent = new Intent();
                localIntent.setAction(BCST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

                // Broadcasts the Intent to receivers in this app.
                localBroadcastManager.sendBroadcast(localIntent);

                // Returning here skips the error report below, which is reached only from the
                // invalid-input branch or after an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field used in broadcasts and persists the same value with a synchronous commit,
     * so readStatus elsewhere sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences pmPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pmPrefs != null) {
            SharedPreferences.Editor editor = pmPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the failing status first;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BCST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        // Broadcasts the Intent to receivers in this app.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they report the last status
     * written by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Use the support library to obtain an instance of the
        // broadcast manager, for sending broadcasts
        // to objects within this application.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On destruction, such as after stopSelf in a cancel request, a pending or running loader is
     * marked cancelled unless a save is under way, and a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Make sure the loader terminates too
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Invoked on the worker thread with a request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so even an empty request
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day; intents from createLoadIntent pass 0
                // instead.
                final long maxFileAgeMillisecs = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L); // 1000L * 60L * 60L * 24L
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);
                // The user cancelled the loading process. Do not proceed any further with the resultant playlist
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // The check runs after loading finishes, so a playlist that loaded fully is
                    // still dropped and reported as CANCELLED_LOADING if a cancel came in
                    // meanwhile.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // A null result means the file was stale, missing or unreadable, or the loader did
                // not finish; the NOT_LOADED broadcast carries whatever status loadPlaylist left.
                if (playlist != null) {
                    if (playlist != null) {
                        // Announce that the playlist has been loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BCST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before broadcasting, so receivers calling
                        // getCurrentPlaylist see the new one.
                        loadedPlaylist = playlist;
                        localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        // Broadcasts the Intent to receivers in this app.
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Announce that the playlist has not been loaded
                    Intent localIntent = new Intent();
                    localIntent.setAction(BCST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

                    // Broadcasts the Intent to receivers in this app.
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static playlist; if none is held, ERROR_EXPANDING is
                // broadcast with neither filename nor id.
                Playlist inPlaylist = loadedPlaylist;
                if (inPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = inPlaylist.id;

                // A missing extra gives 0, which is never a valid resource id, so getStringArray
                // throws NotFoundException and the request ends as ERROR_EXPANDING.
                final int filesArrayResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesArrayResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsArrayResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesArrayResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Saving afterwards needs both the flag and a non-empty filename; a null filename
                // passes this test and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;
                if (cancelled) { // Do nothing
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inPlaylist.id);
                    return;
                } else {
                    // Expand the playlist with the track arrays from the resources
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is built from the input's id and name, and the lines below
                        // copy its description, author, category and creator across.
                        expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.name);
                        if (expander != null) {
                            try {
                                String[] pathArray =
                                        res.getStringArray(filesArrayResId);
                                String[] artistArray =
                                        res.getStringArray(titlesArrayResId);
                                String[] descriptionArray =
                                        res.getStringArray(descriptionsArrayResId);
                                String[] typeArray =
                                        res.getStringArray(typesArrayResId);

                                expander.description = inPlaylist.description;
                                expander.author = inPlaylist.author;
                                expander.category = inPlaylist.category;
                                expander.creator = inPlaylist.creator;
                                playlist = expander.
                                        expand(pathArray, artistArray, descriptionArray, typeArray).build();
                            } catch (Resources.NotFoundException e) {
                                // missing track data leaves playlist null, reported as ERROR_EXPANDING
                            }
                        }
                    }
                }
                // The user cancelled the expanding process. Do not proceed any further with the resultant playlist
                if (expander != null && expander.isCancelled()) {
                    // The expander is checked after expand and build, so a cancel during expansion
                    // drops the result even if building finished.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the input playlist, while loadedPlaylist below is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(inPlaylist);

                    // Announce that the playlist has been expanded
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BCST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        localIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        // Broadcasts the Intent to receivers in this app.
                        localBroadcastManager.sendBroadcast(localIntent);
                    }

                    // The save's own result goes out as BCST_PLAYLIST_SAVED or BCST_ERROR, after
                    // the EXPANDED broadcast has already been sent.
                    if (saveAfterExpanding) {
                        // Re-use the playlist thread - no need to create another thread!
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is held statically; if none is held, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent reaches the worker queue, so a cancel can
     * reach a loader or expander that is still running there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle the "cancel" command in this service and let the
        // other commands be handled in the worker thread

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never reset, so any later load or expand handled by this instance
                // also ends as cancelled.
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                this.stopSelf();
            }
        }
        // Cancel intents are passed on to super as well; onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

}
