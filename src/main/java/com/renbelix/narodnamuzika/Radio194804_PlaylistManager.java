package com.renbelix.narodnamuzika;

import static com.renbelix.narodnamuzika.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading a {@link Playlist}, expanding it
 * and saving a (possibly expanded) {@link Playlist}.
 */
public class Radio194804_PlaylistManager extends IntentService {
    // Name of the load action
    private static final String ACTION_LOAD =
            "com.renbelix.narodnamuzika.Radio194804.PlaylistManager.action.LOAD";

    // Name of the expand action
    private static final String ACTION_EXPAND =
            "com.renbelix.narodnamuzika.Radio194804.PlaylistManager.action.EXPAND";

    // Name of the save action
    private static final String ACTION_SAVE =
            "com.renbelix.narodnamuzika.Radio194804.PlaylistManager.action.SAVE";

    // Name of the cancel action
    private static final String ACTION_CANCEL =
            "com.renbelix.narodnamuzika.Radio194804.PlaylistManager.action.CANCEL";

    // Broadcast action that a playlist has been loaded.
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast action that a playlist hasn't been loaded.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast action that a playlist has been expanded.
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast action that a playlist has been saved.
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast action that an error has occurred during an operation.
    private static final String BROADCAST_ERROR =
            "com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.ERROR";

    // Extra for the filename to load or save.
    private static final String EXTRA_FILENAME =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";

    // Extra for the playlist id in broadcasts.
    private static final String EXTRA_PLAYLIST_ID =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    // Extra for loading specifying the max age in milliseconds. If the saved
    // playlist is older than this then it isn't loaded. A zero or negative value
    // disables the check.
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra for expanding specifying whether the expanded playlist
    // should be saved.
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Extra for expanding specifying the array resource ID for
    // the files.
    private static final String EXTRA_FILES_RES_ID =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";

    // Extra for expanding specifying the array resource ID for
    // the titles.
    private static final String EXTRA_TITLES_RES_ID =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";

    // Extra for expanding specifying the array resource ID for
    // the descriptions.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Extra for expanding specifying the array resource ID for
    // the tracktypes.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra for the current status in error and not-loaded broadcasts.
    private static final String EXTRA_STATUS =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

    // Name of the SharedPreferences holding the status
    private static final String PREFS_NAME =
            "com.renbelix.narodnamuzika.Radio194804.PlaylistManager";

    // Preference key for the status of the PlaylistManager
    private static final String PREF_STATUS = "STATUS";

    // Default for the EXTRA_MAX_AGE_MILLISECS extra.
    private static final long DEFAULT_MAX_AGE = 24 * 3600 * 1000L;// 1 day

    // Playlist loader.
    private volatile PlaylistLoader playlistLoader;

    // Playlist expander.
    private volatile PlaylistExpander playlistExpander;

    // The loaded playlist.
    private static Playlist loadedPlaylist;

    // Status of the PlaylistManager.
    private volatile PlaylistStatus status = UNKNOWN;

    // Whether the current operation has been cancelled.
    private volatile boolean cancelled;

    // For broadcasting status
    private LocalBroadcastManager broadcaster;

    /**
     * Default constructor
     */
    public Radio194804_PlaylistManager() {
        // The name passed to the superclass names the worker thread; onHandleIntent runs there and
        // handles queued intents one at a time, in arrival order.
        super("Radio194804_PlaylistManager");
    }

    /**
     * Creates an intent for loading a specified file.
     *
     * @param context Context to get the intent
     * @param filename The filename to load
     * @return The created Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component sends the intent only to this service, and the action string
        // selects the branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio194804_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check, so a load started with this intent accepts a file of any
        // age. Leaving the extra out would apply DEFAULT_MAX_AGE instead: one day, 86,400,000 ms.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a {@link Playlist} from a specified file. If the file is older than
     * the specified max age then {@code null} is returned.
     *
     * @param filename The name of the file to load
     * @param maxAgeMillis Specifies the max age in milliseconds. If the saved
     * playlist is older than this then it isn't returned. A zero or negative
     * value disables the check.
     * @return the loaded {@link Playlist}, or {@code null}
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new PlaylistLoader();

        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // The time is taken before loading, so age is measured from when the load started, not
            // from after a slow read.
            long now = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            // A cancelled or failed load returns without setting a status, so the status stays
            // LOADING as set by the caller. The caller detects cancellation on its own.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }

            long loadTime = playlistLoader.timestamp;
            // For example, now 90,000,000 minus timestamp 3,600,000 gives an age of 86,400,000.
            // That is exactly one day, and it still passes a one-day limit because only age > max
            // is rejected.
            long age = now - loadTime;

            // A negative age, meaning a timestamp in the future, also counts as stale, but only
            // when a positive limit is set.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(STALE);
                return null;
            }

            playlist = playlistLoader.getPlaylist(this);

            setStatus(FRESH);

            // The audio service is notified before the caller assigns loadedPlaylist and
            // broadcasts.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fe) {
            // This catch must stay before the IOException one: FileNotFoundException is a
            // subclass, so the later catch would otherwise make it unreachable.
            setStatus(NOT_FOUND);
        } catch (IOException ie) {
            ie.printStackTrace();
            setStatus(ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gets the PlaylistManager status from a SharedPreferences.
     *
     * @param context Context to get the status from
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when no status has been stored yet.
        PlaylistStatus result = UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(Radio194804_PlaylistManager.PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string no longer matches a
            // constant name, for example after a constant is renamed.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(Radio194804_PlaylistManager.PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Gets the action prefix.
     *
     * @return the action prefix;
     */
    public static String getPrefix() {
        // Yields "com.renbelix.narodnamuzika.Radio194804.PlaylistManager." with its trailing dot.
        // The broadcast actions share this prefix, but the EXTRA keys do not.
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action"));
    }

    /**
     * Assigns the loadedPlaylist.
     *
     * @param playlist The {@link Playlist} to assign
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it is shared by all instances and outlives any one service
        // instance while the process lives.
        loadedPlaylist = playlist;
    }

    /**
     * Saves the loaded playlist
     *
     * @param playlist The playlist to save
     * @param filename The name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set here as well as in the ACTION_SAVE branch, because the expand path
            // calls this method directly.
            setStatus(SAVING);

            // The loader is kept in the field so that cancellation and onDestroy can reach it.
            // While the status is SAVING, onDestroy leaves it running.
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(SAVED);

                // Broadcast the intent that the playlist was saved.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                // Add the filename to the intent
                intent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(intent);

                // Only a successful save returns here and skips the error reporting below.
                return;
            } catch (IOException ie) {
                // An IOException takes the same error path as invalid arguments.
                ie.printStackTrace();
            }
        }

        setStatus(ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Sets the status of the PlaylistManager.
     *
     * @param s The status to set
     */
    private void setStatus(PlaylistStatus s) {
        // The field serves broadcasts and onDestroy. The preference serves static readers such as
        // readStatus, which have no instance.
        status = s;

        SharedPreferences sharedPreferences = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, s.name());

                // commit writes synchronously before returning, so a readStatus call right after
                // this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * @param filename The filename; could be {@code null}
     * @param playlistId The playlist id; could be {@code null}
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the current status
        intent.putExtra(EXTRA_STATUS, status.name());

        // Add the filename if available
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // Add the playlist id if available
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the loadedPlaylist
     *
     * @return the loadedPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Checks if the current status is {@code EXPANDING}.
     * @param context Context to get the status from
     *
     * @return {@code true} if the current status is {@code EXPANDING},
     * otherwise {@code false}.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reports the last status set even after the service has
        // stopped.
        return readStatus(context) == EXPANDING;
    }

    /**
     * Checks if the current status is {@code LOADING} or {@code EXPANDING}.
     * @param context Context to get the status from
     *
     * @return {@code true} if the current status is {@code LOADING} or
     * {@code EXPANDING}, otherwise {@code false}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == LOADING || status == EXPANDING;
    }

    /**
     * Checks if the current status is {@code SAVING} or {@code EXPANDING}.
     * @param context Context to get the status from
     *
     * @return {@code true} if the current status is {@code SAVING} or
     * {@code EXPANDING}, otherwise {@code false}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay within this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If there's a playlist loader running stop it. A SAVING state
        // means you don't cancel, just wait for it to finish before destroying.
        if (status != SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                // Cancels the same way onStartCommand does, by setting the loader state directly.
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If there's a playlist expander running stop it.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Override of the {@link IntentService#onHandleIntent} that handles incoming
     * intents.
     *
     * @param intent The intent to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the service is restarted by the system.
        if (intent != null) {
            Intent broadcastIntent;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is validated, so isLoadingOrExpanding reports
                // true even for a request that then fails.
                setStatus(LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // The default applies only when the extra is absent; createLoadIntent always sets
                // it to 0.
                long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // If the load operation was cancelled then report it.
                    if (cancelled || (playlistLoader != null &&
                            playlistLoader.isCancelled()) || (playlistExpander != null &&
                            playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Broadcast the intent that the playlist wasn't loaded
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Add the current status
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                        // Add the filename to the intent
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            // Broadcast the intent that the playlist was loaded
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the broadcast so that receivers can read it through
                            // getCurrentPlaylist.
                            loadedPlaylist = playlist;

                            // Add the filename to the intent
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            // Add the playlist id to the intent
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the filename is null or empty.
                    setStatus(ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                Playlist expandedPlaylist;
                // Expansion works on the static playlist left by an earlier load or expansion.
                Playlist playlist = loadedPlaylist;

                // Nothing to expand without a loaded playlist
                if (playlist == null) {
                    setStatus(ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }

                String playlistId = playlist.id;

                // The default 0 is not a valid resource id, and getStringArray throws
                // Resources.NotFoundException on it. All four ids must name string arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename disables saving. A null filename does not, but savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The flag is checked only once, before expansion starts.
                if (cancelled) {
                    expandedPlaylist = null;

                    setStatus(CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {
                        playlistExpander = new PlaylistExpander(
                                playlist.id, playlist.name);

                        if (playlistExpander != null) {
                            try {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);

                                // The id and title come from the constructor; the remaining metadata
                                // is copied from the source playlist.
                                PlaylistExpander pe = playlistExpander;
                                pe.description = playlist.description;
                                pe.creator = playlist.creator;
                                pe.author = playlist.author;
                                pe.category = playlist.category;

                                expandedPlaylist = pe.expand(
                                        files, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                // missing track data: expandedPlaylist null gives ERROR_EXPANDING
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }

                // Cancellation of the expander overrides a built result: the result is dropped and
                // loadedPlaylist stays unchanged.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        // Broadcast the intent that the playlist was expanded
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers and a later save see the
                        // expanded playlist.
                        loadedPlaylist = expandedPlaylist;

                        // Add the playlist id to the intent
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast. Its SAVED or ERROR_SAVING
                        // status then replaces EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever loadedPlaylist currently holds, expanded or not; a null playlist
                // leads to ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread as soon as the intent arrives, so
                // cancelling works while the worker is still busy with an earlier intent. That is
                // why the flag is volatile.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The cancel intent is still passed to the superclass and queued, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
