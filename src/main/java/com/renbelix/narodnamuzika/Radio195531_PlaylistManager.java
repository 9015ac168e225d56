/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the status
 * field and in shared preferences. That lets the static helpers such as readStatus and
 * isLoadingOrExpanding answer from any context without a service instance. A successful load or
 * expand stores its playlist in the static currentPlaylist, which later expand and save requests
 * read, so one of those needs a playlist loaded or set first. Cancel intents are caught in
 * onStartCommand, which sets flags and loader or expander states that the worker checks after each
 * step.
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

public class Radio195531_PlaylistManager extends IntentService {

	/**
	 * Private, so code outside this class gets a load intent from createLoadIntent rather than
	 * building one itself.
	 */
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195531.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195531.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195531.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195531.PlaylistManager.action.SAVE";
	
    static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.ERROR"; 
	
    static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195531.PlaylistManager";
    static final String ACTION_PREFIX = PREFS_NAME + ".";
    static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 turns off the staleness check in load; the one-day default in onHandleIntent
     * applies only when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PREFS_STATUS_KEY = "STATUS";
	
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy write these fields on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written, sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio195531_PlaylistManager() {
		super("Radio195531_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes load accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Radio195531_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist or null; on null the status tells why: STALE, NOT_FOUND or
	 * ERROR_LOADING, or it is left at the caller's LOADING when the loader was cancelled or failed
	 * without throwing.
	 */
	private Playlist load(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		PlaylistStatus newStatus;
		
		// Kept in a field so a cancel request or onDestroy can stop this load midway.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before reading, so age is measured from when the load began; e.g. with
				// the one-day limit of 86,400,000 ms, a playlist stamped 90,000,000 ms earlier is
				// reported STALE.
				long currentTimestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return result;
				}
				// A positive maximum age rejects saved playlists older than that (or dated in the future)
				long age = currentTimestamp - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name must match a
	 * PlaylistStatus constant, as valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_STATUS_KEY)) {
			String status = preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		
		return result;
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist value) {
	    currentPlaylist = value;
	}

	/**
	 * Null or empty input gives ERROR_SAVING plus an error broadcast; otherwise status goes
	 * SAVING, then SAVED with a saved broadcast, or ERROR_SAVING on an IOException.
	 */
	private void save(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field while status is SAVING, which onDestroy checks so that it does not
		// cancel a save in progress.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        
		try {
		    playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
		    
            Intent saveIntent = new Intent();
            saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
            saveIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(saveIntent);
		} catch (IOException e) {
		    e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers must call setStatus before this to report the right
	 * failure.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last value written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        
        return result;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set here because every broadcast in onHandleIntent depends on it, and onCreate runs
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
	    // Pending or running loads and expansions are cancelled on destroy, but a loader is left
	    // alone while a save is under way.
	    if (status != PlaylistStatus.SAVING) {
	        if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
	            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	    }
	    
	    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
	        playlistExpander.cancel();
	    }
	    
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the intent lacks the
			// extra.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			
			Playlist playlist = load(fileName, maxAgeMillisecs);
			// Checked after load returns, whether or not it produced a playlist, so any cancel
			// seen here is reported as CANCELLED_LOADING instead of a result.
			if (cancelled || 
			        (playlistLoader != null && playlistLoader.isCancelled()) || 
			        (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			} 
			
			if (playlist != null) {
				if (playlist != null) {
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // Replaced before sending so receivers that call getCurrentPlaylist get the
				    // new playlist.
				    currentPlaylist = playlist;
				    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// EXTRA_STATUS tells receivers why nothing was loaded, using the status load left
				// behind.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
		    // Expansion works on currentPlaylist, so a load or setCurrentPlaylist must have
		    // supplied one first.
		    setStatus(PlaylistStatus.EXPANDING);
	        
	        boolean saveAfterExpanding = false;
		    Playlist originalPlaylist = currentPlaylist;
		    Playlist playlist = null;
		    String playlistId = null;
		    
		    if (originalPlaylist != null) {
		        playlistId = originalPlaylist.id;
		    } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
		    }
		    
            // Each id defaults to 0 when missing; getStringArray then throws
            // Resources.NotFoundException, which is caught below and reported as ERROR_EXPANDING.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0); 
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here; a null one passes, and save then
            // reports ERROR_SAVING.
            saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                playlist = null;
                return;
            } else if (originalPlaylist != null) {
		        Resources resources = getResources();
		        if (resources != null) {
		            // Kept in a field so onStartCommand can cancel it; the original playlist's
		            // metadata is copied onto it before expanding.
		            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
		            if (playlistExpander != null) {     
		                try {
		                    String[] files = resources.getStringArray(filesResId);
		                    String[] titles = resources.getStringArray(titlesResId);
		                    String[] descriptions = resources.getStringArray(descriptionsResId);
		                    String[] trackTypes = resources.getStringArray(trackTypesResId);
		                        
		                    playlistExpander.author = originalPlaylist.author;
		                    playlistExpander.creator = originalPlaylist.creator;
		                    playlistExpander.description = originalPlaylist.description;
		                    playlistExpander.category = originalPlaylist.category;

		                    playlist = playlistExpander.
		                            expand(files, titles, descriptions, trackTypes).
		                            build();
		                } catch (Resources.NotFoundException e) {
		                    // missing track data leaves playlist null, reported as ERROR_EXPANDING
		                }
		            } else {
		                playlist = null;
		            }
		        } else {
		            playlist = null;
		        }
            }
		    
	        // Checked after expansion so a cancel that arrived while it ran overrides any result.
	        if (playlistExpander != null && playlistExpander.isCancelled()) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistId);
	            return;
	        }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist as it was before expansion, while currentPlaylist
                // is replaced below.
                AudioService.onPlaylistExpanded(originalPlaylist);
                
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Saving runs after the expanded broadcast, moving status from EXPANDED to SAVING,
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    save(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
		    
		} else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            
            save(playlist, fileName);
		}
	}
	
    // Cancel requests are handled here because onHandleIntent runs queued intents one at a time
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. The cancel intent is still
        // passed to super and queued, but onHandleIntent matches none of its branches.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
