/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. A LOAD
 * reads a file and keeps the result only if it is fresh enough. An EXPAND builds a new playlist
 * from the static currentPlaylist plus four string-array resources and can save it afterwards,
 * while a SAVE writes currentPlaylist to a file. Progress is kept in status and also committed to
 * shared preferences, so the static helpers can query it from any context without reaching the
 * service instance. A CANCEL intent is acted on in onStartCommand on the main thread, where it
 * flags the running loader or expander, while onHandleIntent ignores it.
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

public class Radio194802_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are this prefix plus "broadcast.<NAME>", and the preferences file holding
     * the status is named by this prefix minus its trailing dot.
     */
    private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194802.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it, SAVE
     * and EXPAND read it, and other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile; it holds the loader of the latest load or save so a cancel can flag it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set, never cleared, in this class, so once a CANCEL arrives every later LOAD or
     * EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last value passed to setStatus; error and NOT_LOADED broadcasts report
     * its name, so each path calls setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio194802_PlaylistManager() {
        super("Radio194802_PlaylistManager");
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise wraps the
     * playlist in a PlaylistLoader, stored in loader so a cancel can reach it, and writes it
     * synchronously, ending in SAVED plus a PLAYLIST_SAVED broadcast carrying the filename, or in
     * ERROR_SAVING plus an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and its timestamp
     * is within maxAgeMs; otherwise it returns null and leaves the reason in status (STALE,
     * NOT_FOUND or ERROR_LOADING), except that a cancelled or failed load keeps the LOADING status
     * set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // now is taken before the load runs, so the age is measured against the start of the
            // load, not its end.
            try {
                // get current time
                final long now = System.currentTimeMillis();
                // load the playlist
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // nothing loaded, playlist stays null
                }
                else {
                    // check whether the playlist is stale
                    final long ageMs = now - loader.timestamp;
                    // A maxAgeMs of 0 or less turns the check off; otherwise a timestamp in the
                    // future (negative age) also counts as stale. Example with the default
                    // 86,400,000 ms: a file stamped 25 hours ago has ageMs 90,000,000, which
                    // exceeds the limit, so status becomes STALE and null is returned.
                    boolean tooOld = maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs);
                    if (tooOld) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // make playlist available to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one; a missing file is reported as NOT_FOUND without a stack
                // trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Adds the filename and playlist id only when they are non-null, so receivers must treat both
     * extras as optional; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Reads the status committed by setStatus, returning UNKNOWN when nothing has been stored yet;
     * valueOf expects the stored string to be a PlaylistStatus constant name, as setStatus writes
     * it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
            Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These predicates read the persisted status rather than the status field, so they answer from
     * any context; they see only the last committed status, so a finished or failed job reads as
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every path in onHandleIntent can broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader field holds the saving loader, so it is flagged as cancelled
        // only when no save is in progress; an unfinished expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            // stop loading if in progress
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // reaches the job already running on the worker thread instead of waiting behind it;
            // the intent is still passed to super and queued, where onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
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

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent on the worker thread; each action first sets its in-progress
     * status and then broadcasts its result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            String playlistId = null;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the age limit is 60*60*24*1000 = 86,400,000 ms, one
                // day; createLoadIntent always sends 0, which disables the staleness check.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMs);

                    // Cancellation is checked after the load returns and wins over its result, so
                    // even a loaded playlist is not made current.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // make the new playlist the current playlist
                            currentPlaylist = playlist;

                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist sees it.
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        // Reached on STALE, NOT_FOUND, ERROR_LOADING or a failed or cancelled read
                        // (which leaves LOADING); the status extra tells receivers which, and the
                        // previous currentPlaylist is kept.
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // expand the current playlist
                final Playlist source = currentPlaylist;
                // Expansion always starts from currentPlaylist; without one it fails with an error
                // broadcast carrying neither filename nor id.
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts after this point name the playlist being expanded.
                playlistId = source.id;

                // resources
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // All four ids default to 0 when absent; getStringArray then throws
                // Resources.NotFoundException, caught below, which ends in ERROR_EXPANDING.
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeIdsId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // save?
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing (null) filename passes this test, so with the flag set savePlaylist
                // runs and reports ERROR_SAVING after the expansion has succeeded.
                final boolean saveFileAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion started skips the resource work entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    playlist = null;
                    return;
                }
                else {
                    Resources res = getResources();
                    if (res != null) {
                        // Assigned to the field before expanding so a CANCEL handled on the main
                        // thread can call cancel() on it mid-expansion.
                        expander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (expander != null) {
                            // get arrays of files, titles, descriptions and track types
                            // from resource files
                            try {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypeIdsId);
                                // copy settings from the current playlist
                                expander.description = source.description;
                                // The expander gets the source's id and name through its
                                // constructor and these four fields here; only the track data
                                // comes from the resources.
                                expander.author = source.author;
                                expander.category = source.category;
                                expander.creator = source.creator;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            catch (Resources.NotFoundException e) {
                                // missing track data leaves playlist null: ERROR_EXPANDING
                            }
                        }
                    }
                }

                // Checked after build so that a cancel arriving during expand discards the
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // EXPANDED is set and PLAYLIST_EXPANDED sent before any save, so with saving on
                // the status then moves to SAVING and on to SAVED or ERROR_SAVING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(source);

                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // make the new playlist the current playlist
                        currentPlaylist = playlist;

                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    if (saveFileAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    // Reached when no playlist was built, for example when a resource array was
                    // missing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and turns a null currentPlaylist or a null or
                // empty filename into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * The action string equals ACTION_LOAD, and the max age of 0 means the file's timestamp is not
     * checked, so any successful read is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio194802_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast actions sent by this service are this prefix plus suffixes such as
     * "broadcast.PLAYLIST_LOADED", so other classes can build matching filters from it.
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

}
