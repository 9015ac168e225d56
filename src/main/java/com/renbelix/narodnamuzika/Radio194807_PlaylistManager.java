package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand on the main thread, so it can reach a job that is already running.
 * Status is also stored in shared preferences, so other components can read it with readStatus.
 */
public class Radio194807_PlaylistManager extends IntentService {

    // Actions (i.e. commands)
    // Loads a playlist from a file, if not too old
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    // Expands the last loaded playlist with the tracks given by resource arrays
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    // Saves a playlist to local storage
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // Cancels a load or expand
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    // Broadcast actions
    // Notifies of results from a load
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +
            "broadcast.PLAYLIST_LOADED";

    // Notifies if a load fails
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +
            "broadcast.PLAYLIST_NOT_LOADED";

    // Notifies of results from a save
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() +
            "broadcast.PLAYLIST_SAVED";

    // Notifies if a playlist is successfully expanded
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() +
            "broadcast.PLAYLIST_EXPANDED";

    // Notifies of errors from a load, save, expand, etc.
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // Intent extras (i.e. additional command arguments)
    // Indicates the playlist file from which playlist is loaded or saved
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";


    // Indicates the status of the PlaylistManager (see enum PlaylistStatus)
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

    // Indicates the ID of a playlist being loaded or expanded
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    // Indicates the maximum age the playlist can be to be used, in milliseconds
    // If > 0 and playlist file's age is negative or greater than this value, then playlist cannot be used
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Indicates if an EXPAND command should save the expanded playlist into a file
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Indicates the R.array.xxx resource ID for the array of audio file URLs to be set by EXPAND
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";

    // Indicates the R.array.xxx resource ID for the array of titles to be set by EXPAND
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";

    // Indicates the R.array.xxx resource ID for the array of descriptions to be set by EXPAND
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Indicates the R.array.xxx resource ID for the array of track types to be set by EXPAND
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so the result outlives this service instance. Only a successful LOAD or EXPAND, or
     * setCurrentPlaylist, replaces it; EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save, so a cancel or onDestroy can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Nothing here resets this, so once a CANCEL arrives it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio194807_PlaylistManager() {
        super("Radio194807_PlaylistManager");
    }

    /**
     * Creates an Intent to load the given playlist file name, with no limit on the file's age.
     */
    static Intent createLoadIntent(Context appContext, String filename) {
        // Age 0 turns the age check off in loadPlaylist. Leaving the extra out instead makes
        // onHandleIntent use a default of one day.
        Intent intent = new Intent(ACTION_LOAD, null, appContext, Radio194807_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Specify any version if no limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file; returns null if it is missing, too old or can't be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore == null)
            return(playlist);

        try {
            // Read before loading, so the time spent loading is not counted as file age.
            long curTime = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A cancelled or failed loader returns null without touching status, which stays as
            // the caller set it (LOADING).
            if (playlistStore.isCancelled() || playlistStore.hasFailed())
                return(playlist);
            long fileTime = playlistStore.timestamp;
            // Example: with maxAgeMillis 86,400,000 (one day), a file stamped 25 hours ago has age
            // 90,000,000 and is STALE. A timestamp in the future gives a negative age, which is
            // also rejected.
            long fileAge = curTime - fileTime;
            boolean ageOK = true;

            if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis))
                ageOK = false;
            if (ageOK) {
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist before onHandleIntent sends the LOADED
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else
                setStatus(PlaylistStatus.STALE);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught ahead of IOException, its superclass, or a
            // missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return(playlist);
    }


    /**
     * An Activity or other entity using this service may query the current status,
     * as last stored in the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The prefs name and the "STATUS" key must match those used in setStatus.
        String prefsName = "com.renbelix.narodnamuzika.Radio194807.PlaylistManager";
        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // Values are stored with name(), so valueOf round-trips. Renaming an enum constant
                // makes valueOf throw IllegalArgumentException for a value stored earlier.
                result = PlaylistStatus.valueOf(statStr);
            }
        }
        return(result);
    }

    /**
     * Every action and broadcast name is built from this, so changing it changes what receivers
     * must filter on.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio194807.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work from without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given file in local storage.
     */
    private void savePlaylist(Playlist lastPlaylist, String filename) {
        boolean saveOK = false;
        // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
        // with an error broadcast.
        if (lastPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(lastPlaylist);
            if (playlistStore == null)
                return;

            try {
                playlistStore.save(this, filename);
                // Set only when save returns without throwing.
                saveOK = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saveOK) {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } else {
            // broadcastError sends the current status, so the status must be set first.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so other components reading the preferences right after see
     * the new status. It is called from onHandleIntent, which runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String prefsName = "com.renbelix.narodnamuzika.Radio194807.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;

        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current error status, plus an additional filename or playlist ID if applicable.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is the in-memory status, so callers set the error status before calling
        // this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the playlist of results from the last load
     */
    static Playlist getCurrentPlaylist() {
        return(lastPlaylist);
    }

    /**
     * Returns true if the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING)
            result = true;
        return(result);
    }


    /**
     * Returns true if the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // EXPANDING also counts as loading.
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            result = true;

        return(result);
    }

    /**
     * Returns true if the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING also counts as saving, because an EXPAND may save its result.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            result = true;

        return(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled; every broadcast here goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // end onCreate()

    @Override
    public void onDestroy() {
        // Let a save finish, but cancel a running load or expand
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, the expander is cancelled even while a save is under way.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    } // end onDestroy()

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so an empty filename still goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Prevent broadcast if cancelled
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Checks both the flag and the workers, because a CANCEL handled in
                        // onStartCommand can arrive while loadPlaylist runs.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The previous playlist is kept unless this load succeeds.
                                lastPlaylist = newPlaylist;
                                successIntent.putExtra(EXTRA_FILENAME, filename);
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(successIntent);
                            }
                        } else {
                            Intent failIntent = new Intent();
                            failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
                            // LOADING when the loader reported an error.
                            failIntent.putExtra(EXTRA_STATUS, status.name());
                            failIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(failIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist playlist = lastPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistId = playlist.id;
                    // All four IDs must be supplied. 0 is not a valid resource ID, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this test. savePlaylist then rejects it, which gives
                    // ERROR_SAVING after a successful expand.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        save = true;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The metadata is copied from the last loaded playlist; the tracks
                            // come from the resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                try {
                                    String[] files = res.getStringArray(filesResID);
                                    String[] titles = res.getStringArray(titlesResID);
                                    String[] descriptions = res.getStringArray(descriptionsResID);
                                    String[] trackTypes = res.getStringArray(trackTypesResID);
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.creator = playlist.creator;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.category = playlist.category;
                                    newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves newPlaylist null: ERROR_EXPANDING
                                }
                            }
                        }
                    }

                    // Prevent broadcast if cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            // EXPANDED is stored before AudioService is notified and the broadcast
                            // is sent.
                            setStatus(PlaylistStatus.EXPANDED);

                            // Send update to receiving playlist object
                            AudioService.onPlaylistExpanded(playlist);
                            if (newPlaylist != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                lastPlaylist = newPlaylist;
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(successIntent);
                            }
                            // Saving happens after the EXPANDED broadcast, so status can move on
                            // to SAVING or ERROR_SAVING after receivers hear of it.
                            if (save)
                                savePlaylist(newPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds; if it is null, the result is ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here; the cancel is handled in onStartCommand()
            }
        }
    } // end onHandleIntent()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches a job that
        // onHandleIntent is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel a running load or expand
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
        return (super.onStartCommand(intent, flags, startId));
    } // end onStartCommand()

}
