/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome through local broadcasts and records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding can read
 * it without the service instance. A load reads a file through Playlist.PlaylistLoader and keeps
 * it only if it is young enough. An expand builds a new playlist from the static lastPlaylist plus
 * four string-array resources and may then save it. Cancel requests skip the queue in
 * onStartCommand, flag the running loader or expander, and stop the service.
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

public class Radio195634_PlaylistManager extends IntentService
{

    static final String   ACTION_CANCEL                                      = "com.renbelix.narodnamuzika.Radio195634.PlaylistManager.action.CANCEL";
    static final String   ACTION_EXPAND                                      = "com.renbelix.narodnamuzika.Radio195634.PlaylistManager.action.EXPAND";
    static final String   ACTION_LOAD                                        = "com.renbelix.narodnamuzika.Radio195634.PlaylistManager.action.LOAD";
    static final String   ACTION_SAVE                                        = "com.renbelix.narodnamuzika.Radio195634.PlaylistManager.action.SAVE";
    private static final String   BROADCAST_ERROR                                  = "com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.ERROR";
    static final String   BROADCAST_PLAYLIST_EXPANDED                        = "com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String   BROADCAST_PLAYLIST_LOADED                          = "com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String   BROADCAST_PLAYLIST_NOT_LOADED                      = "com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String   BROADCAST_PLAYLIST_SAVED                           = "com.renbelix.narodnamuzika.Radio195634.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String   EXTRA_DESCRIPTIONS_RES_ID                        = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String   EXTRA_FILENAME                                   = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String   EXTRA_FILES_RES_ID                               = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String   EXTRA_MAX_AGE_MILLISECS                         = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String   EXTRA_PLAYLIST_ID                               = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String   EXTRA_SAVE_AFTER_EXPANDING                      = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String   EXTRA_STATUS                                     = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String   EXTRA_TITLES_RES_ID                              = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String   EXTRA_TRACK_TYPES_RES_ID                         = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String   PREFS_NAME                                      = "com.renbelix.narodnamuzika.Radio195634.PlaylistManager";
    /**
     * 24 h × 60 min × 60 s × 1000 ms; used as the maximum age when a LOAD intent carries no
     * max-age extra.
     */
    private static final long     MAX_AGE_ONE_DAY_MILLISECS                       = 86400000L;

    private static final String   PREF_STATUS                                      = "STATUS";
    /**
     * Static, so it outlives each service instance: EXPAND and SAVE read it as their source
     * playlist, a successful LOAD or EXPAND replaces it, and other classes reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist       lastPlaylist                                    = null;

    private LocalBroadcastManager    localBroadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander                                        = null;

    private volatile Playlist.PlaylistLoader   loader                                          = null;
    private volatile boolean             cancelled                                       = false;

    /**
     * Copy of the last status written by updateStatus; broadcastError and the NOT_LOADED broadcast
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus      status                                          = PlaylistStatus.UNKNOWN;

    public Radio195634_PlaylistManager()
    {
        // The name passed to IntentService labels its worker thread.
        super(Radio195634_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195634_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is, instead of the
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, unreadable, cancelled
     * or failed. A cancelled or failed loader sets no status here, so onHandleIntent decides how
     * to report that case.
     */
    private Playlist loadPlaylist(String filename, long maximumAgeMilliseconds)
    {
        long now;
        long base;
        long age;
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load so the age counts from the start of the request; e.g. max
                // 86,400,000 ms and a timestamp 90,000,000 ms before now gives STALE.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    base = loader.timestamp;
                    // A negative age, from a timestamp later than now, counts as stale whenever a
                    // positive maximum applies.
                    age = now - base;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maximumAgeMilliseconds <= 0L || age >= 0L && age <= maximumAgeMilliseconds)
                    {
                        newPlaylist = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else
                    {
                        updateStatus(PlaylistStatus.STALE);
                        newPlaylist = null;
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException must be caught before IOException, its superclass, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so callers without the service instance
     * see the last value any instance wrote; with no stored value it returns UNKNOWN. A stored
     * string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        String strStatus;
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                strStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(strStatus);
            }
        }
        return status;
    }

    // Prefix shared by this service's action and broadcast names
    public static String getPrefix()
    {
        // Action and broadcast names begin with this value; the extra keys, which lack the
        // Radio195634 segment, do not.
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty
     * filename. Otherwise it wraps the playlist in a PlaylistLoader, writes it, and broadcasts
     * PLAYLIST_SAVED with the filename, or ERROR_SAVING on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; while status is SAVING, onDestroy
            // leaves it uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the static helpers read the new value as soon as this
     * returns. Broadcasts that carry EXTRA_STATUS read the field set here, so the status must be
     * updated before broadcasting.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers set the failure status through updateStatus
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * These helpers compare the persisted status only, so they stay true until some later
     * updateStatus replaces LOADING, SAVING or EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean loading = (status == PlaylistStatus.LOADING);
        boolean expanding = (status == PlaylistStatus.EXPANDING);
        return loading || expanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean saving = (status == PlaylistStatus.SAVING);
        boolean expanding = (status == PlaylistStatus.EXPANDING);
        return saving || expanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained once here so every broadcast in this class goes through the same in-process
        // LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, a pending or running loader is not marked CANCELLED; in every other status
        // it is. A pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers intents here one at a time on its worker thread, so load, expand
        // and save never overlap within one instance.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Written before validation so isLoadingOrExpanding reports true for the whole
                // request.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the one-day limit applies; createLoadIntent sets 0,
                // meaning any age.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked first, so a playlist loaded just as a cancel arrived
                    // is not stored in lastPlaylist and the request reports CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null)
                    {
                        // Reached for stale, missing or unreadable files and for a loader that
                        // failed without an exception; in that last case status is still LOADING
                        // when its name is sent.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else if (newPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is set before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        lastPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // Copied to a local so a concurrent setCurrentPlaylist does not change the source
                // during expansion.
                Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null)
                {
                    String playlistId = currentPlaylist.id;
                    // A missing id defaults to 0, for which getStringArray throws
                    // Resources.NotFoundException; the catch below turns that into ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save flag set savePlaylist
                    // then reports ERROR_SAVING; an empty filename turns saving off.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that has already arrived stops the request before any resource is
                    // read.
                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else
                    {
                        if (currentPlaylist != null)
                        {
                            Resources res = getResources();
                            if (res != null)
                            {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand runs.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.name);
                                if (expander != null)
                                {
                                    try
                                    {
                                        String[] files = res.getStringArray(filesResId);
                                        String[] titles = res.getStringArray(titlesResId);
                                        String[] descriptions = res.getStringArray(descriptionsResId);
                                        String[] trackTypes = res.getStringArray(trackTypesResId);
                                        // Metadata other than id and name is copied onto the
                                        // expander before expand, whose result is then built into
                                        // the new playlist.
                                        expander.description = currentPlaylist.description;
                                        expander.creator = currentPlaylist.creator;
                                        expander.author = currentPlaylist.author;
                                        expander.category = currentPlaylist.category;
                                        newPlaylist = expander.expand(
                                                files, 
                                                titles, 
                                                descriptions,
                                                trackTypes)
                                                .build();
                                    }
                                    catch (Resources.NotFoundException e)
                                    {
                                        // missing track data leaves newPlaylist null, reported as ERROR_EXPANDING
                                    }
                                }
                            }
                        }
                    }
                    // Expander cancellation takes precedence over a built playlist, so a playlist
                    // finished just as a cancel arrived is discarded.
                    if (expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // lastPlaylist is replaced by the expanded one just after.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // Runs after PLAYLIST_EXPANDED is sent, so status moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither filename nor playlist id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again or, for a null lastPlaylist or a null or empty
                // filename, ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // CANCEL is handled here on the main thread because onHandleIntent would reach it only
            // after the queued work ahead of it finished; super still queues the intent, which
            // onHandleIntent then ignores.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels a pending or running expander
                // and, unless saving, the loader.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
