/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which also writes the status name to shared preferences so the static readStatus helpers can
 * report progress to other components. The last playlist that was loaded or expanded is kept in a
 * static field; expand and save read it, and load and expand replace it. Cancel intents are
 * handled at once in onStartCommand on the main thread, which flags the current loader and
 * expander and the volatile cancelled field that the worker checks after each step.
 */
package com.renbelix.narodnamuzika;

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

public class Radio194739_PlaylistManager extends IntentService
{
    public static final String ACTION_LOAD =
        "com.renbelix.narodnamuzika.Radio194739.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL =
        "com.renbelix.narodnamuzika.Radio194739.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
        "com.renbelix.narodnamuzika.Radio194739.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
        "com.renbelix.narodnamuzika.Radio194739.PlaylistManager.action.EXPAND";
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.renbelix.narodnamuzika.Radio194739.PlaylistManager.broadcast.ERROR";
    public static final String PREFS_NAME =
        "com.renbelix.narodnamuzika.Radio194739.PlaylistManager";
    /**
     * Shared-preferences key under PREFS_NAME whose value is the name of a PlaylistStatus
     * constant.
     */
    public static final String PREFS_STATUS = "STATUS";
    public static final String EXTRA_FILENAME =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    /**
     * Maximum allowed age of a loaded file in milliseconds. Zero or less turns the age check off,
     * and an absent extra means one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives a single service instance and is shared by getCurrentPlaylist,
     * setCurrentPlaylist and every job.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save job on the worker thread and flagged from onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Radio194739_PlaylistManager()
    {
        super("Radio194739_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // Cancel is acted on here because onHandleIntent runs jobs one after another, so a
            // queued cancel would only be seen after the running job ended.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which flags the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still handed to the superclass, so it is also queued and later
        // reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A save operation is not cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            // A loader that is no longer pending or running is left as it is.
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }

        }

        // The expander is cancelled even while a save is in progress.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the freshness check, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(
            Radio194739_PlaylistManager.ACTION_LOAD, null, context, Radio194739_PlaylistManager.class);
        loadIntent.putExtra(Radio194739_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Radio194739_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running. It returns UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences mgrPrefs = context.getSharedPreferences(Radio194739_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (mgrPrefs != null && mgrPrefs.contains(Radio194739_PlaylistManager.PREFS_STATUS))
        {
            status = PlaylistStatus.valueOf(mgrPrefs.getString(
                Radio194739_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the common leading part of the ACTION_ and BROADCAST_ strings, which is PREFS_NAME
     * followed by a dot.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio194739.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that the next expand or save job reads.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist)
    {
        Radio194739_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null or the filename is
     * null or empty. Otherwise it saves through a new loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set here as well because the expand path calls this method while the status is still
        // EXPANDED. The SAVING status also keeps onDestroy from cancelling this loader.
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);

        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);

            // SAVED is written before the broadcast, so receivers that query readStatus already
            // see it.
            setStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException e)
        {
            // IOException ends the save with ERROR_SAVING and an error broadcast carrying the
            // filename.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first and then commits synchronously, so readStatus in other components
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences mgrPrefs = getSharedPreferences(Radio194739_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (mgrPrefs != null)
        {
            SharedPreferences.Editor editor = mgrPrefs.edit();

            if (editor != null)
            {
                editor.putString(Radio194739_PlaylistManager.PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name into EXTRA_STATUS, so callers must call setStatus first. The
     * filename and playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Returns the playlist only when the load finished without cancellation or failure and passed
     * the age check. Otherwise it returns null and leaves the status as STALE, NOT_FOUND or
     * ERROR_LOADING, or as the caller set it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
    {
        loader = new PlaylistLoader();
        Playlist playlist = null;

        if (loader != null)
        {
            try
            {
                // The time is taken before loading starts, so the time spent reading the file does
                // not count toward its age.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long fileAgeMillisecs = currentTimeMillisecs - loader.timestamp;

                    // For example, with the default max age of 86,400,000 ms, a file stamped
                    // 90,000,000 ms before now is STALE. A timestamp later than now gives a
                    // negative age and is also STALE.
                    if (maxAgeMillisecs > 0L && (fileAgeMillisecs < 0L || fileAgeMillisecs > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before the caller stores the playlist in
                        // loadedPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * All three status checks read the persisted value rather than the instance field, so they
     * give the same answer in any process component.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return Radio194739_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus mgrStatus = Radio194739_PlaylistManager.readStatus(context);
        return mgrStatus == PlaylistStatus.LOADING || mgrStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus mgrStatus = Radio194739_PlaylistManager.readStatus(context);
        return mgrStatus == PlaylistStatus.SAVING || mgrStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is written before the filename is validated, so a bad request briefly reads
            // as LOADING before it becomes ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 24*60*60*1000 = 86,400,000 ms applies only when the extra is absent.
            // createLoadIntent always passes 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation can come from the service flag, the loader, or an expander left from an
            // earlier expand in this instance. Any of the three turns the result into
            // CANCELLED_LOADING.
            if (this.cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                // EXTRA_STATUS tells receivers why nothing was loaded, for example STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist == null)
                {
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
                else if (playlist != null)
                {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so that receivers calling getCurrentPlaylist see the
                    // new playlist.
                    loadedPlaylist = playlist;
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is read into a local once, so a later setCurrentPlaylist call
            // cannot change the source partway through the job.
            Playlist sourcePlaylist = loadedPlaylist;

            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String sourcePlaylistId = sourcePlaylist.id;
            // Missing resource ids default to 0. getStringArray throws Resources.NotFoundException
            // for such an id, which is caught below and reported as ERROR_EXPANDING.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving requires the flag plus a filename that is not empty. A null filename passes
            // this test and later ends in ERROR_SAVING inside savePlaylist.
            boolean saveAfterExpanding =
                !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist;

            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // expansion work entirely.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                playlist = null;
                return;
            }
            else if (sourcePlaylist != null)
            {
                Resources res = getResources();

                if (res != null)
                {
                    // Stored in the field so that onStartCommand and onDestroy can cancel the
                    // expansion while it runs.
                    expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                    if (expander != null)
                    {
                        try
                        {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copies the source playlist's metadata into the expander before the
                            // new playlist is built from the resource arrays.
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.category = sourcePlaylist.category;
                            expander.creator = sourcePlaylist.creator;
                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                        catch (Resources.NotFoundException e)
                        {
                            // missing track data leaves playlist null: ERROR_EXPANDING
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                }
                else
                {
                    playlist = null;
                }
            }
            else
            {
                playlist = null;
            }

            // A cancellation seen after expansion takes precedence over both the error and the
            // success outcome.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }

            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
            else
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, before loadedPlaylist is replaced by
                // the expanded one.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast for the same reason as in the load branch.
                loadedPlaylist = playlist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expandedIntent);

                if (saveAfterExpanding)
                {
                    // The save runs inside this same job, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING, with a second broadcast.
                    savePlaylist(playlist, filename);
                }
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field currently holds. If it is null, the job fails with
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }
}
