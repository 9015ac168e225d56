/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step sets a PlaylistStatus that
 * setStatus mirrors into private SharedPreferences, so the static readStatus and is... helpers can
 * check progress from other components. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or setCurrentPlaylist call has to come
 * first. Cancel intents are handled in onStartCommand on the main thread: it sets flags and
 * cancels the active loader or expander, and the worker checks these after its work.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio195614_PlaylistManager extends IntentService {
    
    /**
     * Action strings pick the branch in onHandleIntent; CANCEL is acted on in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195614.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195614.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195614.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195614.PlaylistManager.action.SAVE";
    
    /**
     * Request extras; FILENAME is also reused in the result broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; when absent, DEFAULT_MAX_AGE applies, and a value of 0 or less turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Resource ids of string arrays, read with a default of 0 when absent; getStringArray throws
     * Resources.NotFoundException for an id of 0, which ends as ERROR_EXPANDING.
     */
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.renbelix.narodnamuzika.Radio195614.PlaylistManager.broadcast.ERROR";
    
    /**
     * EXTRA_STATUS carries PlaylistStatus.name(), the same form that is stored in preferences.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    
    /**
     * Name of the preferences file that holds PREF_STATUS; getPrefix returns it with a trailing
     * dot.
     */
    private static final String SHARED_PREFERENCE_PREFIX = "com.renbelix.narodnamuzika.Radio195614.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    // 24 hrs
    private static final long DEFAULT_MAX_AGE = 86400000L; 
    
    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    
    /**
     * Assigned in onCreate; every broadcast relies on onCreate having run.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Current playlist status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only ever set to true, in onStartCommand, so once cancelled, every later request handled by
     * this service instance is treated as cancelled.
     */
    private volatile boolean cancelled;
    

    
    /**
     * The name passed to super names the worker thread.
     */
    public Radio195614_PlaylistManager() {
        super("Radio195614_PlaylistManager");
    }
    
    /**
     * Builds up intent for executing LOAD action of PlaylistManager service 
     *  without a maximum age check
     *
     * @param context source context
     * @param filename name of playlist file to load
     * @return Intent for executing LOAD action
     */
    static Intent createLoadIntent(Context context, String filename){
        
        // A max age of 0 skips the staleness check in loadPlaylist, unlike an intent without the
        // extra, which gets the 24-hour default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195614_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        
        return intent;
    }
    
    /**
     * Load playlist from file
     *  
     *  If cached playlist file is older than maximumAge playlist is considered stale
     *  
     * @param filename playlist filename
     * @param maximumAge maximum age considered fresh (in milliseconds)
     *          For no age check use maximumAge <= 0
     * @return loaded playlist if successful, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maximumAge) {
        // Returns null on stale, missing, failed or cancelled loads; only a fresh load builds the
        // playlist and notifies AudioService.
        Playlist playlist = null;
        if ((playlistLoader = new PlaylistLoader()) != null) {
            PlaylistStatus localStatus = null;
            try {
                // Captured before load runs, so age is measured from when the request started, not
                // from when the file finished reading.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // playlistLoader hasn't been cancelled nor has it failed
                if ((!playlistLoader.isCancelled()) &&
                    (!playlistLoader.hasFailed()) ) {
                    // Example: timestamp 1,000 ms before now with maximumAge 86,400,000 gives age
                    // 1,000 and passes; a timestamp later than now gives a negative age, which
                    // also counts as stale.
                    long age = now - playlistLoader.timestamp;
                    // is playlist stale?
                    if (maximumAge > 0
                            && (age < 0 || age > maximumAge)) {
                        // Returns without building the playlist; onHandleIntent then broadcasts
                        // NOT_LOADED carrying status STALE.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // construct playlist
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is told before onHandleIntent checks for cancellation, so it
                    // can hear of a playlist that is later reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is an expected case, so it gets its own status and no stack
                // trace.
                localStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                localStatus = PlaylistStatus.ERROR_LOADING;
            }
            
            // When the loader reports cancelled or failed without throwing, localStatus stays null
            // and the status left by the caller (LOADING) remains.
            if(localStatus != null){
                setStatus(localStatus);
            }
        }
        return playlist;
    }
    
    /**
     * Read currently persisted playlist status
     * 
     * @param wrapper source context
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        
        // Falls back to UNKNOWN when nothing has been stored yet.
        PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
        
        // check persisted status
        SharedPreferences prefs = wrapper.getSharedPreferences(SHARED_PREFERENCE_PREFIX, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)){        
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // setStatus only writes name(), so values written here read back.
            localStatus = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return localStatus;
    }

    /**
     * @return Shared preference prefix
     */
    public static String getPrefix() {
        // Prefix plus ".", for building keys under this service's namespace.
        return SHARED_PREFERENCE_PREFIX + ".";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE read, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio195614_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Save playlist to file.
     *  Will broadcast ACTION_PLAYLIST_SAVED with filename if successful
     *  or ACTION_ERROR if not.
     * 
     * @param playlist playlist to save
     * @param filename playlist filename
     */
    private void savePlaylist(Playlist playlist, String filename){
        
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && (!"".equals(filename))) {
            
            // While the status is SAVING, onDestroy leaves playlistLoader uncancelled, so a save
            // in progress finishes.
            setStatus(PlaylistStatus.SAVING);
            
            // wrap playlist for saving
            playlistLoader = new PlaylistLoader(playlist);
            
            if(playlistLoader == null){
                return;
            }
            
            try {
                // save playlist
                playlistLoader.save(this, filename);
                
                // SAVED is set before the broadcast, so receivers that call readStatus see the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                
                // callback
                Intent callback = new Intent();
                callback.setAction(ACTION_PLAYLIST_SAVED);
                callback.addCategory(Intent.CATEGORY_DEFAULT);
                callback.putExtra(EXTRA_FILENAME, filename);
                
                broadcaster.sendBroadcast(callback);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid input or after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set current playlist status.
     *  Also persists status in SharedPreference as to make it accessible
     *  outside of the service.
     */
    private void setStatus(PlaylistStatus status) {
        
        // The in-memory field feeds broadcastError and onDestroy; the persisted copy is for
        // readStatus callers.
        this.status = status;
        
        SharedPreferences prefs = 
                getSharedPreferences(SHARED_PREFERENCE_PREFIX, MODE_PRIVATE);
        
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            
            if(editor != null){
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /**
     * Send error broadcast with current status and, if given,
     * filename and playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        // Reports the field status, so callers must call setStatus before calling this.
        Intent callback = new Intent();
        callback.setAction(ACTION_ERROR);
        callback.addCategory(Intent.CATEGORY_DEFAULT);
        callback.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            callback.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            callback.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(callback);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the persisted status, which reflects the last value written, even by an earlier
     * instance of the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a load or expand is in progress, according to the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a save or expand is in progress, according to the persisted status.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = readStatus(wrapper);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every result path broadcasts through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        
        // A loader in the middle of saving is left running so the file write is not cut short.
        if(status != PlaylistStatus.SAVING){
            // cancel a loader that is still busy
            if(playlistLoader != null &&
                (playlistLoader.isRunning() || 
                 playlistLoader.isPending()) ){
                
                // The loader is cancelled by setting its state field directly.
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // cancel an expander that is still busy
        if(playlistExpander != null &&
            (playlistExpander.isRunning() || 
             playlistExpander.isPending() )){
            
            // The expander is cancelled through its own method.
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so requests never overlap each
     * other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
                // LOADING is set before validation, so an empty filename still passes through
                // LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                // get required params
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                
                // get optional params
                // set default maximum age (24 hrs)
                final long maximumAge = intent.getLongExtra(EXTRA_MAX_AGE,  DEFAULT_MAX_AGE);
                
                // Required parameter; null or empty leads to ERROR_LOADING.
                if (filename != null && (!"".equals(filename))) {
                    
                    // load playlist
                    Playlist playlist = loadPlaylist(filename, maximumAge);
                    
                    // Cancellation wins over the result, even if a playlist was loaded and
                    // AudioService already notified; an expander left from an earlier EXPAND that
                    // was cancelled also triggers this.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        
                        // send playlist broadcast
                        if (playlist != null) {
                            
                            // callback
                            Intent callback = new Intent();
                            callback.setAction(ACTION_PLAYLIST_LOADED);
                            callback.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds.
                            currentPlaylist = playlist;
                            callback.putExtra(EXTRA_FILENAME, filename);
                            callback.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            broadcaster.sendBroadcast(callback);
                        }
                    } else {
                        // callback
                        Intent callback = new Intent();
                        // Covers STALE, NOT_FOUND and ERROR_LOADING, and a silent loader failure
                        // that leaves the status at LOADING.
                        callback.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        callback.addCategory(Intent.CATEGORY_DEFAULT);
                        callback.putExtra(EXTRA_STATUS, status.name());
                        callback.putExtra(EXTRA_FILENAME, filename);
                        
                        broadcaster.sendBroadcast(callback);
                    }
                } else {
                    // Missing filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                
                // Stays null unless expansion succeeds; null leads to ERROR_EXPANDING.
                Playlist playlist = null;
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // get required params
                if (currentPlaylist != null) {
                    
                    // The id is kept because currentPlaylist is replaced further down.
                    String currentPlaylistId = currentPlaylist.id;
                    
                    // get resource ids
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    // get optional params
                    String expandedFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename makes "".equals(null) false, so saveAfter can still
                    // be true; savePlaylist then rejects the null filename and sets ERROR_SAVING.
                    boolean saveAfter = ((! "".equals(expandedFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false));
                    
                    Resources resources;
                    
                    // expand playlist
                    if (cancelled) {
                        // A cancel that arrived before expansion starts skips all resource work.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if ((currentPlaylist != null)
                            && (resources = getResources()) != null) {
                        // The new expander carries the current playlist's id and name; the
                        // resulting playlist comes from its build().
                        if ((playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name)) != null) {
                            // copy resources to arrays
                            try {
                                // Any invalid id throws NotFoundException and leaves playlist
                                // null.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                                // expand playlist
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.category = currentPlaylist.category;
                                playlistExpander.creator = currentPlaylist.creator;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } catch (Resources.NotFoundException e) {
                                // missing track data leaves playlist null, reported as ERROR_EXPANDING
                            }
                        }
                    }
                    // A cancel that arrives during expand is detected here, after the expand call
                    // returns.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    
                    if (playlist != null) {
                        
                        // expanding succeed
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives currentPlaylist before it is replaced by the
                        // expanded playlist on the following lines.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        
                        // send playlist broadcast
                        if (playlist != null) {
                            
                            // callback
                            Intent callback = new Intent();
                            callback.setAction(ACTION_PLAYLIST_EXPANDED);
                            callback.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the current one for later EXPAND and
                            // SAVE requests.
                            currentPlaylist = playlist;
                            callback.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            broadcaster.sendBroadcast(callback);
                        }
                        // save expanded playlist?
                        if (saveAfter) {
                            // Runs after the EXPANDED broadcast; the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, expandedFilename);
                        }
                    } else {
                        // expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No current playlist to expand; the error broadcast carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                
                // savePlaylist sets SAVING again when its inputs are valid; this earlier call
                // covers the time before that.
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever is current; null leads to ERROR_SAVING inside savePlaylist.
                Playlist playlist = currentPlaylist;
                
                // get required params
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // save playlist
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
            
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
    
            // Runs on the main thread while the worker may be in the middle of a request; the
            // worker sees the flags at its next check.
            if (ACTION_CANCEL.equals(action)) {
                
                // cancel all activity
                cancelled = true;
                
                if (playlistLoader != null) {
                    
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (playlistExpander != null) {
                    
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels any loader or expander still busy.
                stopSelf();
            }
        }
        
        // super queues every intent, CANCEL included; onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
