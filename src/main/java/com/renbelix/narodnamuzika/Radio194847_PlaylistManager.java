package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, saving, and expanding playlists.
 */
public class Radio194847_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string starts with this prefix. Changing it changes the strings
     * that senders and receivers must match. The extras use a different prefix, so use the
     * constants and never rebuild these strings.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio194847.PlaylistManager.";
    }

    /**
     * Service action: loads a playlist from file.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /**
     * Service action: expands current playlist.
     */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /**
     * Service action: saves current playlist.
     */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /**
     * Service action: cancelling job.
     */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /** Extra for playlist file name. */
    public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";

    /** Extra for maximum age of saved playlist. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Extra for resource of files. */
    public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";

    /** Extra for resource titles. */
    public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra for resource descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra for resource track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra for playlist's id. */
    public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra for status. */
    public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    
    /** Extra to save playlist after expanding it. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** Broadcast action for load event. */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /** Broadcast action for failed load event. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /** Broadcast action for expand event. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action for save event. */
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Broadcast action for error. */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Preferences file for storing job status.
     */
    public static final String PREFERENCES_FILE_NAME = "com.renbelix.narodnamuzika.Radio194847.PlaylistManager";

    /**
     * The stored value is a PlaylistStatus constant name, because readStatus parses it with
     * valueOf.
     */
    static final String PREF_STATUS_NAME = "STATUS";

    /** Currently loaded playlist. */
    private static Playlist currentPlaylist;

    /** Broadcaster object. */
    private LocalBroadcastManager localBroadcastManager;

    /** Job status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Playlist loader. */
    private volatile Playlist.PlaylistLoader loader;
    
    /** Playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** Flag if job was cancelled. */
    private volatile boolean cancelled;
    
    /**
     * Get status from shared preferences.
     * 
     * @param contextWrapper
     *            Context to use
     * @return Status retrieved from preferences
     */
    static PlaylistStatus readStatus(
            final ContextWrapper contextWrapper) {
        // This is the result when the preferences are missing or no job has stored a status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper
                .getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS_NAME)) {
            // valueOf throws IllegalArgumentException for a name that is not a current constant.
            // Renaming a PlaylistStatus constant therefore affects values already stored.
            status = PlaylistStatus.valueOf(preferences.getString(
                    PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Check if job is loading.
     * 
     * @param context
     *            Context to get status from.
     * @return {@code true} if job is loading or expanding, {@code false} otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // This reads the persisted status, so it reflects the last status written by any instance
        // of this service, not only a job that is still running.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if job is expanding.
     * 
     * @param context
     *            Context to get status from.
     * @return {@code true} if job is expanding, {@code false} otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if job is saving playlist.
     * 
     * @param context
     *            Context to get status from.
     * @return {@code true} if job is saving or expanding, {@code false} otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        // EXPANDING counts here because an expand job ends in a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set and a file name is given.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper factory method to create an intent to start loading service. The
     * saved playlist is accepted regardless of its age.
     * 
     * @param context
     *            Context to use
     * @param filename
     *            File to read playlist
     * @return An intent to start the service
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio194847_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age makes loadPlaylist skip the age check. An intent without this extra gets one
        // day in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio194847_PlaylistManager() {
        super("Radio194847_PlaylistManager");
    }

    /**
     * Cancelling job.
     * 
     * @param intent
     *            {@link com.renbelix.narodnamuzika.Radio194847_PlaylistManager#ACTION_CANCEL 
     *            ACTION_CANCEL} to cancel current job.
     * @param startId
     *            Id for the request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent runs on the worker thread. A cancel
        // therefore reaches the running job at once instead of waiting in the queue, which is why
        // these fields are volatile. The CANCEL intent is still queued by super and does nothing
        // there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Create service. Set the broadcaster singleton object here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when service is destroyed. Although service is stopped at the end
     * of job, it can also be stopped forcibly.
     */
    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();

        // Jobs run one at a time on the worker thread, in the order their intents arrived.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a saved playlist older than one day is reported as STALE.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS); // day in milliseconds

            // The error broadcast carries the file name only when it is the empty string, not when
            // it is null.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = loadPlaylist(fileName, maxAge);

            // This is checked after the load, because a cancel can arrive while it runs. The
            // cancelled flag and the loader and expander fields persist for the life of the
            // service instance, not per job.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // loading was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING. It can also
            // mean the loader failed and left the status at LOADING. The broadcast carries
            // whichever status applies.
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before sending, so receivers that call
                    // getCurrentPlaylist see the new one.
                    Radio194847_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the static current playlist, so a load or setCurrentPlaylist must
            // come first in this process.
            final Playlist playlist = currentPlaylist;
            Playlist newPlaylist = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                final String playlistId = playlist.id;
                // Every resource id defaults to 0, and getStringArray throws
                // Resources.NotFoundException for that id. All four extras are effectively
                // required.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                final int trackTypesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);

                // Saving is off for an empty name. A missing (null) name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean savePlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Resources resources;
                // A cancel that arrived before this point skips the expander entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null && (resources = getResources()) != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);
                    if (expander != null) {
                        try {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist inherits these metadata fields from the loaded
                            // one.
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.creator = playlist.creator;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            // missing track data leaves newPlaylist null: ERROR_EXPANDING
                        }
                    }
                }
                // Cancellation is checked before success, so a cancelled expander never updates
                // the current playlist.
                if (expander != null && expander.isCancelled()) {
                    // expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist from before expansion, and the call happens
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        Radio194847_PlaylistManager.currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast and moves the status on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever playlist is current. A null playlist or file name ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Load playlist. If saved playlist is older than specified, status is set
     * to stale and no playlist is returned.
     * 
     * @param fileName
     *            File to read playlist from
     * @param maxAge
     *            Maximum age of saved playlist. If {@code value <= 0} age of
     *            saved playlist is not checked.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;

        // The loader is kept in a field so that onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A future timestamp (negative age) also counts as stale. For example, with
                    // maxAge 86,400,000 (one day), a playlist saved 25 hours earlier has age
                    // 90,000,000 and is reported STALE.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Listeners are notified only after the status is FRESH.
                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Set current job status.
     * 
     * @param newStatus
     *            New status to set
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field feeds broadcasts, and the preferences feed readStatus. commit writes
        // synchronously, so readers see the new status as soon as this returns.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE_NAME, 
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_NAME, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Set current playlist.
     * 
     * @param playlist
     *            Playlist to set as current
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The playlist is static, so it is shared by every instance of this service in the
        // process.
        Radio194847_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save playlist to cache. After saving, broadcast saved event.
     * 
     * @param playlist
     *            Playlist to save
     * @param fileName
     *            File to save playlist
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces the loader field, and onDestroy does not cancel it while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            // The status becomes SAVED before the broadcast, so receivers reading it see the final
            // state.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Broadcast {@link #BROADCAST_ERROR} to the activity. Error contains
     * job status and optional file name and playlist's id.
     * 
     * @param fileName
     *            Optional file name
     * @param playlistId
     *            Optional id of playlist
     */
    private void broadcastError(final String fileName,
            final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must call setStatus before this method.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Get currently loaded playlist.
     * 
     * @return Currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
