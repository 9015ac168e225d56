/*
 * Runs playlist LOAD, EXPAND and SAVE jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * volatile field and also in private SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can answer from any ContextWrapper without a service instance. The static
 * currentPlaylist is shared state: a successful load or expansion replaces it, and SAVE writes
 * whatever it holds. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * running loader or expander before the worker ever sees that intent.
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

public class Radio195558_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names are built on this prefix, which getPrefix also returns; the extra
     * keys use a different prefix, so receivers must use these constants rather than rebuild the
     * strings.
     */
    public static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195558.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195558.PlaylistManager";
    /**
     * Static, so it outlives any one service instance; it is set by a successful load, by
     * broadcastSender after an expansion, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Radio195558_PlaylistManager()
    {
        super("Radio195558_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored status keeps its last value
        // until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, whereas a LOAD intent without
     * this extra falls back to 0x5265c00 ms (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.action.LOAD", null, context, Radio195558_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed load. If the loader is
     * cancelled or fails without throwing, the status is left as the caller set it, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before loading, so the load's own duration is not counted in
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // Age is now minus the saved timestamp. With maxAgeMillis = 86,400,000 and a timestamp
                    // 90,000,000 ms ago, the playlist is STALE and is not returned. A timestamp in
                    // the future gives a negative age, which also counts as stale. A maxAgeMillis of 0 or
                    // less skips the check.
                    long ageMillis = now - loader.timestamp;
                    if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                // This catch must stay ahead of the IOException catch because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null or empty arguments and write failures both end in ERROR_SAVING with an error broadcast.
     * On success the early return skips that tail and only PLAYLIST_SAVED is sent.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field, and because the status is SAVING, onDestroy
            // leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so any readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.renbelix.narodnamuzika.Radio195558.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    public static String getPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the key is missing; stored values are enum names written by setStatus,
     * so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus defaultStatus;
        SharedPreferences sharedPreferences;
        defaultStatus = PlaylistStatus.UNKNOWN;
        sharedPreferences = contextWrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio195558.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences == null)
        {
            return defaultStatus;
        }
        if(!sharedPreferences.contains("STATUS")) {
           return defaultStatus; 
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", defaultStatus.name()));
    }

    /**
     * EXTRA_STATUS carries the current status so receivers can tell which failure happened;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        if(readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
           return true;
        }
        return false;
    }

    /**
     * Like the other two status helpers, this reads the stored value, so it reflects whichever
     * service instance wrote last.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        if(currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
           return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        if(currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
           return true;
        }
        return false;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still working is marked cancelled unless a save is under way, so a save is not
        // cut short when the service is destroyed.
        if(status != PlaylistStatus.SAVING && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    
        if((expander != null) && ((expander.isPending()) || (expander.isRunning())))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            String filename;
             if("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.action.LOAD".equals(action))
            {
            
               // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
               // true for the whole request.
               setStatus(PlaylistStatus.LOADING);
               filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
               long maxAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            
               if(filename == null || "".equals(filename))
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
               Playlist playlist = loadPlaylist(filename, maxAge);
            
               // Cancellation is checked after the load returns and takes priority over a loaded
               // playlist, so a cancelled load never replaces currentPlaylist.
               if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if(playlist != null)
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  currentPlaylist = playlist;
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }
               else
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
                  // loader failed without throwing.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcast);
                  }
               }
            }
        
            else
            {
                if("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion always starts from currentPlaylist; if none is set, the request
                    // ends in ERROR_EXPANDING with no playlist id.
                    Playlist originalPlaylist = currentPlaylist;
                    boolean filenameEmpty = false;
                    if(originalPlaylist != null)
                    {
                        String playlistId = originalPlaylist.id;
                        Playlist expandedPlaylist = null;
                        // Missing resource-id extras default to 0, which is not a valid resource
                        // id, so getStringArray throws NotFoundException and the request ends as
                        // ERROR_EXPANDING.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // Only an empty string counts as empty; a null filename can still enable
                        // saving, and savePlaylist then reports ERROR_SAVING.
                        filenameEmpty = "".equals(filename);
                        boolean saveAfterExpanding = false;
                        if(!filenameEmpty)
                        {
                            if(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                            {
                                saveAfterExpanding = true;
                            } 
                                   
                        }
                        // A cancel that arrived earlier stops the request here, before any
                        // resources are read.
                        if(cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylist.id);
                            return;
                            
                        }
                        else if(originalPlaylist != null)
                        {
                            Resources resources = getResources();
                            if(resources != null)
                            {
                                // The expander is stored in the field before expand runs, so a
                                // CANCEL handled in onStartCommand can reach it mid-expansion.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                                if(expander != null)
                                {
                                    try
                                    {
                                        String[] fileArray = resources.getStringArray(filesResId);
                                        String[] titleArray = resources.getStringArray(titlesResId);
                                        String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                        String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                                        expander.description = originalPlaylist.description;
                                        expander.category = originalPlaylist.category;
                                        expander.author = originalPlaylist.author;
                                        expander.creator = originalPlaylist.creator;
                                        expandedPlaylist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                                    }
                                    catch(Resources.NotFoundException e)
                                    {
                                        // missing track data ends as ERROR_EXPANDING
                                        expandedPlaylist = null;
                                    }
                                }
                            }
                        }
                        // Cancellation wins even if expand still returned a built playlist.
                        if(expander != null && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            
                        }
                        else if(expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the original playlist; broadcastSender then
                            // replaces currentPlaylist with the expanded one and sends that
                            // playlist's id.
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            broadcastSender("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.broadcast.PLAYLIST_EXPANDED", expandedPlaylist);
                            // Saving runs in the same worker call, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if(saveAfterExpanding)
                            
                              savePlaylist(expandedPlaylist, filename);
                            
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else
                {
                    if("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.action.SAVE".equals(action))
                    {
                        setStatus(PlaylistStatus.SAVING);
                        // Saves whatever currentPlaylist holds; if it is null, savePlaylist
                        // reports ERROR_SAVING.
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                    else if("com.renbelix.narodnamuzika.Radio195558.PlaylistManager.action.CANCEL".equals(action))
                    {
                        // cancelling is handled in onStartCommand
                    }
                }
            }
        }
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent is delivered, ahead of any queued work, so
        // the current job sees the flags. The cancelled flag stays set for the rest of this
        // instance, and super still queues the intent, which onHandleIntent ignores.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist see
     * the new playlist; playlist must not be null because its id is read.
     */
    private void broadcastSender(String action, Playlist playlist) {

        Intent broadcast = new Intent();

        broadcast.setAction(action);

        broadcast.addCategory("android.intent.category.DEFAULT");

        currentPlaylist = playlist;

        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(broadcast);

    }


}
