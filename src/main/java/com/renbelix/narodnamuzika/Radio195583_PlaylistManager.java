/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename or playlist id. Progress is
 * kept as a PlaylistStatus in a field and also in private SharedPreferences, so the static checks
 * can read it from any ContextWrapper without a service instance. A static currentPlaylist links
 * the actions: a successful load or expand replaces it, expand reads it as input, and save writes
 * it out. Cancel requests are handled in onStartCommand on the main thread, which marks the active
 * loader or expander cancelled instead of waiting in the queue.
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

public class Radio195583_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand and is ignored if it
     * later reaches the worker thread.
     */
    public static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.action.SAVE";
    /**
     * Local broadcast actions, each sent with the DEFAULT category; ERROR and NOT_LOADED carry
     * EXTRA_STATUS holding the PlaylistStatus name.
     */
    public static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The four *_RES_ID extras are string-array resource ids read by EXPAND, and a missing one
     * defaults to 0, which makes getStringArray throw.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Preference key under which setStatus stores the status name and readStatus reads it back.
     */
    private static final String STATUS_NAME = "STATUS";
    private static final String TAG = "Radio195583_PlaylistManager";
    /**
     * Shared by every instance and by callers through the static accessors; LOAD and EXPAND
     * replace it on success, EXPAND takes it as input and SAVE writes it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the running job so that cancel and onDestroy, on the main thread, can reach work
     * happening on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Broadcasts read EXTRA_STATUS from this field, so setStatus must run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio195583_PlaylistManager() {
        super(TAG);
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a stored
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195583_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast, before any loader is made.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field, but onDestroy leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException ends as ERROR_SAVING; the saved broadcast goes out only after
                // save returns normally.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and its
     * timestamp is recent enough; otherwise returns null, with the status saying why or still
     * LOADING after a cancel or failure.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillisecs) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Age is measured from the start of the load, so a slow read does not make the
                // playlist look older.
                long loadStartMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before the
                    // start, age exceeds the limit and the result is STALE; a timestamp after the
                    // start gives a negative age, also STALE.
                    long age = loadStartMillis - this.loader.timestamp;
                    // A max age of zero or less accepts the stored playlist whatever its age
                    if (maxCacheAgeMillisecs <= 0 || (age >= 0 && age <= maxCacheAgeMillisecs)) {
                        result = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other read errors; this
                // catch must precede the IOException one, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so a readStatus made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sp = getSharedPreferences("com.renbelix.narodnamuzika.Radio195583.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(String filename, String fileDesc) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (fileDesc != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, fileDesc);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than a field, so they work from other
     * components while the service runs or after it stops, seeing the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when nothing was ever stored; a stored value must be a PlaylistStatus constant
     * name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195583.PlaylistManager", Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains(STATUS_NAME)) ? status : PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The preferences file name with a trailing dot.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.";
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and onHandleIntent runs only after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent joins the worker queue, so a cancel takes effect
     * while an earlier job is still running.
     */
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels again any loader or expander still
                // running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed to IntentService; if it reaches onHandleIntent it
        // matches no handled action and is dropped.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Skipped while the status is SAVING, so a save in progress is not marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a limit of 86400000 ms, one day; createLoadIntent sets 0
                // instead.
                long cacheMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, cacheMaxAge);
                // Cancellation is checked before the result, so a cancelled request never sends
                // the loaded broadcast even when loading finished.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loaded != null) {
                    if (loaded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist becomes the shared current one before receivers are
                        // told.
                        currentPlaylist = loaded;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed load that left LOADING;
                    // receivers tell them apart by EXTRA_STATUS.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever LOAD or setCurrentPlaylist left in the static field.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    int saveAfterExpanding = 0;
                    Playlist expanded = null;
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test and then fails in savePlaylist as
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = 1;
                    }
                    // A cancel that arrived before this job began stops it before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                try {
                                    // An id of 0, the default for a missing extra, throws
                                    // Resources.NotFoundException here.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies the description, repeat and shuffle modes and author,
                                    // so the expanded playlist keeps the old metadata and play modes.
                                    Playlist.PlaylistExpander playlistExpander = this.expander;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    playlistExpander.shuffleMode = playlist.shuffleMode;
                                    playlistExpander.author = playlist.author;
                                    expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data ends as ERROR_EXPANDING
                                    expanded = null;
                                }
                            }
                        }
                    }
                    // Checked first, so an expand cancelled partway reports CANCELLED_EXPANDING
                    // even if a playlist was built.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the shared one before the broadcast
                            // and before the optional save, which writes this same playlist.
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding != 0) {
                            // The save runs within this job, so a SAVED or error broadcast follows
                            // the expanded one.
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when there is no current playlist, so no playlist id is sent.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (!ACTION_SAVE.equals(action)) {
                return;
            } else {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; a null playlist or missing filename ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
        }
    }
}
