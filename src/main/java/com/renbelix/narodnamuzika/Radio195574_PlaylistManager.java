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
 * IntentService runs onHandleIntent one intent at a time on a worker thread, while onStartCommand
 * and onDestroy run on the main thread. This split is why the cancel flags and task fields are
 * volatile, and why CANCEL acts in onStartCommand instead of waiting in the queue.
 */
public class Radio195574_PlaylistManager extends IntentService {
    static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

    // The extra containing the status, which should be one of the names of
    // the PlaylistStatus enum.
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // The extra containing the resource id of the file names for expanded playlists.
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    // The extra containing the resource id of the track titles for expanded playlists.
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    // The extra containing the resource id of the track descriptions for expanded playlists.
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // The extra containing the resource id of the track types for expanded playlists.
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // The extra containing the saved playlist filename.
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Extra holding a boolean. When true and the filename is not the empty string, a successful
     * expand is followed by saving the result to EXTRA_FILENAME.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // The extra containing the maximum age of a saved playlist before it is
    // considered stale, in milliseconds.
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // The extra containing the Id of the current playlist.
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Intent action to load a playlist from a file.
    public static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195574.PlaylistManager.action.LOAD";

    // Intent action to expand a playlist.
    public static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195574.PlaylistManager.action.EXPAND";

    // Intent action to save a playlist to a file.
    public static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195574.PlaylistManager.action.SAVE";

    // Intent action to cancel all asynchronous tasks.
    public static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195574.PlaylistManager.action.CANCEL";

    /**
     * Prefix for local broadcast actions. Every broadcast sent here also carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PREFIX = "com.renbelix.narodnamuzika.Radio195574.PlaylistManager.broadcast.";

    // Broadcast action indicating that a fresh playlist was loaded.
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    // Broadcast action indicating that a playlist was expanded.
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // Broadcast action indicating that a playlist was saved.
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Broadcast action indicating that an existing playlist could not be
    // found or was stale.
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Broadcast action indicating that an error has taken place.
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Set only by ACTION_CANCEL and never cleared in this class, so every later load or expand on
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the status last passed to setStatus. Broadcasts report this copy, while
     * other components read the persisted one through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the main thread reads it in onStartCommand and onDestroy to cancel work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    // local cache of currentPlaylist so that it doesn't need to be loaded from
    // disk all the time
    private static Playlist currentPlaylist;

    public Radio195574_PlaylistManager() {
        super("Radio195574_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
     * accepted. Without this extra, onHandleIntent defaults to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195574_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the saved file and records the outcome: FRESH with the playlist returned, otherwise
     * STALE, NOT_FOUND or ERROR_LOADING with null returned. A cancelled or failed loader also
     * returns null but leaves the status unchanged.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // get the start time in milliseconds
                final long beforeTime = System.currentTimeMillis();

                // first try loading the saved playlist
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // compute how fresh the playlist is, in milliseconds
                    final long freshness = beforeTime - playlistLoader.timestamp;
                    // A maxAge of 0 or less skips the age test. Example: maxAge 86,400,000 with a
                    // file written 25 h before the load began gives freshness 90,000,000, so the
                    // file is STALE. A modification time after beforeTime gives a negative
                    // freshness and is also STALE.
                    if ((maxAge > 0) && ((freshness < 0) || (freshness > maxAge))) {
                        // the saved playlist is too old (or dated in the future)
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is built only after the cancel, failure and age checks
                        // pass.
                        playlist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch( final FileNotFoundException e ) {
                // the saved playlist was not found
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch( final IOException e ) {
                e.printStackTrace();

                // the saved playlist could not be read
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so callers see the last written state even when no service
     * instance is running. The stored string must be a PlaylistStatus name, or valueOf throws
     * IllegalArgumentException; setStatus only ever writes status.name().
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                getPrefix(), MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Name of the shared preferences file holding the STATUS key. getStatus and setStatus must use
     * the same name.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195574.PlaylistManager.";
    }

    /**
     * The cache is static so it outlives the service instance, which stops once its queue is
     * empty.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when the playlist is non-null and the filename is non-empty. Any other input, or
     * an IOException, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // broadcast a message to ourselves, indicating that our
                    // playlist was saved
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    saved = true;
                }
                catch( final IOException e ) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so the status is on disk before any
     * broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // store this status in persistent state
        final SharedPreferences sharedPreferences = getSharedPreferences(getPrefix(),
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which operation failed. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // broadcast a message to ourselves, indicating that an error occurred
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the persisted status, which stays as last written even after the service
     * has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast. onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any uncompleted asynchronous tasks
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // intent can be null if the service was restarted by the system; ignore it
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // first try loading the saved playlist
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // don't broadcast the playlist if loading was cancelled
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // Checked before the playlist result, so a cancel sends an error broadcast
                        // instead of PLAYLIST_NOT_LOADED. playlistExpander may remain from an
                        // earlier expand on this instance, and its cancellation also marks this
                        // load as cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast a message to ourselves, indicating
                            // that our saved playlist was loaded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // put this playlist as the current playlist
                            Radio195574_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // broadcast an intent indicating that a playlist could
                        // not be loaded
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why loading failed: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works from the static cache, so a load or setCurrentPlaylist must have
                // run first. Otherwise the result is ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                // use our cached current playlist to expand
                final Playlist current = Radio195574_PlaylistManager.currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;

                    // All four ids must name string-array resources. The default of 0 makes
                    // getStringArray throw Resources.NotFoundException, caught as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // expand the playlist
                    Playlist playlist = null;
                    // A cancel received before this point skips expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(current.id,
                                    current.name);
                            if (playlistExpander != null) {
                                try {
                                    final String[] files = resources.getStringArray(filesResId);

                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);

                                    final Playlist.PlaylistExpander expander = playlistExpander;
                                    // Copies the current playlist's metadata so the expanded playlist
                                    // keeps it. Only the tracks come from resources.
                                    expander.description = current.description;
                                    expander.author = current.author;
                                    expander.category = current.category;
                                    expander.creator = current.creator;

                                    final Playlist.PlaylistExpander expanded = expander.expand(files,
                                            titles, descriptions, trackTypes);
                                    playlist = expanded.build();
                                }
                                catch( final Resources.NotFoundException e ) {
                                    // missing track data ends as ERROR_EXPANDING
                                    playlist = null;
                                }
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // stop if the playlist expander was cancelled
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // Cancellation is checked before the result, so a cancelled expand never
                        // replaces the cache.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // hand the playlist to the audio service
                        AudioService.onPlaylistExpanded(current);

                        if (playlist != null) {
                            // broadcast a message to ourselves, indicating
                            // that our playlist was expanded
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // put the expanded playlist as the current playlist
                            Radio195574_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // save the playlist
                savePlaylist(Radio195574_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handled on the main thread so it takes effect while the worker is busy. Queued behind
        // that work it would arrive too late.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // cancel any uncompleted asynchronous tasks
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Once the service is destroyed, onDestroy cancels any task that is still pending or
            // running.
            stopSelf();
        }

        // super still queues the intent, including CANCEL, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
