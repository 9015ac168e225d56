/*
 * Loads, expands and saves playlists on the single worker thread of an IntentService, so intents
 * are handled one at a time, and reports each outcome as a local broadcast. Progress is kept in a
 * volatile field and also committed to SharedPreferences, so the static helpers let other
 * components query it without a reference to the service. A loaded or expanded playlist is
 * published through the static sharedPlaylist, which the expand and save actions read back, so
 * they need an earlier load or a setCurrentPlaylist call. Cancel intents act in onStartCommand on
 * the main thread, setting flags the worker checks after each stage.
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
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195605_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195605.PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Computed in int arithmetic: 86,400,000 is well below Integer.MAX_VALUE, so nothing overflows
     * before widening to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195605.PlaylistManager";
    /**
     * The stored string is parsed with PlaylistStatus.valueOf, so it must be the exact name of a
     * constant.
     */
    private static final String STATUS_KEY = "STATUS";
    
	private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for every load or save, so a cancel always reaches whichever loader is current.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives each service instance for as long as the process lives.
     */
    private static Playlist sharedPlaylist;
    
    public Radio195605_PlaylistManager(){
    	super("Radio195605_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which runs only for values
     * above zero, so any saved file loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, 
    								String filename){
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio195605_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or throws; on cancel or
     * failure the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename,
									long maxAgeMilliSecs){
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null){
			try {
				// Captured before loading, so the age is measured from the moment loading started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()){
					return playlist;
				}
				long age = now - loader.timestamp;
				// Example: with the 86,400,000 ms default and a timestamp 90,000,000 ms old, age
				// exceeds the limit and the file is STALE; a timestamp in the future gives a
				// negative age and is stale too.
				if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)){
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
    static Playlist getCurrentPlaylist(){
    	return sharedPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist){
    	sharedPlaylist = playlist;
    }
    
    public static String getPrefix(){
    	return ACTION_PREFIX;
    }
    
    /**
     * Returns UNKNOWN when the key was never written; because preferences persist, it otherwise
     * reports the last committed status, even one from an earlier process.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null && prefs.contains(STATUS_KEY)){
    		String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusString);    		
    	}
    	return status;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;    	
    }

    static boolean isExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;    	
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus){
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs != null){
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null){
    			editor.putString(STATUS_KEY, status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The status name tells receivers which stage failed; filename and id are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistId){
    	Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null){
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null){
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast call can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish; loads and expansions are
		// cancelled.
		if(status != PlaylistStatus.SAVING){
			if(loader != null){
				if(loader.isPending() || loader.isRunning()){
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null){
			if(expander.isPending() || expander.isRunning()){
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;

		final String action = intent.getAction();
				
		if (ACTION_LOAD_PLAYLIST.equals(action)){
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the 24-hour limit applies, whereas createLoadIntent passes 0
			// explicitly.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// Set before validation, so an empty filename moves the status from LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			if(filename == null || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(
					filename, 
					maxAgeMillisecs);
			// A cancel raised while loadPlaylist ran takes priority over any result it returned.
			if(cancelled 
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())){
		    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}else if(playlist != null){
				if(playlist != null){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before broadcasting, so a receiver calling getCurrentPlaylist sees
					// the new playlist.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}else{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}else if (ACTION_EXPAND_PLAYLIST.equals(action)){
    		setStatus(PlaylistStatus.EXPANDING);
    		Playlist playlist = getCurrentPlaylist();
    		if(playlist == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
    			return;
    		}
	    	String playlistId = playlist.id;
			// A missing id defaults to 0, getStringArray then throws Resources.NotFoundException,
			// and the expand ends as ERROR_EXPANDING.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so with the flag set savePlaylist runs and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    	
			Playlist expanded = null;
	    	// Catches a cancel that arrived before expansion began.
	    	if(cancelled){
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	broadcastError(null, playlist.id);
		    	return;
	    	}else if(playlist != null){
				PlaylistExpander expander = null;
				Resources resources = getResources();
				if(resources != null){
					// Stored in the field so onStartCommand and onDestroy can cancel it
					// mid-expansion.
					this.expander = expander = new PlaylistExpander(playlist.id, playlist.name);
					if(expander != null){
						try{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.creator = playlist.creator;
							expanded = expander.expand(files, titles, descriptions, trackTypes)
								.build();
						}catch (Resources.NotFoundException e){
							// missing track data leaves expanded null, reported as ERROR_EXPANDING
						}
					}
				}
			}
			// Refers to the expander field: the block-local one is out of scope here
			final boolean cancelled = expander != null && expander.isCancelled();
			// A cancel detected after expand returns wins even over a finished result.
			if(cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;				
			}
			if(expanded != null){
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, not the expanded result.
				AudioService.onPlaylistExpanded(playlist);
				if(expanded != null){
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// After this, a later SAVE action writes the expanded playlist.
					sharedPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if(saveAfterExpanding){
					// Runs synchronously on the same thread, so status moves through EXPANDED,
					// SAVING and SAVED or ERROR_SAVING, and two broadcasts go out.
					savePlaylist(expanded, filename);
				}
			}else{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
    	}else if (ACTION_SAVE_PLAYLIST.equals(action)){
    		setStatus(PlaylistStatus.SAVING);
    		// Saves whatever the last load or expand published.
    		Playlist sharedPlaylist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(sharedPlaylist, filename);
    	}else if (ACTION_CANCEL.equals(action)){
    		// Cancellation is handled in onStartCommand
    		
    	}
	}
	
	private void savePlaylist(Playlist playlist, 
								String filename){
		// A missing playlist or filename is reported as ERROR_SAVING before any loader is created.
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the loader while status is SAVING means onDestroy will not cancel it.
		loader = new PlaylistLoader(playlist);
		
		if(loader == null){
			return;
		}
		
		try{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}catch (IOException e){
			e.printStackTrace();
			// Status becomes ERROR_SAVING and the broadcast carries the filename so receivers know
			// which file failed.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)){
				cancelled = true;
				if(loader != null){
					loader.state = LoaderState.CANCELLED;
				}
				if(expander != null){
					expander.cancel();
				}
				// IntentService's onDestroy quits its worker looper, so intents still queued are
				// dropped.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
