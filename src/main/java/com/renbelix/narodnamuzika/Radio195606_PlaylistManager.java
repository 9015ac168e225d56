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

/** A Service for performing long-running tasks related to playlists.  Currently, those tasks
 * are loading, saving and expanding playlists. */
public class Radio195606_PlaylistManager extends IntentService {

    /** Action to load a playlist.  Extra "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"
     * should specify the location of the file to load. */
    public static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195606.PlaylistManager.action.LOAD";

    /** Action to expand a playlist.  Optional extras for this action are:
     * "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID" - resource ID of an array of descriptions
     * "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID" - resource ID of an array of files
     * "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID" - resource ID of an array of titles
     * "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID" - resource ID of an array of track types
     * "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING" - whether the playlist should be saved after
     * it is expanded.  If this is true, then the extra
     * "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME" should also be present. */
    public static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195606.PlaylistManager.action.EXPAND";

    /** Action to save a playlist.  */
    public static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195606.PlaylistManager.action.SAVE";

    /** Action to stop the currently-running action (either loading or expanding). This will stop the
     * service, so a new intent will need to be sent to start it again. */
    public static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195606.PlaylistManager.action.CANCEL";

    /** The key identifying the file from which to load the playlist or to which to save the playlist. */
    public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";

    /** Key giving the maximum age of the playlist in milliseconds when loading it... pass a value
     * of 0 to have a playlist that never expires. */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Key used in broadcasts to include the status of the PlaylistManager. */
    public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

    /** Key used in broadcasts to include the Playlist's ID. */
    public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    /** The key used in expanding a playlist to grab the descriptions of each track from the resource file */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** The key used in expanding a playlist to grab the files of each track from the resource file */
    public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";

    /** The key used in expanding a playlist to grab the titles of each track from the resource file */
    public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";

    /** The key used in expanding a playlist to grab the track type of each track from the resource file */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** A flag to determine whether the playlist should be saved after expanding is completed. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** An action used in broadcasting that indicates that the playlist service has loaded the playlist.
     * The Intent also has the EXTRA_FILENAME and EXTRA_PLAYLIST_ID extras set. */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** An action used in broadcasting that indicates that the playlist service has not been able to successfully
     * load a playlist.
     * If this action is received by a broadcast receiver, then it should be assumed that the Intent also
     * has the EXTRA_STATUS extra set, with the PlaylistStatus as the value.  This tells the
     * receiver about the state of the PlaylistManager. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** An action used in broadcasting that indicates that a playlist has been saved.  The extra
     * "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME" will be set to the name of the
     * saved playlist file. */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** Broadcast to notify any receivers that the service has finished expanding a playlist */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** An action used in broadcasting that indicates an error occurred while doing some operation on the playlist. */
    public static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195606.PlaylistManager.broadcast.ERROR";

    /** The static Playlist maintained by the application... managed in this service. */
    private static Playlist playlist = null;

    /** The status of the PlaylistManager -- tells what it is doing, or what changes it has most recently made.
     * This can be used to determine whether the service is busy, and what was the result of the action
     * most recently asked of it. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Loads and saves the stored playlist. */
    private volatile Playlist.PlaylistLoader playlistStorage;

    /** Expands the loaded or saved Playlist. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** The most recent request to cancel has been made */
    private volatile boolean cancelled;

    /** The local broadcast manager used to send broadcasts while the application is running */
    private LocalBroadcastManager broadcastManager;

    /** Constructor */
    public Radio195606_PlaylistManager() {
        // IntentService uses this name for its worker thread, so every instance gets the same
        // thread name.
        super(Radio195606_PlaylistManager.class.getSimpleName());
    }

    /** Constructs an intent for use in loading a playlist.
     * @param playlistFilename The name of the file from which to load the playlist
     * @return an intent for use in calling startService()
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // onHandleIntent dispatches on the action. The explicit class keeps the intent addressed
        // to this service only.
        Intent intent = new Intent(Radio195606_PlaylistManager.ACTION_LOAD, null, context, Radio195606_PlaylistManager.class);
        intent.putExtra(Radio195606_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // playlist of any age. Without this extra, onHandleIntent falls back to 86400000 ms (24
        // h).
        intent.putExtra(Radio195606_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Loads the playlist from the given file and updates the status accordingly.
     *
     * @param filename The name of the file from which to load the playlist
     * @param maxAgeMillisecs The maximum age of the playlist, given in milliseconds
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can
        // mark a load in progress as cancelled.
        this.playlistStorage = new Playlist.PlaylistLoader();
        try {
            if (this.playlistStorage != null) {
                // The time is taken before load(), so the time spent reading does not add to the
                // playlist's age.
                long currentTime = System.currentTimeMillis();
                this.playlistStorage.load(this, filename);
                // A cancelled or failed load leaves the status unchanged. onHandleIntent reports
                // the cancel; a plain failure is reported with whatever status was already set.
                if (this.playlistStorage.isCancelled() || this.playlistStorage.hasFailed()) {
                    // there is no playlist to read
                    return null;
                }

                // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, the age
                // exceeds the limit and the playlist is STALE. A negative age (a timestamp in the
                // future) is STALE too.
                long playlistAge = currentTime - this.playlistStorage.timestamp;
                if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist file was found and is read successfully... let's parse it
                playlist = this.playlistStorage.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);

                // AudioService is told here, before onHandleIntent checks for a cancel. A load
                // cancelled after this point has still reached AudioService.
                AudioService.onPlaylistLoaded(playlist);
           }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay first.
            // That keeps NOT_FOUND distinguishable from ERROR_LOADING in EXTRA_STATUS.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /** Gets the status of the playlist service */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Read from shared preferences rather than the instance field, so callers without a
        // service instance see the last status setStatus wrote, even from an earlier run. It is
        // UNKNOWN if nothing was ever written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match those in setStatus.
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio195606.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Gets the prefix of the actions used by the PlaylistManager */
    public static String getPrefix() {
        // Matches the start of the ACTION_ and BROADCAST_ constants only. The EXTRA_ keys use a
        // prefix without "Radio195606".
        return "com.renbelix.narodnamuzika.Radio195606.PlaylistManager.";
    }

    /** Sets the currently-loaded playlist. */
    static void setCurrentPlaylist(Playlist list) {
        Radio195606_PlaylistManager.playlist = list;
    }

    /** Saves the Playlist to the given filename. */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // A null or empty filename, or no playlist, ends in ERROR_SAVING without touching storage.
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            // can't save a playlist if we have no current
            // playlist or no filename to save it to
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError copies the status field into the intent, so setStatus has to come
            // first.
            this.broadcastError(filename, null);
            return;
        }

        // set up the playlist manager to manage saving the playlist
        this.setStatus(PlaylistStatus.SAVING);
        // While the status is SAVING, onDestroy leaves this loader alone, so stopping the service
        // does not cancel a save.
        this.playlistStorage = new Playlist.PlaylistLoader(currentPlaylist);
        if (this.playlistStorage == null) {
            return;
        }

        try {
            // SAVED and PLAYLIST_SAVED follow only if save() returns without an IOException.
            this.playlistStorage.save(this, filename);

            // we were successful in saving the playlist
            this.setStatus(PlaylistStatus.SAVED);

            // send a broadcast intent to let listeners know that we have saved the playlist
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            // Every category on an intent must appear in a receiver's IntentFilter, so receivers
            // have to list CATEGORY_DEFAULT.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /** Sets the status of the playlist service */
    private void setStatus(PlaylistStatus status) {
        // Persisted as well as kept in the field, so the static getStatus and the is... checks can
        // see it. commit() blocks, which is acceptable because callers run on the worker thread.
        this.status = status;

        final SharedPreferences prefs = this.getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio195606.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /** Broadcasts an error that has occurred while doing something with a playlist */
    private void broadcastError(final String filename, final String playlistID) {
        // The status comes from the field, so callers set it before calling. Filename and playlist
        // ID are added only when non-null, and receivers must cope without them.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /** Gets the static currently-loaded playlist */
    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /** Determines whether the PlaylistManager is currently expanding a playlist. */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /** Determines whether the PlaylistManager is currently loading or expanding a playlist. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /** Determines whether the PlaylistManager is currently saving or expanding a playlist. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so broadcastManager is set
        // whenever the handlers use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loads and expansions are cancelled when the service is destroyed. A save in progress is
        // allowed to finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null &&
                (this.playlistStorage.isPending() || this.playlistStorage.isRunning())) {
            // cancel the loading of the playlist while it is in progress
            this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            // cancel the expanding of the playlist while it is in progress
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // check to make sure we were given an intent, before handling it
        if (intent == null) {
            return;
        }

        // This local shadows the status field and only holds values also passed to setStatus.
        PlaylistStatus status = null;

        // check the intent action
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // log the status of the playlist manager
            this.setStatus(PlaylistStatus.LOADING);

            // get the file name and the maximum age of the playlist
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit defaults to 86400000 ms (24 h). createLoadIntent always
            // passes 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // only load the playlist if we were given a valid filename
            if (filename == null || "".equals(filename)) {
                status = PlaylistStatus.ERROR_LOADING;
                this.setStatus(status);
                this.broadcastError(filename, null);
                return;
            }

            // now, load the playlist
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

            // cancelled is set on the main thread by onStartCommand and stays true for the rest of
            // this instance. Any load it catches is reported as CANCELLED_LOADING and discarded,
            // even if it succeeded.
            if (this.cancelled || (this.playlistStorage != null && this.playlistStorage.isCancelled()) ||
                    (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                status = PlaylistStatus.CANCELLED_LOADING;
                this.setStatus(status);
                this.broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries what loadPlaylist left behind: STALE, NOT_FOUND, ERROR_LOADING, or still
                // LOADING if the loader itself failed.
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                // this playlist has loaded fully and successfully!

                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only after a successful load that was not
                    // cancelled.
                    Radio195606_PlaylistManager.playlist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // mark that we're currently expanding
            this.setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the static playlist, so a successful load or setCurrentPlaylist
            // must come first.
            final Playlist currentPlaylist = Radio195606_PlaylistManager.playlist;
            if (currentPlaylist == null) {
                // there is no playlist to expand
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistID = currentPlaylist.id;

            // read the resource IDs of the track data
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test. savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // now, expand the playlist.
            Playlist playlist = null;
            // A cancel that arrives before expansion starts skips it and ends the request.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null) {
                final String[] descriptions;
                final String[] files;
                final String[] titles;
                final String[] trackTypes;
                final Resources resources = this.getResources();
                if (resources != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel an expansion in
                    // progress.
                    this.playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                    if (this.playlistExpander != null) {
                        try {
                            // read the track data from the resources
                            files = resources.getStringArray(filesResID);
                            titles = resources.getStringArray(titlesResID);
                            descriptions = resources.getStringArray(descriptionsResID);
                            trackTypes = resources.getStringArray(trackTypesResID);

                            // expand the playlist
                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.author = currentPlaylist.author;
                            this.playlistExpander.category = currentPlaylist.category;
                            this.playlistExpander.creator = currentPlaylist.creator;
                            playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            // missing track data leaves playlist null, reported as ERROR_EXPANDING
                            playlist = null;
                        }
                    }
                }
            }

            // check whether expanding was cancelled
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                status = PlaylistStatus.CANCELLED_EXPANDING;
                this.setStatus(status);
                this.broadcastError(null, playlistID);
                return;
            }

            if (playlist != null) {
                status = PlaylistStatus.EXPANDED;
                this.setStatus(status);

                // let the audio service know about the expanded playlist
                AudioService.onPlaylistExpanded(currentPlaylist);

                if (playlist != null) {
                    // the playlist has been expanded!
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful expansion that was not cancelled replaces the static
                    // playlist.
                    Radio195606_PlaylistManager.playlist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }

                // check whether we should save this playlist
                if (saveAfterExpanding) {
                    // savePlaylist overwrites EXPANDED with SAVING, then with SAVED or
                    // ERROR_SAVING.
                    this.savePlaylist(playlist, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistID);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // log the status of the playlist manager
            this.setStatus(PlaylistStatus.SAVING);
            // Saves the static playlist. If it is null or the filename is missing, the result is
            // ERROR_SAVING.
            this.savePlaylist(
                    Radio195606_PlaylistManager.playlist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // mark the service as cancelled, stop any loading or expanding
                // in progress and stop the service
                this.cancelled = true;
                if (this.playlistStorage != null) {
                    this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stops the service whatever start IDs are still pending. onDestroy then cancels
                // the loader and expander again.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
