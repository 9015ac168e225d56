/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the status helpers, and broadcast extras carry the same status name. The static currentPlaylist
 * links the actions: LOAD and EXPAND replace it on success, while EXPAND and SAVE read it, so a
 * LOAD or setCurrentPlaylist must come first. CANCEL is handled on the main thread in
 * onStartCommand, which flags the running loader and expander and stops the service.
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
 * An {@link IntentService} subclass for loading, expanding and saving app playlists in the background.
 */
public class Radio195255_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that holds the persisted status under the key "STATUS";
     * readStatus and setStatus must both use this name.
     */
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195255.PlaylistManager";

    /**
     * All action and broadcast strings start with getPrefix(). The extras below use a
     * different prefix, so that prefix does not cover them.
     */
    private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195255.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195255.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195255.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195255.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195255.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195255.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195255.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default freshness limit for LOAD intents that carry no max-age extra: 24 × 60 × 60 × 1000 =
     * 86400000 ms.
     */
    private static final long DAY_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance and is shared by every caller in the process;
     * it is the only hand-off of a playlist between LOAD, EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus; the status extras of the broadcasts
     * are read from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save and each expansion, and kept so that a CANCEL or onDestroy can
     * reach the job that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio195255_PlaylistManager() {
        super("Radio195255_PlaylistManager");
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance, and
     * returns UNKNOWN when nothing is stored. The stored text goes back through valueOf, so it
     * must be the name of a current constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // found something
            return PlaylistStatus.valueOf(sp.getString("STATUS", defaultStatus.name()));
        }
        return defaultStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND is in progress, as last persisted by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no limit, so the file
     * is accepted however old it is; an intent without the extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, String loadFilename) {
        final Intent i;

        i = new Intent(
                ACTION_LOAD,
                null,
                context,
                Radio195255_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, loadFilename);
        i.putExtra(EXTRA_MAX_AGE, 0l);

        return i;
    }

    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195255.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the file loads without cancellation or failure and is fresh
     * enough; otherwise it returns null. The status then shows why: STALE, NOT_FOUND or
     * ERROR_LOADING, or the caller's LOADING if the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not from when reading ended.
                final long rightNow = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check... is it fresh or stale?
                    long ageMillis = rightNow - loader.timestamp;

                    // Example: with maxAgeMillis 86400000, a file saved 90000000 ms ago is STALE.
                    // A timestamp later than now gives a negative age, which is also STALE.
                    if (maxAgeMillis <= 0l || (ageMillis >= 0l && ageMillis <= maxAgeMillis)) {
                        loadedPlaylist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told about the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of IOException because it is a subclass;
                // otherwise it would fall into the generic loading error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. A null playlist, a null or empty
     * filename or an IOException each end in ERROR_SAVING and an error broadcast; success sets
     * SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Send a broadcast informing that the playlist has been successfully saved.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);

                // Returning here keeps the success path from falling through to the error status
                // below.
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so that a broadcast sent right after carries the new status; commit
     * finishes writing before it returns, so readStatus sees the new value once this call ends.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status held in the field, so callers set the failing status before calling; the
     * filename and playlist ID are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Called whenever the service is first created.
     * Gets a broadcast manager instance to allow sending broadcasts from the service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every send goes through this local manager, so broadcasts reach only receivers
        // registered inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called whenever the service is destroyed. Here:
     * <ul>
     *     <li>Sets the loader state to CANCELLED, if any loader is active and the playlist isn't being saved</li>
     *     <li>Cancels any expander instance that's still running</li>
     * </ul>
     */
    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so its write is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (
                    loader != null &&
                    (
                            loader.isPending() ||
                            loader.isRunning()
                    )
            ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (
                playlistExpander != null &&
                (
                playlistExpander.isPending() ||
                playlistExpander.isRunning()
                )
        ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the actions with values of these constants:
     * <ul>
     *     <li>{@link #ACTION_LOAD}, for synchronous loading of the playlist from file</li>
     *     <li>{@link #ACTION_EXPAND}, for the expansion of this playlist with missing track data.</li>
     *     <li>{@link #ACTION_SAVE}, for saving the current playlist to file</li>
     * </ul>
     *
     * @param intent Intent describing the action to take.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread in arrival order, so a SAVE
        // queued after a LOAD sees the playlist that the LOAD stored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist loadedPlaylist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: an intent from createLoadIntent carries 0 and accepts any age; an
                // intent without the extra gets 86400000, so a file saved two days ago comes back
                // STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DAY_MILLISECS); // this extra may not be present, use a default value
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancellation signals, set by onStartCommand or onDestroy,
                    // overrides the load result and leads to CANCELLED_LOADING instead.
                    if (
                            !cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())
                    ) {
                        if (loadedPlaylist != null) {
                            // Send broadcast informing that the playlist has finished loading.
                            if (loadedPlaylist != null) {
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist see the new one.
                                currentPlaylist = loadedPlaylist;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // Send a broadcast indicating that loading the playlist wasn't successful
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or
                            // still LOADING) tells receivers why no playlist came back.
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // The loading has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // No filename specified!
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Expansion works on the static playlist, so a LOAD or setCurrentPlaylist must
                // already have run in this process.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String originalPlaylistid = playlist.id;

                    // A missing resource ID defaults to 0, for which getStringArray throws
                    // NotFoundException, and the expansion then ends as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String savedSinglePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set savePlaylist is
                    // still called and reports ERROR_SAVING; an empty filename skips saving.
                    final boolean saveAfterExpanding = !"".equals(savedSinglePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The cancel flag is checked before any work, so a CANCEL that came in earlier
                    // stops the expansion at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Expand
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name); // use the playlist ID and name for the new expanded playlist
                            if (playlistExpander != null) {
                                try {
                                    final String[] files_array = res.getStringArray(filesResId);
                                    final String[] titles_array = res.getStringArray(titlesResId);
                                    final String[] descriptions_array = res.getStringArray(descriptionsResId);
                                    final String[] tracktypes_array = res.getStringArray(typesResId);

                                    // The original playlist's metadata is copied onto the expander
                                    // so that the built playlist keeps it.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.category = playlist.category;
                                    playlistExpander.creator = playlist.creator;

                                    expandedPlaylist = playlistExpander.expand(
                                            files_array,
                                            titles_array,
                                            descriptions_array,
                                            tracktypes_array
                                    ).build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                                }
                            }
                        }
                    }

                    // A cancelled expander wins over any result, so a playlist built before
                    // cancellation is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistid);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            // Send broadcast informing that the playlist has finished loading and expanding.
                            if (expandedPlaylist != null) {
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with LOAD, the static playlist is replaced before receivers
                                // are told.
                                currentPlaylist = expandedPlaylist;
                                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }

                            // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED
                            // first and then SAVED or an error; the final persisted status becomes
                            // SAVED or ERROR_SAVING rather than EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, savedSinglePlaylistFilename);
                            }
                        } else {
                            // Send a broadcast indicating that expanding the playlist wasn't successful
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistid);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE uses the static playlist, so with nothing loaded or set it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * If an action with the value {@link #ACTION_CANCEL} is received, sets up a state reflecting that the
     * current task has been cancelled; if a loader or a playlistExpander is active, stop them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag stays set for the rest of this service instance, so any later LOAD or
                // EXPAND it handles ends as cancelled.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf asks the service to stop, which leads to onDestroy; the CANCEL intent
                // itself still goes to super and then takes no action in onHandleIntent.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
