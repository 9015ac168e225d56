/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so static helpers such as isLoadingOrExpanding() can
 * read it from other components. The playlist that is loaded or expanded is kept in a static
 * field, which later expand and save requests read and replace. Cancel requests are handled in
 * onStartCommand() on the main thread: it sets a flag and marks the active loader or expander
 * cancelled, and onHandleIntent() checks these after each long step.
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

public class Radio194875_PlaylistManager extends IntentService {
	// Internal-use parameters.
    private LocalBroadcastManager broadcastManager;
    // Internal-use parameters that need to be volatile because they are
    // also read and changed from onStartCommand() and onDestroy()
    // while onHandleIntent() runs on the worker thread.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save. Each loadPlaylist() and savePlaylist() call replaces
     * it, and onDestroy() and onStartCommand() read it so they can cancel it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Only an expand request creates this. It stays set afterwards, so a later load request on the
     * same instance also checks its cancelled flag.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel intent sets this, and this class never clears it, so every later load or
     * expand request on the same service instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    // Playlist that is currently in memory.
    private static Playlist currentPlaylist;

    // Name of the preferences that hold the status.
    private static final String PREFERENCES = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager";
    /**
     * This differs from PREFERENCES by a trailing dot, so getPrefix() does not name the
     * file that setStatus() writes to.
     */
    private static final String PREFIX = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager.";
    /**
     * The stored value is the enum's name(). readStatus() turns it back into the enum with
     * valueOf().
     */
    private static final String STATUS = "STATUS";
    // Actions reqested via the Intents.
    private static final String ACTION_LOAD = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager.action.CANCEL";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist(). When the extra is absent,
     * onHandleIntent() uses 86400000 ms, which is one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    	"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = 
    	"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = 
    	"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
    	"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    	"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    	"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This is ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    	"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = 
    	"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = 
    	"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    // Outbound broadcasts.
    private static final String BROADCAST_PLAYLIST_LOADED = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = 
    	"com.renbelix.narodnamuzika.Radio194875.PlaylistManager.broadcast.ERROR";
    
	public Radio194875_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio194875_PlaylistManager");
	}

	/**
	 * Builds an explicit load request for this service. Max age 0 turns off the age check, so a
	 * stored file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent request = new Intent(ACTION_LOAD, null, context, 
				Radio194875_PlaylistManager.class);
		request.putExtra(EXTRA_FILENAME, filename);
		request.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return request;
	}

	/**
	 * Returns the playlist only when the file opened, was not cancelled and is fresh enough.
	 * Otherwise it returns null, and the status records the reason.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
        	long now;
        	long fileAge;
        	try {
				// The time is taken before load(), so the time spent reading the file does not
				// count toward its age.
				now = System.currentTimeMillis();
		    	store.load(this, filename);
		    	// Nothing to read if opening was cancelled or failed.
		    	if (store.isCancelled() || store.hasFailed()) return playlist;
				// Check how old the stored playlist is.
				fileAge = now - store.timestamp;
				// Example: maxAge 86400000 and a file stored 90000000 ms earlier gives fileAge
				// 90000000 > maxAge, so the result is STALE and null. A timestamp in the future
				// gives a negative age, which is also STALE.
				if ((maxAge > 0L) && 
					((fileAge < 0L) || (fileAge > maxAge))) {
					// The age is invalid or the playlist is too old.
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
        	    // Notify AudioService.
        	    AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// Don't care if the file is missing or it never existed.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Report all corrupted file exceptions to LogCat.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// A null result can mean cancelled, failed, stale, missing or unreadable. The cancelled
		// and failed cases set no status, so the LOADING set by the caller stays in place.
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Only setStatus() writes this key, and it
	 * always writes a valid enum name for valueOf().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(PREFERENCES, 
		    MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS))) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * The field is static, so every service instance shares it, and later expand and save requests
	 * read it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio194875_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast before any store is created. A successful save sends PLAYLIST_SAVED with the
	 * filename. An IOException ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || 
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The status is already SAVING at this point, so onDestroy() leaves this loader running
		// instead of cancelling it.
		store = new Playlist.PlaylistLoader(playlist);
		if (store == null) {
			return;
		}
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the new value is visible to readStatus() from other
	 * components as soon as this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		// The field is set before the preferences are written, so broadcastError(), which reads
		// the field, sees the new value even when the preferences are unavailable.
		this.status = stat;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, 
				MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor edit = prefs.edit();
	    	if (edit != null) {
	    		edit.putString(STATUS, stat.name());
	    		edit.commit();
	    	}
		}
    }

	/**
	 * The extra carries the status field's current name, so each caller calls setStatus() first to
	 * give the error its reason.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Provide a quick static check for whether a playlist
	// is being expanded.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status instead of the field, so any component can call it without a
		// service instance.
		boolean playlistExpanding = false;
		PlaylistStatus status = 
			Radio194875_PlaylistManager.readStatus(contextWrapper);
		if (status != null) {
			switch (status) {
			case EXPANDING:
				playlistExpanding = true;
				break;
			default:
				break;
			}
		}
		return playlistExpanding;
	}

	// Provide a quick static check for whether we are loading or
	// expanding a playlist.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Like isExpanding(), but it also counts LOADING.
		boolean playlistLoading = false;
		PlaylistStatus status = 
			Radio194875_PlaylistManager.readStatus(contextWrapper);
		if (status != null) {
			switch (status) {
			case LOADING:
			case EXPANDING:
				playlistLoading = true;
				break;
			default:
				break;
			}
		}
		return playlistLoading;
	}

	// Provide a quick static check for whether we are saving or
	// expanding a playlist.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// Like isExpanding(), but it also counts SAVING.
		boolean playlistSavingOrExpanding = false;
		PlaylistStatus status = 
			Radio194875_PlaylistManager.readStatus(contextWrapper);
		if (status != null) {
			switch (status) {
			case SAVING:
			case EXPANDING:
				playlistSavingOrExpanding = true;
				break;
			default:
				break;
			}
		}
		return playlistSavingOrExpanding;
	}

    @Override
    public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (store != null) && 
			(store.isPending() || store.isRunning())) {
            // Stop a loader that is still at work, unless it is saving.
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Work is marked cancelled before super.onDestroy() shuts down the worker, so a long
		// expand or load can see the flag and stop.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
	    	// Stop an expansion that is still at work.
			expander.cancel();
		}
		super.onDestroy();
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // onCreate() runs before any intent is delivered, so the broadcasts sent from the worker
        // thread always find this set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent == null) return;
        final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
	    	// LOADING is stored before the filename check, so isLoadingOrExpanding() reports true
	    	// for the whole request.
	    	setStatus(PlaylistStatus.LOADING);
		    final String filename = 
		    	intent.getStringExtra(EXTRA_FILENAME);
		    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
		    	86400000L);
		    if ((filename == null) || "".equals(filename)) {
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    	broadcastError(filename, null);
		    	return;
		    }
		    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
		    Intent broadcastIntent;
			// The cancel check comes after the load, so even a playlist that was read successfully
			// is discarded with CANCELLED_LOADING. It also honours an expander left cancelled by
			// an earlier expand request.
			if (this.cancelRequested || 
				((store != null) && (store.isCancelled())) || 
				((expander != null) && (expander.isCancelled()))) {
		    	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
	        	    broadcastIntent = new Intent();
	        	    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The shared playlist is replaced only when a load succeeds and was not
				    // cancelled.
				    Radio194875_PlaylistManager.currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
	    					loadedPlaylist.id);
	        	    broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// The status sent here is the one loadPlaylist() left behind: NOT_FOUND, STALE or
			// ERROR_LOADING, or LOADING when the loader failed or was cancelled without a status
			// change.
			broadcastIntent = new Intent();
   	        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
   	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	broadcastManager.sendBroadcast(broadcastIntent);
			return;
	    } else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
		    // A local copy is taken, so a concurrent setCurrentPlaylist() cannot change which
		    // playlist is expanded partway through.
		    final Playlist currentPlaylist = 
		    	Radio194875_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
		    	final String currentPlaylistId = 
		    		currentPlaylist.id;
	    	    // Senders must supply all four ids. 0 is not a valid resource id, and
	    	    // getStringArray() throws Resources.NotFoundException for it, which ends in
	    	    // ERROR_EXPANDING.
	    	    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	    final int descriptionsResId = 
	    	    	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	    final int trackTypesResId = 
	    	    	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	    final String filename =
			    	intent.getStringExtra(EXTRA_FILENAME);
	    	    // A null filename still takes the flag. For example, filename null with the flag
	    	    // true makes savePlaylist() run, and it then ends in ERROR_SAVING.
	    	    final boolean savePlaylist = 
	    	    	("".equals(filename)) ? false : 
	    	    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
							false);
	    	    Playlist expandedPlaylist;
	    	    // Cancellation is checked before any resources are read, so a pending cancel skips
	    	    // the expansion entirely.
	    	    if (cancelRequested) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, currentPlaylist.id);
					expandedPlaylist = null;
					return;
	    	    } else if (currentPlaylist == null) {
	   				expandedPlaylist = null;
				} else {
	        		Resources res = getResources();
	        		if (res != null) {
	    		    	// A fresh expander replaces any earlier one, so onDestroy() and a cancel
	    		    	// intent act on this expansion.
	    		    	expander = new Playlist.PlaylistExpander(
	    		    		currentPlaylist.id, currentPlaylist.name);
		        		if (expander != null) {
		        			try {
		        				final String[] files = 
	    	    		    		res.getStringArray(filesResId);
		        				final String[] titles = 
	    	    		    		res.getStringArray(titlesResId);
		        				final String[] descriptions = 
	    	    		    		res.getStringArray(descriptionsResId);
		        				final String[] trackTypes = 
	    	    		    		res.getStringArray(trackTypesResId);
		        				// Copies the metadata so the expanded playlist keeps the current
		        				// playlist's description, author, category and creator.
		        				expander.description = currentPlaylist.description;
		        				expander.author = currentPlaylist.author;
		        				expander.category = currentPlaylist.category;
		        				expander.creator = currentPlaylist.creator;
		        		    	// The four resource arrays go straight to the expander. Any
		        		    	// missing array throws before expand() runs, and the result is
		        		    	// then ERROR_EXPANDING.
		        		    	expandedPlaylist = 
		        		    		expander.expand(files, 
		            					titles, 
		            					descriptions, 
		            					trackTypes).build();
		        			} catch (Resources.NotFoundException e) {
		        				// missing track data ends as ERROR_EXPANDING
		        				expandedPlaylist = null;
		        			}
		        		} else {
		        			expandedPlaylist = null;
		        		}
	          	    } else {
	   	    			expandedPlaylist = null;
	        		}
				}

				// Checked after build(), so a cancel during expand() discards the result and
				// leaves currentPlaylist unchanged.
				if ((expander != null) && (expander.isCancelled())) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, currentPlaylistId);
					return;
				}
		    	if (expandedPlaylist != null) {
		    		// AudioService receives the playlist as it was before expansion, because the
		    		// static field is replaced only afterwards.
		    		setStatus(PlaylistStatus.EXPANDED);
		    		// Notify AudioService.
		    		AudioService.onPlaylistExpanded(currentPlaylist);
		    		if (expandedPlaylist != null) {
	        	    	Intent broadcastIntent = new Intent();
	        	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	    	Radio194875_PlaylistManager.currentPlaylist = 
	        	    		expandedPlaylist;
	        	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
	        	    			expandedPlaylist.id);
			        	broadcastManager.sendBroadcast(broadcastIntent);
		    		}
		    		// The save runs after the EXPANDED broadcast, so the status then moves on to
		    		// SAVING and then to SAVED or ERROR_SAVING.
		    		if (savePlaylist) {
			    		// Save expanded playlist to a file.
		    			savePlaylist(expandedPlaylist, filename);
			    	}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, currentPlaylistId);
		    	}
			} else {
	    		// There was no current playlist, so there is no id to report.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		// Pass null as playlist id.
	    		broadcastError(null, null);
	    	}
	    } else if (ACTION_SAVE.equals(action)) {
	    	// This reads the shared static playlist. If nothing has been loaded or expanded yet,
	    	// savePlaylist() gets null and reports ERROR_SAVING.
	    	setStatus(PlaylistStatus.SAVING);
	        final String filename = 
			    	intent.getStringExtra(EXTRA_FILENAME);
	    	savePlaylist(currentPlaylist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
	    	// Handle action in onStartCommand() for fast response
	    	// in case the Service is in the works on the worker thread.
	    }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread before the intent is queued, so a cancel takes effect while
	    // the worker is still busy with an earlier request.
	    if (intent != null) {
	        final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	// Cancel right away instead of waiting for the worker thread.
		    	cancelRequested = true;
				if (store != null) {
					// The state is set directly. The loader and onHandleIntent() see it through
					// isCancelled().
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
			    // stopSelf() asks the system to stop the service, which leads to onDestroy()
			    // cancelling any remaining work.
			    stopSelf();
		    }
	    }
        // The superclass queues every intent, including the cancel, which onHandleIntent() later
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
