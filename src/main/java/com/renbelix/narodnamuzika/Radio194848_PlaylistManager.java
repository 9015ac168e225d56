/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to a private SharedPreferences file, so other components can poll
 * it through readStatus and the isX helpers without holding the service. A load reads a file
 * through a PlaylistLoader, checks its age, stores the result in the static currentPlaylist and
 * reports the outcome by local broadcast. An expand takes currentPlaylist, builds tracks from four
 * string-array resources through a PlaylistExpander, replaces currentPlaylist with the result and
 * can then save it. Cancel requests are caught in onStartCommand on the main thread, and the
 * worker checks the cancel flags after each step.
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
 * <p>An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.</p>
 */
public class Radio194848_PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * Action and broadcast names are built from getPrefix() during static initialization; this
     * works because getPrefix returns a constant and reads no static field.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    // Broadcasts
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    // Extras
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS are public because receivers read them from the
     * broadcasts sent below.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 turns the age check off; an ACTION_LOAD intent without this extra defaults to
     * one day in onHandleIntent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Both fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    volatile private Playlist.PlaylistExpander expander;
    volatile private Playlist.PlaylistLoader storage;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty;
     * the static getters and setCurrentPlaylist share it with other components.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read by the worker; nothing shown resets it, so
     * it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written to preferences; broadcastError and the NOT_LOADED
     * broadcast put its name into their intents.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * @return a new intent to load the current playlist asynchronously
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent with no data URI, so it is delivered only to this service.
        Intent msgIntent = new Intent(ACTION_LOAD, null,
                context, Radio194848_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILENAME, filename);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never decide that a cached playlist is stale
        return msgIntent;
    }

    /**
     * Load a new playlist asynchronously
     * This method should be invoked from the worker thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null on cancellation, loader failure, staleness, a missing file or an I/O error;
        // only the last three change the status, so a cancelled or failed loader leaves it at
        // LOADING.
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before load() runs, so the time spent reading the file is not
                // counted toward the playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed()) {
                    // Cancelled or failed
                } else {
                    // Example: with maxAgeMillis 86400000 and a timestamp two days old, the age is
                    // 172800000, which exceeds the limit, so the status is STALE. A timestamp in
                    // the future gives a negative age and is also treated as stale. A maxAgeMillis
                    // of 0 skips both checks.
                    long playlistAge = now - storage.timestamp;
                    if ((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis))) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Not too old (or we're not worried about age)
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent sends the LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read the current playlist manager status
     * @param wrapper  the current activity or other context
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name and the "STATUS" key must match the ones used in setStatus.
        SharedPreferences statusPref = wrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio194848.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((statusPref != null) && statusPref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant. The UNKNOWN default is never used, because contains() has already
            // confirmed the key.
            status = PlaylistStatus.valueOf(statusPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Radio194848_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio194848_PlaylistManager");
    }

    public static String getPrefix() { return "com.renbelix.narodnamuzika.Radio194848.PlaylistManager."; }


    /**
     * Lets another component supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works
     * on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the provided playlist into a file asynchronously
     * This method should be invoked from the worker thread.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING; the error
        // broadcast leaves out the filename extra when the filename is null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wrapping the playlist replaces storage. onDestroy leaves it alone
            // because the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Success, broadcast the result
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Returning here skips the error status and broadcast that follow the try.
                    return;
                } catch (IOException e) {
                    // After an IOException, execution falls through to the ERROR_SAVING path
                    // below.
                    e.printStackTrace();
                }
            } else {
                return;
            }
            // Fail, broadcast an error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Save the playlist manager's status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first and preferences are committed synchronously, so a readStatus call
        // elsewhere sees the new value as soon as this returns. The blocking commit runs on the
        // worker thread.
        this.status = status;
        SharedPreferences statusPref = getSharedPreferences("com.renbelix.narodnamuzika.Radio194848.PlaylistManager",
                Context.MODE_PRIVATE);
        if (statusPref != null) {
            SharedPreferences.Editor statusEditor = statusPref.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus recorded last, so callers set the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * @return whether the playlist manager is currently expanding the new playlist
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        // Reads the persisted status rather than a field, so any context can call it without a
        // reference to the running service.
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return whether the playlist manager is currently loading the current playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return whether the playlist manager is currently saving the current playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only to receivers inside this app's
        // process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled. This is skipped while the
        // status is SAVING, when storage holds the loader doing the save.
        if ((status != PlaylistStatus.SAVING) && (storage != null)) {
            if (storage.isPending() || storage.isRunning()) {
                // Stop a load that has not finished yet
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for one queued intent at a time, in the order the intents
        // arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day
                // An empty or null filename fails before any loader is created.
                if ((filename == null) || "".equals(filename)) {
                    // Fail, broadcast an error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist and broadcast the result
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before success, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((storage != null) && storage.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Success, keep the playlist and broadcast the result
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers can call
                            // getCurrentPlaylist as soon as they get it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Fail, broadcast an error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // if the loader reported failure without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is recorded even when no playlist is loaded; that case moves to
                // ERROR_EXPANDING at the final else.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource id defaults to 0. getStringArray(0) then throws
                    // Resources.NotFoundException, which leaves expandedPlaylist null and leads to
                    // ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes this test, and
                    // savePlaylist then records ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked before any resources are read, so a cancel sent
                    // before this intent ran ends expansion at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the volatile field before it runs, so
                            // onStartCommand can cancel it during expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Copy the playlist details into the expander
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.creator = playlist.creator;
                                // Expand the playlist
                                try {
                                    // The four arrays go to expand() in the order files, titles,
                                    // descriptions, track types, and build() produces the new
                                    // playlist.
                                    expandedPlaylist = expander.expand(
                                            resources.getStringArray(filesResId),
                                            resources.getStringArray(titlesResId),
                                            resources.getStringArray(descriptionsResId),
                                            resources.getStringArray(trackTypesResId)
                                    ).build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves expandedPlaylist null: ERROR_EXPANDING
                                }
                            }
                        }
                    }
                    // As with loading, cancellation takes priority over a non-null result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Expansion succeeded
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Use the processed playlist
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the playlist and broadcast the result
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist exists, so the error broadcast carries no filename and
                    // no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
                // the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind a long load. The cancel intent is still passed
        // to super and queued, where onHandleIntent ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any loader or expander
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
