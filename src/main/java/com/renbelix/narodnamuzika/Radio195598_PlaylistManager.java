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
 * An {@link IntentService} subclass that loads, expands and saves the shared playlist.
 * IntentService queues the intents received and processes them one-by-one serially
 * on a single worker thread. The results are reported by local broadcasts.
 */
public class Radio195598_PlaylistManager extends IntentService {

    /**
     * All action and broadcast names share the prefix from getActionPrefix(), so senders and
     * receivers must match the full string, for example
     * "com.renbelix.narodnamuzika.Radio195598.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders must use these constants and
     * not build the keys from getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This preference file holds only the last status, so the static readers below can query it
     * without a running service instance.
     */
    private static final String PREF_FILE = "com.renbelix.narodnamuzika.Radio195598.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The playlist shared with the other components of the process
     * through the accessor methods.
     */
    static private Playlist sharedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Set when a cancel request arrives. */
    private volatile boolean cancelRequested;

    /**
     * Both are replaced per request and read from the main thread to cancel whatever task is
     * running now.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio195598_PlaylistManager() {
        super("Radio195598_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform {@link #ACTION_LOAD}
     * on the given playlist file, with no maximum age.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        // A max age of 0 turns off the age check in loadPlaylist, while an intent without this
        // extra gets the 24-hour default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195598_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, finished early, stale or failed, and sets the
     * matching status except in the cancelled or finished case. The FileNotFoundException catch
     * must come before IOException because it is a subclass.
     */
    private Playlist loadPlaylist(String filename, long overrideMaxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }
        try {
            // Age is measured from before the load starts, so the time spent reading doesn't count
            // toward it.
            long startTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return playlist;
            }

            if (overrideMaxAgeMillisecs > 0) {
                // A file modified 2 hours ago gives 7,200,000 ms and passes a 24-hour limit of
                // 86,400,000. A negative age, from a timestamp in the future, counts as stale.
                long ageMillisecs = startTime - playlistLoader.timestamp;
                if (ageMillisecs < 0 || ageMillisecs > overrideMaxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            // store the new playlist
            playlist = playlistLoader.getPlaylist(this);
            // sharedPlaylist is not set here. The caller sets it only if no cancel arrived.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException ex) {
            // couldn't read the playlist file
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status stored in the service preferences.
     * @param context The Context within which the method should determine the status.
     * @return The PlaylistStatus as read from the service persistent preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status was ever stored. valueOf throws if the stored name is
        // no longer a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * The static field initializers above call this, and it ends in a dot so the suffixes join
     * cleanly.
     */
    static public String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195598.PlaylistManager.";
    }

    /**
     * This is not synchronized, and the worker thread also replaces the same field after load and
     * expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio195598_PlaylistManager.sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, is reported as ERROR_SAVING. The filename
        // extra is left out when it is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            // nothing to save, or no file to save to
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /* playlistId */ null);
            return;
        }

        // SAVING also stops onDestroy from cancelling the loader, so a save in progress is left to
        // finish.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader lets a cancel request reach this save.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // broadcast the playlist saved event
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcast the error
            broadcastError(filename, /* playlistId */ null);
        }
    }

    /**
     * The status is kept in memory for broadcastError and persisted with a synchronous commit, so
     * readStatus sees it as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Update the service status in the persistent service preferences.
        SharedPreferences servicePreferences = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (servicePreferences != null) {
            SharedPreferences.Editor editor = servicePreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current status, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast the error
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    /**
     * @return Shared playlist if and when loaded, null otherwise.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * @param context The Context within which the method should determine the status.
     * @return true if the playlist is currently being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted value, so they report the last written status even when
        // no service instance is running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context The Context within which the method should determine the status.
     * @return true if the playlist is currently being loaded or expanded, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context The Context within which the method should determine the status.
     * @return true if the playlist is currently being saved or expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must exist before any intent is handled. onCreate always runs before
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone only when the status is SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent may be null, and a null intent is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, and it applies only when the extra is absent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, /* playlistId */ null);
            } else {
                // load the playlist from the text file
                Playlist playlist = loadPlaylist(filename, maxAge);
                // A cancel, whether by flag, loader or expander, wins over the load result, even
                // if a playlist was built.
                if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist == null) {
                        // couldn't load the playlist file
                        Intent errorBroadcastIntent = new Intent();
                        errorBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING.
                        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(errorBroadcastIntent);
                    } else {
                        // broadcast that we have the playlist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            // broadcast the playlist loaded event
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast so receivers calling
                            // getSharedPlaylist see the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, /* playlistId */ null);                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion always works on the currently shared playlist. Without one it ends as
            // ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            // get the shared playlist
            Playlist playlist = sharedPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // expand the playlist
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // determine if the new playlist should be saved after expanding
                String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveLoadedPlaylist = false;
                // A null filename passes this check, and savePlaylist then reports it as
                // ERROR_SAVING.
                if (!"".equals(newPlaylistFilename)) {
                    // We have a new playlist filename we can save to
                    saveLoadedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;
                // Every break leaves expandedPlaylist null, which leads to one of the error
                // branches below.
                EXPANDING_NEW_PLAYLIST:
                {
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(/* filename */ null, playlist.id);
                        return;
                    }
                    Resources resources;
                    if (playlist == null) {
                        break EXPANDING_NEW_PLAYLIST;
                    }
                    if ((resources = getResources()) == null) {
                        break EXPANDING_NEW_PLAYLIST;
                    }

                    // Storing the expander in the field lets onStartCommand cancel it while
                    // expand() runs.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander == null) {
                        break EXPANDING_NEW_PLAYLIST;
                    }

                    try {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The metadata comes from the shared playlist. The resource arrays are
                        // then added by expand().
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        playlistExpander.category = playlist.category;
                        playlistExpander.creator = playlist.creator;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    catch (Resources.NotFoundException e) {
                        // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                    }
                }

                // Cancellation is checked first, so a cancelled expansion is reported as cancelled
                // even if it built a result.
                if (playlistExpander !=null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/* filename */ null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        // broadcast the playlist expanded event
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast so receivers see
                        // the expanded version.
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveLoadedPlaylist) {
                        // The save runs in this same intent, so the status goes from EXPANDED to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, newPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename */ null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(/* filename */ null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Intents are handled one at a time, so any earlier load or expand has finished before
            // this reads sharedPlaylist.
            setStatus(PlaylistStatus.SAVING);
            // get the shared playlist
            final Playlist playlist = sharedPlaylist;
            final String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

            // save the playlist to the given file
            savePlaylist(playlist, newPlaylistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the task that is running now, not after it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service also ends its worker, and intents still queued are not handled.
            stopSelf();
        }
        // The super call still queues the cancel intent, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
