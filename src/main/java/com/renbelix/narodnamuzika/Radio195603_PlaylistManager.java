/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. The last loaded or expanded playlist is kept in a
 * static field. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static query methods can read progress from any component holding a
 * ContextWrapper. A successful load sets the current playlist. An expand builds a larger playlist
 * from the current one plus string-array resources and may then save it, and a save writes the
 * current playlist to a named file. Cancellation arrives through onStartCommand on the main
 * thread, flags the running loader or expander, and stops the service.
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

public class Radio195603_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built on this prefix, while extras use EXTRA_PREFIX, which
     * lacks the Radio195603 segment, so senders and receivers must use these constants rather than
     * retyping the strings.
     */
    private static final String ACTION_PREFIX =
            "com.renbelix.narodnamuzika.Radio195603.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.renbelix.narodnamuzika.PlaylistManager.";
    private static final String PREFERENCES_NAME =
            "com.renbelix.narodnamuzika.Radio195603.PlaylistManager";
    /**
     * Key in the preferences file under which the PlaylistStatus name() is stored.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Load a playlist from persistent storage.
     * File-name. STRING EXTRA.
     * Max age of the playlist in milliseconds (a long). 0 to neglect age. LONG EXTRA.
     */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    /**
     * A value of 0 turns off the age check; when the extra is absent, onHandleIntent falls back to
     * one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Save the current playlist to persistent storage.
     * File-name. STRING EXTRA.
     */
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    /** Cancel loading/expanding/saving. */
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    /** Tracks file array res id. INT EXTRA. */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    /** Tracks title array res id. INT EXTRA. */
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /** Tracks description array res id. INT EXTRA. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /** Track types array res id. INT EXTRA. */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean extra for EXPAND; it is ignored when EXTRA_FILENAME is an empty string, and
     * otherwise the expanded playlist is saved under that file name.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Expands the current playlist using the four resource id extras, optionally followed by a
     * save.
     */
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Carries the PlaylistStatus name() on NOT_LOADED and ERROR broadcasts so receivers can tell
     * which failure happened.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them, and each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives individual service instances within the process; it is the source for
     * both EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;
    private volatile PlaylistStatus status;
    /**
     * Set only from onStartCommand on a CANCEL request and checked by the load and expand
     * branches.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread; the in-memory status starts UNKNOWN, while
     * the preferences keep whatever was last written.
     */
    public Radio195603_PlaylistManager() {
        super("Radio195603_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise it parses the stored name
     * with valueOf, which throws IllegalArgumentException for a name not in the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus, result=PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            if (playlistStatus != null) {
                result = playlistStatus;
            }
        }
        return result;
    }

    /**
     * Each of these predicates re-reads the persisted status, so the result reflects the last
     * commit made by the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Radio195603_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service; the caller still has to hand it to
     * startService.
     */
    static Intent createLoadIntent(
            Context appContext,
            String filename) {
        Intent intent = new Intent(Radio195603_PlaylistManager.ACTION_LOAD,
                null, appContext, Radio195603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // Load if possible, no matter how old.
        return intent;
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets other code replace the playlist that a later SAVE or EXPAND request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio195603_PlaylistManager.lastPlaylist = playlist;
    }

    static public String getPrefix() {
        return Radio195603_PlaylistManager.ACTION_PREFIX;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Radio195603_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio195603_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value; the field copy is what broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so that destroying the service does not cut a
        // save short; a pending or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so it is ignored.
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the max age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24L * 60L * 60L * 1000L);
            // A null or empty file name fails at once with ERROR_LOADING, and nothing is loaded.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING even if
            // a playlist came back.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent;
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast, so receivers calling
                    // getCurrentPlaylist see it.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // loadPlaylist has already set the status to NOT_FOUND, STALE or ERROR_LOADING, or
                // left it at LOADING when the loader was cancelled or failed, and that name goes
                // into EXTRA_STATUS.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist smallPlaylist, bigPlaylist;
            // Expansion always starts from the current playlist; when there is none,
            // ERROR_EXPANDING is broadcast with neither a file name nor an id.
            smallPlaylist = lastPlaylist;
            String smallPlaylistId = null;
            if (smallPlaylist != null) {
                smallPlaylistId = smallPlaylist.id;
                bigPlaylist = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                // Resource ids default to 0, and getStringArray(0) throws
                // Resources.NotFoundException, which the catch below turns into a null
                // bigPlaylist.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For a null file name, "".equals(null) is false, so the flag is still read;
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                String filesArray[], titlesArray[], descriptionsArray[],
                        trackTypesArray[];
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, smallPlaylist.id);
                    return;
                } else if (smallPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before any work, so onStartCommand
                        // and onDestroy can cancel it mid-expansion.
                        playlistExpander = new Playlist.PlaylistExpander(smallPlaylist.id,
                                smallPlaylist.name);
                        if (playlistExpander != null) {
                            try {
                                filesArray = resources.getStringArray(filesResId);
                                titlesArray = resources.getStringArray(titlesResId);
                                descriptionsArray = resources.getStringArray(descriptionsResId);
                                trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The metadata is copied so the expanded playlist keeps the
                                // same description, author, category and creator.
                                playlistExpander.description = smallPlaylist.description;
                                playlistExpander.author = smallPlaylist.author;
                                playlistExpander.category = smallPlaylist.category;
                                playlistExpander.creator = smallPlaylist.creator;
                                // expand takes the four resource arrays, and build() produces the
                                // expanded playlist.
                                bigPlaylist = playlistExpander.expand(filesArray,
                                        titlesArray, descriptionsArray, trackTypesArray).build();
                            } catch (Resources.NotFoundException e) {
                                // missing track data leaves bigPlaylist null, reported as ERROR_EXPANDING
                            }
                        }
                    }
                }
                // A cancel during expansion is reported as CANCELLED_EXPANDING, even when a
                // playlist was built, and the current playlist is not replaced.
                if (playlistExpander != null) {
                    if (playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, smallPlaylistId);
                        return;
                    }
                }
                if (bigPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the small playlist, before lastPlaylist is switched to
                    // the big one.
                    AudioService.onPlaylistExpanded(smallPlaylist);
                    Intent broadcastIntent;
                    if (bigPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = bigPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, bigPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and ends at SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(bigPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, smallPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; savePlaylist validates its inputs and sets
            // SAVING again before writing.
            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; cancelling is done in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can reach a load or
        // expand already running on the worker instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onHandleIntent() may still be running on its worker thread;
            // flag it so that it stops.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, so it reaches onHandleIntent after any
        // earlier intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The new loader is stored in the field before loading so a cancel can reach it; the method
     * returns null on cancellation, failure, staleness, a missing file or an IOException.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    return null;
                }
                // With a max age of 86,400,000 ms, a file stamped 90,000,000 ms before now is
                // STALE; a timestamp ahead of the clock gives a negative age and is also rejected.
                long ageMillis = now - playlistStore.timestamp;
                if (maxAgeMillis > 0L) {
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before onHandleIntent broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported as ERROR_SAVING; a null file name is left out of the
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wrapping the playlist replaces any loader left from an earlier load, so a
        // later cancel targets this save.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reports the status in the field, which every caller sets just before calling; the file name
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
