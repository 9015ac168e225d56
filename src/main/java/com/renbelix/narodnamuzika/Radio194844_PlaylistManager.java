/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Requests arrive as intents that carry an ACTION_* value and EXTRA_*
 * values, and onHandleIntent handles them one at a time through loadPlaylist and savePlaylist,
 * which wrap Playlist.PlaylistLoader. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so readStatus and the is* helpers can check progress from
 * other components. The static lastPlaylist links the actions: a successful LOAD sets it, EXPAND
 * reads and replaces it, and SAVE writes it out. CANCEL is handled in onStartCommand on the main
 * thread, where it flags the running loader and expander and stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio194844_PlaylistManager extends IntentService
{
    /**
     * Namespace for the action and broadcast names only; the extras and the preferences file use
     * different literal prefixes, so receivers should match on these constants rather than build
     * the strings themselves.
     */
    public static String getPrefix() { return "com.renbelix.narodnamuzika.Radio194844.PlaylistManager."; }
    
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    
    public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio194844.PlaylistManager";

    /**
     * Static, so it outlives each service instance and is shared with every caller of
     * getCurrentPlaylist; it is written by a successful LOAD, a successful EXPAND and
     * setCurrentPlaylist.
     */
    private static Playlist lastPlaylist = null;
    
    private LocalBroadcastManager broadcastManager = null;
    
    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Never reset within an instance, so any LOAD or EXPAND this instance handles after a CANCEL
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /* ***************** */
    /* PUBLIC INTERFACE  */
    /* ***************** */
    
    static void setCurrentPlaylist(Playlist playlist) { lastPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return lastPlaylist; }
    
    /**
     * Returns UNKNOWN when the preferences hold no "STATUS" key, for example before this service
     * has handled its first request.
     */
    static  PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,  MODE_PRIVATE);
        if ( prefs != null && prefs.contains("STATUS") )
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
    /**
     * Each helper rereads the persisted status, so it reflects the worker thread's latest
     * setStatus even when it is called from another component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
    
    static boolean isExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return status == PlaylistStatus.EXPANDING; }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {PlaylistStatus status = readStatus(context); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
    
    /**
     * Creates an intent for starting this service with the LOAD action parameter.<br>
     * The intent returned will already have additional parameter EXTRA_MAX_AGE_MILLISECS set to 0, which means the locally stored
     * playlist is loaded regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFile)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio194844_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, playlistFile);
        // Must be a long, because the LOAD handler reads it with getLongExtra; a value of 0 makes
        // loadPlaylist skip the age check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    /* *************** */
    /* Private methods */
    /* *************** */
    
    private void broadcastError(String playlistFile, String playlistId)
    {
        // Carries the current status name, so a receiver can tell which failure occurred (for
        // example NOT_FOUND or CANCELLED_EXPANDING); the file name and id are added only when they
        // are known.
        Intent broadcast = new Intent();
        
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        
        if ( playlistFile != null )
            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
        
        if ( playlistId != null )
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates both the volatile field used in broadcasts and the persisted copy. commit() writes
     * synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,  MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the load completed, was not cancelled and is fresh enough;
     * otherwise it returns null. When the loader reports failure without throwing, no status is
     * set here, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs)
    {
        // Stored in the field so that a CANCEL arriving on the main thread can mark this loader as
        // cancelled while load() runs.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if ( playlistStore != null )
        {
            try
            {
                // The time is read before loading, so the time spent loading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();

                playlistStore.load(this, playlistFile);

                if ( !playlistStore.isCancelled() )
                {
                    if ( !playlistStore.hasFailed() )
                    {
                        long playlistAgeMillisecs = now - playlistStore.timestamp;
                        // With maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
                        // now, the age exceeds the limit, so the result is STALE and null. A
                        // timestamp in the future gives a negative age and is also stale. A maxAge
                        // of zero or less turns the check off.
                        if ( maxAgeMillisecs > 0 && ( playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs ) )
                        {
                            setStatus(PlaylistStatus.STALE);
                            playlist = null;
                        }
                        else
                        {
                            playlist = playlistStore.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told about the playlist before onHandleIntent sends
                            // the LOADED broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
                else
                    playlist = null;
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty file name. Invalid input or an IOException falls
     * through to the ERROR_SAVING status and an error broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String playlistFile)
    {
        if ( playlist != null && playlistFile != null && !"".equals(playlistFile) )
        {
            setStatus(PlaylistStatus.SAVING);
            
            // While status is SAVING, onDestroy leaves this loader alone, so a save is not cut
            // short when the service stops.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if ( playlistStore == null )
                return;

            try
            {
                playlistStore.save(this, playlistFile);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();

                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                broadcastManager.sendBroadcast(broadcast);
                
                // Returning here skips the error status and error broadcast below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }
    
    public Radio194844_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio194844_PlaylistManager");
    }

    /* *************************************** */
    /* Pre-process and post-process */
    /* *************************************** */

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained in onCreate because onCreate runs before any intent is handled, and every
        // broadcast sent from onHandleIntent needs this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is allowed to finish. A pending or running load is marked cancelled by
        // setting its state directly, and the expander is cancelled through its own method.
        if ( status != PlaylistStatus.SAVING )
        {
            if ( playlistStore != null )
            {
                if ( playlistStore.isPending() || playlistStore.isRunning() )
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ( expander != null )
        {
            if ( expander.isPending() || expander.isRunning() )
                expander.cancel();
        }

        super.onDestroy();
    }

    // Null intents mean: ignore request, don't even broadcast a status update.
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();

            if ( ACTION_LOAD.equals(action) )
            {
                // LOADING is persisted before the file name is checked, so even an invalid request
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is 24*60*60*1000 = 86,400,000 ms. This fits
                // in an int, so the product does not overflow before it is widened to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);  // default is 1 day

                if ( playlistFile != null && !"".equals(playlistFile) )
                {
                    Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a load that returned a
                    // playlist still reports CANCELLED_LOADING if a CANCEL arrived meanwhile.
                    if ( cancelled || 
                            ( playlistStore != null && playlistStore.isCancelled() ) || 
                            ( expander != null && expander.isCancelled() ) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(playlistFile, null);
                    }
                    else if ( playlist != null )
                    {
                        if ( playlist != null )
                        {
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast is sent, so receivers can call
                            // getCurrentPlaylist as soon as they get it.
                            lastPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // The status extra tells the receiver why loading stopped, for example
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Reached when the file name extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(playlistFile, null);
                }
            }
            else if ( ACTION_EXPAND.equals(action) )
            {
                // Expands lastPlaylist, so it depends on an earlier successful LOAD or on
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = lastPlaylist, expandedPlaylist = null;

                if ( playlist != null )
                {
                    String playlistId = playlist.id;
                    
                    // A missing extra gives resource id 0, which matches no resource, so
                    // getStringArray throws NotFoundException and the request ends with
                    // ERROR_EXPANDING.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                   
                    if ( cancelled )
                    {
                        expandedPlaylist = null;
                        
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if ( playlist != null )
                    {
                        Resources res = getResources();

                        if ( res != null )
                        {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // an expansion in progress.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if ( expander != null )
                            {
                                try
                                {
                                    String[] files = res.getStringArray(filesResID),
                                            titles = res.getStringArray(titlesResID),
                                            descriptions = res.getStringArray(descriptionsResID),
                                            trackTypes = res.getStringArray(typesResID);

                                    expander.author = playlist.author;
                                    expander.creator = playlist.creator;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    // missing track data leaves expandedPlaylist null: ERROR_EXPANDING
                                }
                            }
                        }
                    }

                    // A cancellation during expand takes priority over any playlist that expand
                    // returned.
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if ( expandedPlaylist != null )
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlist);

                            if ( expandedPlaylist != null )
                            {
                                Intent broadcast = new Intent();

                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replacing lastPlaylist here means a later SAVE writes the
                                // expanded playlist.
                                lastPlaylist = expandedPlaylist;

                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist != null ? expandedPlaylist.id : null);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs after the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if ( save )
                            {
                                savePlaylist(expandedPlaylist, playlistFile);
                                // the playlist will be saved and the saved broadcast follows from there
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ( ACTION_SAVE.equals(action) )
            {
                setStatus(PlaylistStatus.SAVING);
                
                // A null lastPlaylist or a missing file name ends with ERROR_SAVING and an error
                // broadcast.
                savePlaylist(lastPlaylist, intent.getStringExtra(Radio194844_PlaylistManager.EXTRA_FILENAME));
            }
            else if ( ACTION_CANCEL.equals(action) )
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
     * takes effect while the worker is busy. The call to super still queues the CANCEL, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) )
            {
                cancelled = true;

                if ( playlistStore != null )
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if ( expander != null )
                    expander.cancel();

                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
