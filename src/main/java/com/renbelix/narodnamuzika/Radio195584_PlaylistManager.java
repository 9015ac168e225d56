/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file through
 * PlaylistLoader and keeps the result in a static field shared by all instances. An expand
 * rebuilds that playlist from string-array resources with PlaylistExpander, and a save writes it
 * back through PlaylistLoader. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so other components can poll progress through the static read helpers. A load
 * must run before an expand, since expand fails when no playlist is held.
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

public class Radio195584_PlaylistManager extends IntentService
{
    /**
     * Request actions matched in onStartCommand and onHandleIntent; CANCEL is acted on in
     * onStartCommand and matches no branch of onHandleIntent.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.renbelix.narodnamuzika.Radio195584.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.renbelix.narodnamuzika.Radio195584.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.renbelix.narodnamuzika.Radio195584.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195584.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Zero or a negative value accepts a file of any age; when the extra is absent, onHandleIntent
     * falls back to 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Names the SharedPreferences file that holds the status, and is the base of getPrefix.
     */
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195584.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers in this app's
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =	"com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so it outlives each service instance; it is set by a successful load or expand, read
     * by expand and save, and exposed through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; it is never reset, so once set, every later load or expand in this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader for either a load or a save; onDestroy checks status to tell which one is
     * running.
     */
    private volatile PlaylistLoader playlistFile;
    private volatile PlaylistExpander expander;


    /**
     * Returns PREFS_NAME with a trailing dot.
     */
    public static String getPrefix()
    {
        return PREFS_NAME + ".";
    }
    /**
     * Sets max age 0 so the loaded file is accepted whatever its timestamp, instead of the 24-hour
     * default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio195584_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    public Radio195584_PlaylistManager() {
        super("Radio195584_PlaylistManager");
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy()
    {
        // A running save is left to finish, while a pending or running load is cancelled by
        // setting the loader state directly.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
                playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Cancelling is handled here, before the intent is queued for onHandleIntent
            if (ACTION_CANCEL.equals(action))
            {
                // The flag is set before stopping so that the work in progress on the worker
                // thread sees it after its current step.
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Returns null on cancel, loader failure, a stale or missing file, or an IO error. For cancel
     * and failure, status is not changed here and stays as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist loaded = null;
        playlistFile = new PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before loading, so age is measured from when the load began; a
                // timestamp later than now gives a negative age, which counts as stale unless
                // maxAgeMillis is 0 or less.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed())
                    return loaded;
                long age = now - playlistFile.timestamp;
                // Example: maxAgeMillis 86,400,000 and a file saved 90,000,000 ms before now gives
                // age 90,000,000, which is over the limit, so the result is STALE and null.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                {
                    loaded = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(loaded);
                }
                else
                    setStatus(PlaylistStatus.STALE);
            }
            catch (FileNotFoundException e)
            {
                // Caught before IOException because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load because a cancel can arrive on the main thread while the
                // load runs.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist changes only after a fresh load succeeds; a stale or
                        // failed load leaves the previous one in place.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and an
                // unfinished LOADING apart.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Local copy so the later checks and the expansion all use the same playlist even
                // if the static is replaced meanwhile.
                Playlist loaded = loadedPlaylist;
                if (loaded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = loaded.id;
                // A missing resource id defaults to 0, which no resource has, so getStringArray
                // throws NotFoundException and the request ends as ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and then
                // savePlaylist rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded.id);
                    return;
                }
                else if (loaded != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander starts from the held playlist's id, name and metadata, and
                        // builds a new playlist from four parallel resource arrays.
                        expander = new PlaylistExpander(loaded.id, loaded.name);
                        if (expander != null)
                        {
                            try
                            {
                                final String[] files_array = resources.getStringArray(filesResId);
                                final String[] titles_array = resources.getStringArray(titlesResId);
                                final String[] descriptions_array = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes_array = resources.getStringArray(trackTypesResId);
                                expander.description = loaded.description;
                                expander.author = loaded.author;
                                expander.category = loaded.category;
                                expander.creator = loaded.creator;
                                playlist = expander.expand(files_array, titles_array, descriptions_array, trackTypes_array).build();
                            }
                            catch (Resources.NotFoundException e)
                            {
                                // missing track data ends as ERROR_EXPANDING
                                playlist = null;
                            }
                        }
                    }
                }
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist as it was before expansion, before the static
                    // is replaced.
                    AudioService.onPlaylistExpanded(loaded);
                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static means a later SAVE writes the expanded playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs on the same worker thread after the EXPANDED broadcast, so
                    // receivers see EXPANDED before SAVED or ERROR.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. An IOException
     * also falls through to it, while success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so from here onDestroy sees a saving loader and, with
            // status SAVING, leaves it alone.
            playlistFile = new PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Static accessors for the shared playlist, usable without a service instance.
     */
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }
    /**
     * Uses commit rather than apply, so the new status is written before this returns and
     * readStatus in another component sees it at once.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status was ever stored; the stored name is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREFS_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Each of these helpers reads the persisted status, so it reflects the last step any instance
     * recorded, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Always carries the current status name; the filename and playlist id are added only when not
     * null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }
}
