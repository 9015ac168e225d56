/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action, PREFIX plus
 * "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL". A successful load or expansion
 * is stored in the static lastPlaylist, which a later EXPAND or SAVE takes as input, so a LOAD or
 * setCurrentPlaylist must come first. setStatus records progress both in a volatile field and in
 * shared preferences, where the static helpers read it. CANCEL acts in onStartCommand on the main
 * thread by flagging the running loader or expander and stopping the service.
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
 * IntentService runs onHandleIntent for queued intents one at a time on a single worker thread, so
 * load, expand and save never overlap; onStartCommand and the lifecycle methods run on the main
 * thread.
 */
public class Radio195566_PlaylistManager extends IntentService
{
    /**
     * Prefixes only action and broadcast names. Extras use the separate
     * "com.renbelix.narodnamuzika.PlaylistManager.extra." keys, and receivers must match both
     * exactly.
     */
    private static final String PREFIX = "com.renbelix.narodnamuzika.Radio195566.PlaylistManager.";

    /** The most recently loaded or expanded playlist. */
    private static Playlist lastPlaylist = null;
    /** Playlist expander. */
    private volatile Playlist.PlaylistExpander expander;
    /** Playlist loader. */
    private volatile Playlist.PlaylistLoader loader;
    /** Cancelled? */
    private volatile boolean cancelled;
    /** Current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any onHandleIntent, and used by every result broadcast.
     */
    private LocalBroadcastManager broadcaster;

    public Radio195566_PlaylistManager()
    {
        super("Radio195566_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service, which the caller still has to start. A max
     * age of 0 switches off the staleness check in loadPlaylist, so a playlist of any age is
     * accepted; only an intent lacking that extra gets the 24-hour default (86,400,000 ms) in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
        Intent intent = new Intent(
                PREFIX + "action.LOAD",
                null,
                context,
                Radio195566_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the stored
     * copy is fresh enough; otherwise it returns null, with the reason in status as STALE,
     * NOT_FOUND or ERROR_LOADING. A failure or cancellation without an exception leaves status
     * unchanged here, still LOADING. The loader is kept in a field so onStartCommand and onDestroy
     * can cancel it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        long loaderTimestamp = 0; // when the playlist was last loaded or saved
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Get current time stamp before loading
                final long currentTime = System.currentTimeMillis();

                // Load the playlist
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Get timestamp of the last save or load
                    loaderTimestamp = loader.timestamp;

                    // Compute age using time stamps
                    long age = currentTime - loaderTimestamp;

                    // Only a positive maxAge enables the check, and a negative age (timestamp in
                    // the future) counts as stale. Example: maxAge 86,400,000 and a timestamp
                    // 7,200,000 ms before currentTime give age 7,200,000, so the playlist is
                    // FRESH; an age of 90,000,000 makes it STALE and null is returned.
                    if (0 < maxAge && (age < 0 || maxAge < age))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = loader.getPlaylist(this);
                        // The audio service hears of the playlist here, before onHandleIntent
                        // checks for cancellation, so it is told even when the load is then
                        // reported as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service of the just loaded playlist.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // Caught before its superclass IOException so a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Any Context can query the status without a service instance; it returns UNKNOWN when nothing
     * is stored. Because preferences persist, a value outlives the service and process until the
     * next setStatus, and valueOf maps back the enum name setStatus wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
            contextWrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio195566.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Sets the input of the next EXPAND or SAVE, the same static field a successful LOAD or EXPAND
     * replaces.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * Writes playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING;
     * status is set before broadcastError because that method copies the current status into the
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null ||
            filename == null ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // With status SAVING, onDestroy leaves this loader unflagged and isSavingOrExpanding
        // reports true.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved.
                Intent result = new Intent();
                result.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(result);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Unless status is SAVING, a pending or running loader is marked cancelled; a pending or
     * running expander is cancelled regardless.
     */
    @Override
    public void onDestroy()
    {
        // Cancel an active loader or expander if possible.
        if (!PlaylistStatus.SAVING.equals(status))
        {
            if (null != loader &&
                (loader.isPending() ||
                 loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (null != expander &&
            (expander.isPending() ||
             expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * A null intent or unknown action does nothing. Results go out as PREFIX plus "broadcast." and
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR, each in
     * CATEGORY_DEFAULT.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((PREFIX + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (null != filename &&
                    !"".equals(filename))
                {
                    // Cancellation wins over a result: a playlist returned here is still reported
                    // as CANCELLED_LOADING when the CANCEL flag, the loader or the expander says
                    // so.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Check if we've been cancelled, but only after
                    // waiting for the loader to have stopped.
                    if (cancelled ||
                        (null != loader && loader.isCancelled()) ||
                        (null != expander && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // Broadcast that the playlist was loaded.
                        if (playlist != null)
                        {
                            Intent result = new Intent();
                            result.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces lastPlaylist, so a later EXPAND or
                            // SAVE works on this playlist.
                            lastPlaylist = playlist;
                            result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(result);
                        }
                    }
                    else
                    {
                        // The STATUS extra carries why loadPlaylist returned null: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
                        // throwing.
                        Intent result = new Intent();
                        result.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(result);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader; broadcastError omits
                    // FILENAME when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((PREFIX + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once so the whole expansion uses one playlist even if setCurrentPlaylist
                // runs meanwhile.
                final Playlist playlist = lastPlaylist;
                String playlistId = null;

                Resources res = null;
                Playlist expanded = null;

                int filesResId = 0; // resource id of array of files
                int titlesResId = 0; // resource id of array of titles
                int descriptionsResId = 0; // resource id of array of descriptions
                int trackTypesResId = 0; // resource id of array of track types

                String filename;
                boolean saveAfterExpanding = false;

                if (playlist != null)
                {
                    playlistId = playlist.id;

                    // A missing extra gives id 0, which names no resource, so getStringArray below
                    // throws NotFoundException and the run ends as ERROR_EXPANDING.
                    filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Get info about how the playlist should be saved after expanding
                    filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; with SAVE_AFTER_EXPANDING set,
                    // savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
                    if (!"".equals(filename) &&
                        intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfterExpanding = true;
                    }

                    // A CANCEL already received ends the run here, before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        res = getResources();

                        if (res != null)
                        {
                            // Expand the playlist
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null)
                            {
                                try
                                {
                                    // All four arrays are read before expanding, so one missing id
                                    // aborts the whole run through the catch below.
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Copy fields from the loaded playlist
                                    expander.creator = playlist.creator;
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;

                                    expanded = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    // missing track data ends as ERROR_EXPANDING
                                    expanded = null;
                                }
                            }
                        }
                    }

                    // Check if we've been cancelled, but only after
                    // waiting for the expander to stop.
                    if (expander != null && expander.isCancelled())
                    {
                        // Expander cancellation wins over a built playlist, which is then not
                        // broadcast and does not replace lastPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null)
                    {
                        // AudioService is given the source playlist, while lastPlaylist and the
                        // PLAYLIST_EXPANDED broadcast use the expanded one.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service that a playlist
                        // has been expanded.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that the playlist was expanded.
                        if (expanded != null)
                        {
                            Intent result = new Intent();
                            result.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expanded;
                            result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcaster.sendBroadcast(result);
                        }

                        if (saveAfterExpanding)
                        {
                            // The save runs on this same worker thread, moving status on from
                            // EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no playlist loaded there is nothing to expand, so the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((PREFIX + "action.SAVE").equals(action))
            {
                // SAVE always writes lastPlaylist; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            }
            else if ((PREFIX + "action.CANCEL").equals(action))
            {
                // When the PlaylistManager is cancelled, it is stopped as well.
                // See onStartCommand() for the prior part of this.
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call after setStatus returns sees the new value
     * under the same file name and "STATUS" key.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPrefs =
            this.getSharedPreferences("com.renbelix.narodnamuzika.Radio195566.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error.
     * @param filename the playlist filename.
     * @param playlistId the Playlist ID.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        // Send an error result broadcast
        Intent result = new Intent();
        result.setAction(PREFIX + "broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the current status field, which is why every caller sets the status first.
        result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * Reads the persisted status rather than a live instance, so a value left as EXPANDING by an
     * ended process still counts.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status.equals(PlaylistStatus.LOADING) ||
               status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status.equals(PlaylistStatus.SAVING) ||
               status.equals(PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can flag a
     * loader or expander the worker is still busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ((PREFIX + "action.CANCEL").equals(action))
            {
                cancelled = true;

                if (null != loader)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander)
                {
                    expander.cancel();
                }

                // Always stop the PlaylistManager when cancelling.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
