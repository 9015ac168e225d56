/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action:
 * LOAD reads a file through PlaylistLoader, EXPAND builds a larger playlist from string-array
 * resources with PlaylistExpander, and SAVE writes the current playlist. The playlist a load or
 * expand produces is kept in a static field, so EXPAND and SAVE only have something to work on
 * after a successful LOAD or a setCurrentPlaylist call. Each step records a PlaylistStatus in a
 * field and in shared preferences, which the static query helpers read. A CANCEL intent is caught
 * in onStartCommand on the main thread, so it can flag the job already running.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195540_PlaylistManager extends IntentService {

	/**
	 * Also prefixes the broadcast actions; the extras use their own prefix, so their keys are not
	 * built from this one.
	 */
	private static final String ACTION_PREFIX = 
			"com.renbelix.narodnamuzika.Radio195540.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_PREFIX = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	
	private static final String SHARED_PREFS_NAME = 
			"com.renbelix.narodnamuzika.Radio195540.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Shared by all instances and the static accessors: a successful LOAD or EXPAND replaces it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * replaces these on the worker thread; this is how cancellation reaches the loader or expander
	 * in use. playlistStore holds the loader of the latest load or save.
	 */
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * broadcastError and the NOT_LOADED broadcast send this value, so each path calls setStatus
	 * before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand; LOAD checks it after loading and EXPAND before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Radio195540_PlaylistManager() {
		super("Radio195540_PlaylistManager");
	}

    /**
     * Creates an intent for loading a playlist from the given file
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195540_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

    /**
     * Loads a playlist from the given file
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// With the default max age of 86400000 ms and a file stamped 25 hours earlier,
					// age is 90000000 ms, so the status becomes STALE. A timestamp in the future
					// gives a negative age and is also stale.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						// file is too old
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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

    /**
     * Reads the most recently stored status of the playlist manager
     */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Returns the string used as a prefix for all action strings defined in
	 * this class.
	 */
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Stores a reference to the current playlist in a static field so it can be
	 * retrieved later, if needed.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it records ERROR_SAVING and
     * sends an error broadcast. The loader wrapping the playlist goes into playlistStore, and
     * onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(resultIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
	
	/**
	 * Records the status of the playlist manager's current task.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = 
				getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(resultIntent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These helpers read the persisted status rather than the field, so any component can call
     * them without a service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper){
    return readStatus(wrapper)==PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus currentStatus=readStatus(wrapper);
        return currentStatus==PlaylistStatus.LOADING
                ||currentStatus==PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus currentStatus=readStatus(wrapper);
        return currentStatus==PlaylistStatus.SAVING
                ||currentStatus==PlaylistStatus.EXPANDING;
    }
    @Override public void onCreate(){
        super.onCreate();
        // Every result broadcast goes through this manager, so receivers must register with the
        // LocalBroadcastManager, not the global one.
        broadcaster=android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    /**
     * Stops a loader that is still pending or running unless the status is SAVING; any active
     * expander is cancelled.
     */
    @Override public void onDestroy(){
        if(status!=PlaylistStatus.SAVING
                && playlistStore!=null
                &&(playlistStore.isPending()||playlistStore.isRunning())){
            playlistStore.state=PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistExpander!=null
                &&(playlistExpander.isPending()||playlistExpander.isRunning())){
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override protected void onHandleIntent(Intent intent){
        if(intent==null){return;}
        final String action=intent.getAction();
        if(ACTION_LOAD.equals(action)){
            setStatus(PlaylistStatus.LOADING);
            final String filename=intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a load accepts files up to 86400000 ms, or 24 hours, old.
            final long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE,
                    86400000L);
            if(filename==null||"".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }
            Playlist playlist=loadPlaylist(filename,maxAgeMillis);
            // Cancellation is checked only after loadPlaylist returns and ends as
            // CANCELLED_LOADING, whatever status the load set.
            if(cancelled
                    ||(playlistStore!=null&&playlistStore.isCancelled())
                    ||(playlistExpander!=null&&playlistExpander.isCancelled())){
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
                return;
            }
            // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            if(playlist==null){
                Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS,status.name());
                resultIntent.putExtra(EXTRA_FILENAME,filename);
                broadcaster.sendBroadcast(resultIntent);
                return;
            }
            if(playlist!=null){
                Intent resultIntent=new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so a receiver calling getCurrentPlaylist gets the
                // new playlist.
                currentPlaylist = playlist;
                resultIntent.putExtra(Radio195540_PlaylistManager.EXTRA_FILENAME, filename);
                resultIntent.putExtra(Radio195540_PlaylistManager.EXTRA_PLAYLIST_ID,
                        playlist.id);
                broadcaster.sendBroadcast(resultIntent);
            }
            return;
        }
        if(ACTION_EXPAND.equals(action)){
            setStatus(PlaylistStatus.EXPANDING);
            Playlist original=currentPlaylist;
            if(original==null){
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
                return;
            }
            String originalPlaylistId=original.id;
            // A missing resource id defaults to 0; getStringArray(0) then throws
            // NotFoundException, and the job ends as ERROR_EXPANDING.
            int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
            int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
            int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
            int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
            String filename=intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename still takes the extra, and
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean save="".equals(filename)?false:
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
            Playlist expandedPlaylist=null;
            if(cancelled){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,original.id);
                return;
            } else if(original!=null){
                Resources res=getResources();
                if(res!=null){
                    // Stored in the field before expanding, so a CANCEL that arrives meanwhile can
                    // reach it.
                    playlistExpander=new PlaylistExpander(original.id,original.name);
                    if(playlistExpander!=null){
                        try{
                            String[] fileNames=res.getStringArray(filesResId);
                            String[] titles=res.getStringArray(titlesResId);
                            String[] descriptions=res.getStringArray(descriptionsResId);
                            String[] trackTypes=res.getStringArray(trackTypesResId);
                            PlaylistExpander expander=playlistExpander;
                            // The expanded playlist keeps the original's id, name and these
                            // descriptive fields.
                            expander.description=original.description;
                            expander.category=original.category;
                            expander.author=original.author;
                            expander.creator=original.creator;
                            expandedPlaylist=expander.expand(fileNames,titles,descriptions,trackTypes).build();
                        }catch(Resources.NotFoundException e){
                            // missing track data ends as ERROR_EXPANDING
                            expandedPlaylist=null;
                        }
                    }
                }
            }
            // A cancelled expansion drops any result and reports CANCELLED_EXPANDING with the
            // original id.
            if((playlistExpander!=null)&&playlistExpander.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,originalPlaylistId);
                return;
            }
            if(expandedPlaylist!=null){
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(original);
                if(expandedPlaylist!=null){
                    Intent resultIntent=new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers read the expanded playlist.
                    currentPlaylist=expandedPlaylist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
                    broadcaster.sendBroadcast(resultIntent);
                }
                // Saving runs on the same worker thread after the EXPANDED broadcast, moving the
                // status to SAVING and then SAVED or ERROR_SAVING.
                if(save){savePlaylist(expandedPlaylist,filename);}
            }else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,originalPlaylistId);
            }
            return;
        }
        if(ACTION_SAVE.equals(action)){
            setStatus(PlaylistStatus.SAVING);
            // The filename comes only from this intent; a missing or empty one ends as
            // ERROR_SAVING.
            savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        // cancellation is handled in onStartCommand
        if(ACTION_CANCEL.equals(action)){}
    }
    /**
     * Runs on the main thread as each intent arrives, so a CANCEL sets the flags while an earlier
     * job is still running. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent does nothing with it.
     */
    @Override public int onStartCommand(Intent intent,int flags,int startId){
        if(intent!=null&&ACTION_CANCEL.equals(intent.getAction())){
            cancelled=true;
            if(playlistStore!=null){
                playlistStore.state=PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander!=null){
                playlistExpander.cancel();
            }
            // Asks the whole service to stop, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
