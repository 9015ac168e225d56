/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through a local broadcast and a status kept in shared preferences. A LOAD
 * intent reads a playlist file through PlaylistLoader. An EXPAND intent builds a full playlist
 * from string-array resources through PlaylistExpander, starting from the static current playlist.
 * A SAVE intent writes that current playlist to a file. CANCEL is handled in onStartCommand on the
 * calling thread: it sets a flag and cancels any live loader or expander, so the work already
 * queued reports a cancelled status.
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
public class Radio195604_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the status persisted by setStatus. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save and kept in a field so that CANCEL and onDestroy can reach the
	 * loader in progress.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so once true it stays true for this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives service instances. LOAD and EXPAND set it, while EXPAND and SAVE read
	 * it, so they need an earlier successful LOAD or a call to setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static private final String preferencesName = "com.renbelix.narodnamuzika.Radio195604.PlaylistManager";
	
	private LocalBroadcastManager broadcastManager;
	
    @Override
    public void onDestroy() {
	    // While a save is in progress the loader is left untouched, so destroying the service does
	    // not mark the save's loader cancelled.
	    if (status != PlaylistStatus.SAVING) {
		    if (loader != null && (loader.isPending() || loader.isRunning())) {
		    	loader.state = PlaylistLoader.LoaderState.CANCELLED;
		    }
	    }
		
	    if (expander != null && (expander.isRunning() || expander.isPending())) {
	    	expander.cancel();
	    }
	    
	    super.onDestroy();
    }
    
	public Radio195604_PlaylistManager() {
		super("Radio195604_PlaylistManager");
	}
	
	/**
	 * Shared root for action and broadcast names, for example getPrefix() + "action.LOAD" or
	 * getPrefix() + "broadcast.ERROR".
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195604.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio195604_PlaylistManager.class);
		
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		// set to unlimited so the playlist is always loaded from a file
		long maxPlaylistAgeMs = 0;
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMs);

		return intent;
	}
	
    /**
     * Loads the playlist.
     * 
     * @param filename the name of the file storing the playlist
     * @param maxAgeInMs the maximum age of the file containing the playlist.  If 0 then unlimited.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMs) {
    	Playlist playlist = null;

		// The loader is stored in the field before load runs, so a CANCEL arriving mid-load can
		// set its state to CANCELLED.
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, and the age is this value minus the file's
				// timestamp. Example: with a maximum of 86400000 and a timestamp two days back,
				// the elapsed time is 172800000, which exceeds the maximum, so the result is STALE
				// and null. A negative elapsed time (a timestamp in the future) also counts as
				// stale.
				long currentTimeInMs = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	
		    	// A cancelled or failed load returns null without touching the status here, so the
		    	// caller decides what to report.
		    	if (loader.isCancelled() || loader.hasFailed()) {
		    		playlist = null;
		    	} else {
			    	long loadedTimeInMs = loader.timestamp;
			    	long elapsedTimeInMs = currentTimeInMs - loadedTimeInMs;
			    	
			    	// if playlist too old and maximum age was set
			    	if (maxAgeInMs > 0 && (elapsedTimeInMs < 0 || elapsedTimeInMs > maxAgeInMs)) {
			    		setStatus(PlaylistStatus.STALE);
			    		playlist = null;
		   	   		} else {
			    		playlist = loader.getPlaylist(this);
			    		
			    		setStatus(PlaylistStatus.FRESH);
			    		
			    		// AudioService is told about the new playlist before onHandleIntent
			    		// publishes it in currentPlaylist and broadcasts it.
			    		AudioService.onPlaylistLoaded(playlist);
		   	   		}
		    	}
			} catch(FileNotFoundException e) {
				// The null return leads onHandleIntent to send PLAYLIST_NOT_LOADED, carrying this
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
    	return playlist;
    }

	/**
	 * Reads the persisted status so callers without a reference to the service can check it. It
	 * gives UNKNOWN when nothing is stored, and valueOf throws if the stored name is not a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS"))
    		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Writes both the field and the preferences. commit is synchronous, so the
     * isLoadingOrExpanding-style checks see the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences settings = getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			// Commit the edits!
    			editor.commit();
    		}
    	}    	
    }

    /**
     * The broadcast carries the status current at the moment of sending. The filename and id
     * extras are added only when they are non-null, so receivers must allow for either being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because onCreate runs before any onHandleIntent call, and every broadcast
		// path depends on this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * A null playlist, a null or empty filename, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast. Only a successful save sends PLAYLIST_SAVED and returns
     * early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader wraps the playlist and replaces the field, so CANCEL can reach it;
			// onDestroy skips it while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
	    	try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
						
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				// LOADING is persisted first, so status checks made elsewhere during the load
				// already see it.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				long maxAgeInMs = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMs);

					// Cancellation outranks a result, so a playlist that did load is neither
					// published nor stored once cancel was requested.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast goes out, so receivers
						// calling getCurrentPlaylist get the newly loaded playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// The static playlist is captured once, so the rest of this expand works on one
				// consistent playlist.
				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					final String playlistId = unexpandedPlaylist.id;
					// A missing resource-id extra gives 0. getStringArray then throws
					// NotFoundException, which leaves the playlist null and ends in
					// ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING to be true and a filename that is not
					// empty. A null filename passes this test, but savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// If the expanding has been cancelled before this point, we need to
					// make sure that the status is set correctly
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
				    		// The expander is stored in the field so that CANCEL can stop it while
				    		// expand is running. Metadata is copied from the unexpanded playlist
				    		// before expanding.
				    		expander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
				    		if (expander != null) {
						    	try {
						    		String filenames[] = resources.getStringArray(filesResId);
						    		String titles[] = resources.getStringArray(titlesResId);
						    		String descriptions[] = resources.getStringArray(descriptionsResId);
						    		String trackTypes[] = resources.getStringArray(trackTypesResId);
						    	
						    		expander.description = unexpandedPlaylist.description;
						    		expander.author = unexpandedPlaylist.author;
						    		expander.category = unexpandedPlaylist.category;
						    		expander.creator = unexpandedPlaylist.creator;
						    	
									playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						    	} catch (Resources.NotFoundException e) {
						    		// missing track data leaves playlist null, reported as ERROR_EXPANDING
						    	}
				    		}
						}
					}
					
					// As with LOAD, a cancelled expander is reported even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the unexpanded playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving happens after the EXPANDED broadcast. It moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when there is no current playlist to expand, so the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect at once instead of waiting behind queued work. The CANCEL intent is still
			// passed to super and later reaches onHandleIntent, where it does nothing.
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				
			    if (loader != null) {
			    	loader.state = PlaylistLoader.LoaderState.CANCELLED;
			    }
			    
			    if (expander != null) {
			    	expander.cancel();
			    }
			    
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}    
}
