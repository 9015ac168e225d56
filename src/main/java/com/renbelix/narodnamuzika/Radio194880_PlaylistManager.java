/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. Every
 * status change is stored in a volatile field and also written to a private SharedPreferences
 * file, so the static helpers such as readStatus and isLoadingOrExpanding can check progress from
 * any ContextWrapper without a service instance. The static currentPlaylist links the steps: a
 * successful load stores it, expand takes it as the base and replaces it with the result, and save
 * writes whatever it holds. Expand and save therefore need a prior load or setCurrentPlaylist. A
 * cancel intent is acted on in onStartCommand on the main thread, where it sets flags that the
 * running worker checks after loading or expanding.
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
 * An {@link IntentService} that loads, expands and saves {@link Playlist}s.
 */
public class Radio194880_PlaylistManager extends IntentService {

    /**
     * Holds the last loaded or expanded playlist, shared by all instances and the static helpers,
     * and is null until something sets it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Read by broadcastError and by the NOT_LOADED broadcast to fill EXTRA_STATUS; volatile
     * because onStartCommand and onDestroy read it on the main thread while onHandleIntent writes
     * it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Both loading and saving assign this field, which is why onDestroy looks at status before it
     * cancels the loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; the load and expand branches check it after their work.
     */
    private volatile boolean cancelled;

    private static final String PACKAGE_NAME = "com.renbelix.narodnamuzika";
    private static final String RADIO_IDENTIFIER = "Radio194880";
    private static final String PREFERENCES_IDENTIFIER = ".PlaylistManager";
    /**
     * Evaluates to "com.renbelix.narodnamuzika.Radio194880.PlaylistManager.", so for example
     * ACTION_LOAD ends in "PlaylistManager.action.LOAD".
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + RADIO_IDENTIFIER + PREFERENCES_IDENTIFIER + ".";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Unlike the action names this prefix leaves out RADIO_IDENTIFIER, giving for example
     * "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", so receivers must use these
     * constants rather than build keys from getPrefix.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + PREFERENCES_IDENTIFIER + ".extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Key inside the preferences file named
     * "com.renbelix.narodnamuzika.Radio194880.PlaylistManager", the file that both setStatus and
     * readStatus open.
     */
    private static final String PREF_STATUS = "STATUS";

    public Radio194880_PlaylistManager() {
        super("Radio194880_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so results reach only receivers registered in
        // the same process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs before the intent is queued, so a cancel reaches a load or
            // expansion that onHandleIntent is still running; the loader is marked by setting its
            // state directly.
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
        // Every intent, cancel included, is handed on so IntentService queues it; a queued cancel
        // then does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left running; only a
        // pending or running load loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null && (expander.isPending() || expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Creates an intent that makes this service load a {@link Playlist} from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra would get the 24-hour default instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio194880_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist stored in the given file, unless it is older than the given maximum age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;
        PlaylistStatus errorStatus = null;
        // Stored in the field before load starts so that a cancel from onStartCommand or onDestroy
        // can reach it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return result;
        try {
            final long beforeTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null without setting a status, so the caller
            // reports it and status stays LOADING.
            if (loader.isCancelled() || loader.hasFailed()) return result;
            // Age is the start time minus the file's saved timestamp. With a 24-hour limit
            // (86,400,000 ms), a file saved 2 hours ago gives 7,200,000 and is FRESH, and one
            // saved 30 hours ago is STALE; a negative age is also STALE unless the limit is 0 or
            // less.
            final long diffTime = beforeTime - loader.timestamp;
            if (maxAgeMilliSecs <= 0 || (diffTime >= 0 && diffTime <= maxAgeMilliSecs)) {
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told on the worker thread, before onHandleIntent stores
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(result);
            } else {
                errorStatus = PlaylistStatus.STALE;
            }
        } catch (FileNotFoundException e) {
            // Must come before the IOException catch because FileNotFoundException is a subclass;
            // a missing file becomes NOT_FOUND instead of ERROR_LOADING.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (errorStatus != null) setStatus(errorStatus);
        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PACKAGE_NAME + "." + RADIO_IDENTIFIER + PREFERENCES_IDENTIFIER, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets a caller provide the playlist that expand and save work on without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Handle actions in a background thread with the provided parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent, which
                // createLoadIntent never allows.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L /*24 hours*/);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancel reports
                    // CANCELLED_LOADING and does not store a playlist even if the load finished.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader failed without an exception.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver that calls getCurrentPlaylist
                        // gets this playlist.
                        currentPlaylist = result;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast); //playlist loaded
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the expansion uses one base even if the static field changes during
                // the run.
                final Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = basePlaylist.id;
                    // A missing resource ID defaults to 0, so getStringArray below throws
                    // Resources.NotFoundException and the run ends as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only when the flag is set and the filename is not empty; a null
                    // filename still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel can reach it; it takes the base id and
                            // name, and the base's metadata is copied onto it below.
                            Playlist.PlaylistExpander playlistExpander = expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (playlistExpander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);

                                    playlistExpander.description = basePlaylist.description;
                                    playlistExpander.author = basePlaylist.author;
                                    playlistExpander.category = basePlaylist.category;
                                    playlistExpander.creator = basePlaylist.creator;

                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING, not ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the base playlist, and this happens before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers and a later save intent see
                        // the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast); //playlist expanded
                    }
                    // Runs in the same worker call after the EXPANDED broadcast, moving status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A null playlist, a null or empty filename, or an IOException while writing all fall through
     * to ERROR_SAVING and an error broadcast; only success returns early after the SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist basePlaylist = playlist;
            // Reuses the loader field to write the playlist; because status is SAVING, onDestroy
            // does not cancel it.
            loader = new Playlist.PlaylistLoader(basePlaylist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the stored copy together; commit writes synchronously, so a readStatus
     * after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME + "." + RADIO_IDENTIFIER + PREFERENCES_IDENTIFIER, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(PREF_STATUS, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status so receivers can tell which step failed; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null until a load, an expansion or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than the field, so they give the last value
     * written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
