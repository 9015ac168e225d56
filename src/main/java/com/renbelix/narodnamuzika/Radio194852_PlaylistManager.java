/*
 * Background worker that loads, expands and saves playlists one request at a time, driven by
 * intents whose actions are getPrefix() plus action.LOAD, action.EXPAND, action.SAVE or
 * action.CANCEL. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so the static readStatus helpers can report progress to other components
 * without binding to the service. Outcomes go out as local broadcasts carrying filename, playlist
 * id or status extras. The loaded or expanded playlist is kept in a static field shared with the
 * rest of the app, and a CANCEL intent is caught in onStartCommand before it is queued, setting
 * flags that the running work checks.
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

public class Radio194852_PlaylistManager extends IntentService {
    
    /**
     * Static so the last loaded or expanded playlist outlives each service instance, since an
     * IntentService stops itself once its queue is empty; later EXPAND and SAVE requests read it
     * and getCurrentPlaylist exposes it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark it CANCELLED
     * while onHandleIntent uses it on the worker thread; a new loader replaces it for each load
     * and each save.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Created for each expansion and read from the main thread by onDestroy and the CANCEL
     * handling so they can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the last value written by setStatus; onDestroy reads it to leave a save running,
     * and error broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset within this instance, so later LOAD and EXPAND
     * requests handled by the same instance are also reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio194852_PlaylistManager() {
        super("Radio194852_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the zero max age makes loadPlaylist skip
     * its age check, so the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent msgIntent = new Intent(
                getPrefix() + "action.LOAD",
                null, ctx, Radio194852_PlaylistManager.class);
        msgIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        // Always retrieve a fresh playlist.
        msgIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return msgIntent;
    }

    /**
     * Load the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns the parsed playlist, or null when the load is cancelled, fails, is too old or
        // throws; the field is assigned so CANCEL and onDestroy on the main thread can reach this
        // loader, and onHandleIntent tells cancellation apart by checking the loader again
        // afterwards.
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            Playlist playlist = null;
            try {
                // now is taken before the load, so time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (fileHandler.isCancelled()) {
                    // Interrupted.
                    return null;
                }
                if (fileHandler.hasFailed()) {
                    // Interrupted.
                    return null;
                }
                // Example: with the default max age of 86400000 ms (24 hours) and a file stamped
                // 25 hours before now, fileAge is 90000000, which exceeds the limit and yields
                // STALE; a timestamp after now gives a negative age and is rejected as well.
                long fileAge = now - fileHandler.timestamp;
                if (maxAgeMillisecs > 0 &&
                        (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                    // File has a timestamp in the future or is older
                    // than max age (unless max age is 0, which disables the
                    // check).
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = fileHandler.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so this catch must stay ahead of the
                // next one for NOT_FOUND to be recorded.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // Still null here when either exception was caught.
            return playlist;
        }
        return null;
    }

    /**
     * Read playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx_wrapper) {
        // Defaults to UNKNOWN when the preferences file or the STATUS key is absent; a stored name
        // matching no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name must match the one in setStatus.
        SharedPreferences settings = ctx_wrapper.getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio194852.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Common prefix for every action and broadcast name; the extra keys use a different literal
     * prefix, so changing this does not rename them.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio194852.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist to a local file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast, as does an IOException from save; only a completed save sends PLAYLIST_SAVED.
        if (playlist != null && filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is rebuilt around the given playlist and stored in the shared field;
            // onDestroy leaves it alone while the status is SAVING.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getPrefix() +
                        "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error reporting that follows the if block.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set playlist status in shared preferences.
     *
     * @param playlistStatus the current status of playlist manager.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        // The field is updated first so broadcastError, often called right after, sends the new
        // status name.
        status = playlistStatus;
        SharedPreferences settings = getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio194852.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously before returning, so a readStatus call that follows
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     */
    private void broadcastError(String filename, String playlist_id) {
        // The filename and playlist id extras are added only when non-null, so receivers must
        // allow for either being absent.
        Intent intent = new Intent();
        intent.setAction(getPrefix() +
                "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus call even after the service
     * instance has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx_wrapper) {
        return (readStatus(ctx_wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx_wrapper) {
        PlaylistStatus status = readStatus(ctx_wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx_wrapper) {
        PlaylistStatus status = readStatus(ctx_wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast helper uses it and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Checks the status field rather than the loader, because the same fileHandler field also
        // holds the loader used for saving.
        if (status != PlaylistStatus.SAVING) {
            // Stop loading the playlist, unless it is saving.
            if (fileHandler != null && (fileHandler.isRunning() ||
                    fileHandler.isPending())) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() ||
                expander.isPending())) {
            // Stop expanding the playlist.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags,
                              int start_id) {
        // Register the cancel action.
        if (intent != null) {
            // CANCEL is handled here on the main thread, before the intent is queued, so it can
            // interrupt work that onHandleIntent is running on the worker thread; super still
            // queues it and onHandleIntent then ignores it.
            if ((getPrefix() + "action.CANCEL").equals(
                    intent.getAction())) {
                // Signal to cancel service and exit.
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests a stop regardless of queued start ids; onDestroy then cancels the
                // loader and expander again.
                stopSelf();
            }
        }
        // Passing to super keeps IntentService queueing every intent, CANCEL included, for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, start_id);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Status becomes LOADING before the filename is checked, so a missing or empty
            // filename ends as ERROR_LOADING with an error broadcast.
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms (24 hours) when the sender omits the extra;
                // createLoadIntent always sets it to zero.
                final long max_age_millisecs = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back; the expander check also
                    // catches an expansion cancelled earlier in this instance.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast the playlist.
                        if (playlist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(
                                    getPrefix() +
                                            "broadcast.PLAYLIST_LOADED");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed load
                            // leaves the previous playlist current.
                            currentPlaylist = playlist;
                            // Broadcast message with playlist id.
                            msgIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            msgIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                    } else {
                        // Broadcast error.
                        Intent msgIntent = new Intent();
                        msgIntent.setAction(
                                getPrefix() +
                                        "broadcast.PLAYLIST_NOT_LOADED");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds whatever loadPlaylist recorded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, letting receivers tell failures apart.
                        msgIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        msgIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(msgIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
                // Rebuilds the current playlist from four string-array resources whose ids arrive
                // as extras; with no current playlist it ends at once with ERROR_EXPANDING and no
                // ids in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so error broadcasts name the playlist that was being expanded.
                    String old_playlist_id = playlist.id;
                    // A missing id extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, caught below.
                    final int files_res_id = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titles_res_id = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptions_res_id = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int track_types_res_id = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string check, so the extra alone decides;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));
                    Playlist expandedPlaylist = null;
                    // Expand the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        // The expander is stored in the field before expanding so CANCEL or
                        // onDestroy on the main thread can cancel it mid-run.
                        if (resources != null &&
                                (expander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.name)) != null) {
                            try {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expander.creator = playlist.creator;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                // The four arrays go in this order; creator, description, author and
                                // category are copied from the current playlist.
                                expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
                            } catch (Resources.NotFoundException e) {
                                // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                            }
                        }
                    }
                    // As with LOAD, cancellation takes precedence over a result.
                    if (expander != null && expander.isCancelled()) {
                        // Task was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    } else if (expandedPlaylist != null) {
                        // Expansion was successful.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast the playlist.
                        if (expandedPlaylist != null) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction(
                                    getPrefix() +
                                            "broadcast.PLAYLIST_EXPANDED");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before
                            // PLAYLIST_EXPANDED goes out, so receivers calling getCurrentPlaylist
                            // see it.
                            currentPlaylist = expandedPlaylist;
                            // Broadcast message with playlist id.
                            msgIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(msgIntent);
                        }
                        // Saving follows the broadcast, so PLAYLIST_EXPANDED is sent even if the
                        // save then ends in ERROR_SAVING.
                        if (save_after_expanding) {
                            // Save the playlist.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, old_playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
                // Writes whatever playlist is current; savePlaylist sets SAVING again and reports
                // an error for a null playlist or a null or empty filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
            } else if ((getPrefix() +
                    "action.CANCEL").equals(action)) {
                // Nothing else to do here.
            }

        }
    }
}
