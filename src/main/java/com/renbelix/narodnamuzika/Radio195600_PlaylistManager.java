/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * with a local broadcast. onHandleIntent picks a branch by action. Load reads a file through
 * Playlist.PlaylistLoader and checks its age. Expand rebuilds the current playlist from
 * string-array resources through Playlist.PlaylistExpander and can then save it. Save writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so readStatus and the is... helpers can query progress without a running
 * instance, while the static currentPlaylist carries the playlist between requests.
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

public class Radio195600_PlaylistManager extends IntentService {
    /**
     * Action strings select the branch in onHandleIntent, except ACTION_CANCEL, which
     * onStartCommand acts on before the intent is queued, so it can reach an operation already
     * running on the worker thread.
     */
    private static final String ACTION_LOAD =
        "com.renbelix.narodnamuzika.Radio195600.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
        "com.renbelix.narodnamuzika.Radio195600.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
        "com.renbelix.narodnamuzika.Radio195600.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
        "com.renbelix.narodnamuzika.Radio195600.PlaylistManager.action.CANCEL";

    /**
     * Results go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * registered in this process with a matching filter get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
        "com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED = 
        "com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_ERROR = 
        "com.renbelix.narodnamuzika.Radio195600.PlaylistManager.broadcast.ERROR";

    /**
     * getPrefix() matches the action, broadcast and preference names, but these extra keys lack
     * its Radio195600 segment.
     */
    private static final String EXTRA_FILENAME =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus stores the status under PROPERTY_STATUS in this preferences file as the enum
     * constant's name, and readStatus parses it back with valueOf.
     */
    private static final String PREFERENCES_NAME =
        "com.renbelix.narodnamuzika.Radio195600.PlaylistManager";
    private static final String PROPERTY_STATUS = "STATUS";
        
    private LocalBroadcastManager broadcastManager;
   
    /**
     * Static, so it outlives this service instance; successful load and expand set it, and expand
     * and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Starts as UNKNOWN for each new instance; the copy in SharedPreferences keeps the last value
     * across instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only a cancel intent sets this, and nothing in this class clears it, so it stays true for
     * the rest of this instance.
     */
    private volatile boolean cancelled;
    
    //--------------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Radio195600_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check, which loadPlaylist applies only when maxAgeMillis > 0; an
        // intent without this extra falls back to 86400000 ms (one day) in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
     
    //--------------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns a playlist only if the file loads without failure or cancellation and passes the
        // age check; otherwise it returns null and status tells why, except that a failure or
        // cancellation without an exception leaves status at LOADING.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so age is measured from when the request
                // started.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, age
                    // exceeds the limit and the result is STALE with no playlist; a timestamp in
                    // the future gives a negative age and is also stale.
                    long ageMillis = currentTime 
                            - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || 
                            ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is notified before onHandleIntent stores currentPlaylist
                        // and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }   
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
   
    //--------------------------------------------------------------------------

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
        // stored string is not a PlaylistStatus constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sPreferences = context.getSharedPreferences(
                    PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sPreferences != null) {
            if (sPreferences.contains(PROPERTY_STATUS)) {
                status = PlaylistStatus.valueOf(sPreferences.getString(
                        PROPERTY_STATUS, status.name()));
            }
        }
        return status;
    }

    //--------------------------------------------------------------------------

    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195600.PlaylistManager.";
    }

    //--------------------------------------------------------------------------

    public Radio195600_PlaylistManager() {
        super("Radio195600_PlaylistManager");
    }

    //--------------------------------------------------------------------------

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components choose the playlist that later expand and save requests work on.
        currentPlaylist = playlist;
    }

    //--------------------------------------------------------------------------

    private void savePlaylist(Playlist playlist, String filename)  {
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING and an error broadcast, the same path an IOException takes.
        if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
            try {
                // While status is SAVING, onDestroy leaves playlistLoader alone, but a cancel
                // intent in onStartCommand still marks it cancelled.
                setStatus(PlaylistStatus.SAVING);
                
                // Replacing the shared field means a later cancel targets this saving loader
                // rather than any earlier loading one.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps the error path below for invalid input and IOException
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    //--------------------------------------------------------------------------
    
    private void setStatus(PlaylistStatus status) {
        // The field is updated first; commit() then writes synchronously on the calling thread, so
        // readStatus elsewhere sees the new value once this returns.
        this.status = status;

        SharedPreferences sPreferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sPreferences != null) {
            SharedPreferences.Editor editor = sPreferences.edit();
            if (editor != null) {
                editor.putString(PROPERTY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    //--------------------------------------------------------------------------
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this to report
        // the right reason.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    //--------------------------------------------------------------------------
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //--------------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper context) {
        // These helpers reflect the last persisted status, not whether a service instance is
        // currently running.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    //--------------------------------------------------------------------------

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.LOADING) ||
                 (status == PlaylistStatus.EXPANDING) );
    }
    
    //--------------------------------------------------------------------------
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.SAVING) ||
                 (status == PlaylistStatus.EXPANDING) );
    }

    //--------------------------------------------------------------------------
    
    @Override public void onCreate() {
        super.onCreate();
        
        // IntentService calls onCreate before any onHandleIntent, so the broadcast sends in the
        // handlers find this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //--------------------------------------------------------------------------
    
    @Override public void onDestroy() {
        // A save in progress is not cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // below uses cancel() and is stopped whatever the status is.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    //--------------------------------------------------------------------------
    
    @Override protected void onHandleIntent(Intent intent) {
        // IntentService runs this on its worker thread, one queued intent at a time.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a request that is
                // rejected passes through this state.
                setStatus(PlaylistStatus.LOADING);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                            86400000L);
                if (filename == null  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns, and it also looks
                    // at an expander left from an earlier expand on this instance.
                    if (cancelled  ||
                            (playlistLoader != null && playlistLoader.isCancelled())
                        ||
                            (playlistExpander != null && 
                                playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The reply's status says why nothing loaded, for example STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        if (playlist == null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            reply.putExtra(EXTRA_STATUS, status.name());
                            reply.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(reply);
                        } else {
                            if (playlist != null) {
                                Intent reply = new Intent();
                                reply.setAction(BROADCAST_PLAYLIST_LOADED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                reply.putExtra(EXTRA_FILENAME, filename);
                                reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(reply);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from a snapshot of currentPlaylist; without one it reports
                // ERROR_EXPANDING with neither filename nor playlist id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldPlaylistId = oldPlaylist.id;

                    Playlist playlist = null;
                    // Missing resource ids default to 0, for which getStringArray throws
                    // Resources.NotFoundException, caught below.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only an empty filename rules out saving; a null filename can still set
                    // saveAfterExpanding, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the old id and name, and the fields copied below
                            // carry the rest of the old metadata into the rebuilt playlist.
                            playlistExpander =
                                new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                try {
                                    String[] files = resources.getStringArray(
                                            filesResId);
                                    String[] titles = resources.getStringArray(
                                            titlesResId);
                                    String[] descriptions = resources.getStringArray(
                                            descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(
                                            trackTypesResId);
                                    playlistExpander.description = oldPlaylist.description;
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.category = oldPlaylist.category;
                                    playlistExpander.creator = oldPlaylist.creator;
                                
                                    playlist = playlistExpander
                                            .expand(files, titles, 
                                                descriptions,trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves playlist null, reported as ERROR_EXPANDING
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expand is reported
                    // as such even if build() returned a playlist.
                    if (playlistExpander != null  &&  
                            playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService gets the old playlist, before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            reply.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(reply);
                        }

                        // Saving runs only after EXPANDED is stored and broadcast, so the status
                        // then moves on to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save uses whatever currentPlaylist holds when the intent is handled, including
                // one set through setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    //--------------------------------------------------------------------------

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach the
        // intent onHandleIntent is handling now instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, but onHandleIntent does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
