/*
 * Runs playlist work one queued intent at a time on the service's worker thread: load a playlist
 * file, expand the current playlist with track data from string-array resources, or save it. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers. Outcomes go out as local
 * broadcasts carrying the filename, the playlist id or the status name. The loaded or expanded
 * playlist lives in a static field read through getCurrentPlaylist, and cancel requests are
 * handled in onStartCommand by setting flags that the worker checks after loading or expanding.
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

public class Radio195538_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195538.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195538.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195538.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195538.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195538.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195538.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * 86400000 ms is 24 hours; it applies only when a load intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static so the playlist outlives each short-lived service instance and can be read by other
	 * components through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Nothing in this class sets it back to false, so after a cancel, any later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Radio195538_PlaylistManager() {
		super("Radio195538_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio195538_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Max age 0 makes loadPlaylist skip the staleness check, so the file is accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195538_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any context even when no
	 * service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return(s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return(s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return(readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195538.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREF_STATUS)) {
				String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
    	// A save in progress is left to finish writing its file; only a loader that is running or
    	// pending during load work is marked cancelled.
    	if(status != PlaylistStatus.SAVING) {
    		if(loader != null && (loader.isRunning() || loader.isPending())) {
    			loader.state = LoaderState.CANCELLED;
    		}
    	}
    	// The expander is cancelled whatever the current status.
    	if(expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
	}
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		if(ACTION_LOAD.equals(action)) {
    			this.setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
    					DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
    			Playlist playlist = null;
   				// A null or empty filename is rejected before any loader is created, giving
   				// ERROR_LOADING and an error broadcast with no playlist id.
   				if(filename == null || "".equals(filename)) {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
   				else {
    				playlist = loadPlaylist(filename, maxAge);
	   				// Checked after loadPlaylist returns: the service-wide flag, a cancelled
	   				// loader, or a cancelled expander left from an earlier EXPAND in this instance
	   				// all turn the result into CANCELLED_LOADING, overwriting any status
	   				// loadPlaylist set.
	   				if(this.cancelled || (this.loader != null && this.loader.isCancelled()) 
							|| (this.expander != null && this.expander.isCancelled())) {
	   					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	   					broadcastError(filename, null);
	   				}
	    			else if(playlist != null) {
	    				if(playlist != null) {
	    					// On success the status stays FRESH as set by loadPlaylist; no
	    					// separate loaded status is stored.
	    					final Intent bcastIntent = new Intent();
	    					bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					this.currentPlaylist = playlist;
	    					bcastIntent.putExtra(EXTRA_FILENAME, filename);
	    					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					this.broadcaster.sendBroadcast(bcastIntent);
	     				}
	    			}
	    			else { // playlist is null
	    				// The status name tells receivers why loading gave nothing: STALE,
	    				// NOT_FOUND, ERROR_LOADING, or still LOADING when loader.hasFailed()
	    				// returned true without an exception.
	    				final Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
	     				this.broadcaster.sendBroadcast(bcastIntent);
	    			}
   				}
    		}
    		else if(ACTION_EXPAND.equals(action)) {
    			this.setStatus(PlaylistStatus.EXPANDING);
    			Playlist expanded = null;
    			// Expansion works on whatever currentPlaylist holds; with none, it ends in
    			// ERROR_EXPANDING with neither filename nor id in the broadcast.
    			final Playlist playlist = currentPlaylist;
    			if(playlist != null) {
    				final String playlistId = playlist.id;
	    			// Missing resource ids default to 0, and getStringArray(0) throws
	    			// Resources.NotFoundException, which the catch below turns into a null result.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    			boolean saveAfterExpanding = false;
	    			// A null filename passes this test and can enable saving, but savePlaylist
	    			// then rejects it with ERROR_SAVING.
	    			if(!"".equals(filename)) {
	    				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			}
	    			if(this.cancelled) {
	    				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
	    			}
	    			else {
	    				final Resources resources = getResources();
	    				if(resources != null) {
	    					// Kept in the field so onStartCommand and onDestroy can cancel it
	    					// while expand runs.
	    					this.expander = new PlaylistExpander(playlist.id, playlist.name);
	   						if(expander != null) {
	    						try {
	    							final String[] allFiles = resources.getStringArray(filesResId);
	    							final String[] allTitles = resources.getStringArray(titlesResId);
	    							final String[] allDescriptions = resources.getStringArray(descriptionsResId);
	    							final String[] allTypes = resources.getStringArray(trackTypesResId);
	    							// Metadata is copied from the source playlist before building,
	    							// so the expanded playlist keeps description, author, folder
	    							// and category.
	    							expander.description = playlist.description;
	    							expander.author = playlist.author;
	    							expander.folder = playlist.folder;
	    							expander.category = playlist.category;
	    	    					expanded = expander.expand(allFiles, allTitles,	allDescriptions,
	    	    							allTypes).build();
	    						} catch (Resources.NotFoundException e) {
	    							// missing track data leaves expanded null, reported as ERROR_EXPANDING
	    						}
	    					}
	    				}
	    			}
					// Cancellation is checked first, so a result built by an expander that was
					// cancelled meanwhile is discarded.
					if(this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
	    			else if(expanded != null) {
	    				this.setStatus(PlaylistStatus.EXPANDED);
	    				// AudioService is told about the original playlist object, before
	    				// currentPlaylist is replaced by the expanded one below.
	    				AudioService.onPlaylistExpanded(playlist);
	       				if(expanded != null) {
	       					final Intent bcastIntent = new Intent();
	       					bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	       					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       					this.currentPlaylist = expanded;
	       					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	       					this.broadcaster.sendBroadcast(bcastIntent);
	       					// Saving here moves the status on to SAVING and then SAVED or
	       					// ERROR_SAVING after the EXPANDED broadcast has already gone out.
	       					if(saveAfterExpanding) {
	       						savePlaylist(expanded, filename);
	       					}
	       				}
	    			}
	    			else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
    			}
    			else {
    				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		}
    		else if(ACTION_SAVE.equals(action)) {
    			this.setStatus(PlaylistStatus.SAVING);
    			// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
    			// reports ERROR_SAVING.
    			Playlist playlist = currentPlaylist;
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(playlist, filename);
    		}
    		else if(ACTION_CANCEL.equals(action)) {
    			// cancellation is handled in onStartCommand
    		}
    	}
    }
    
    private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Stored in the field so a cancel request or onDestroy can mark it CANCELLED during the
		// load.
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null and leaves the status at LOADING; the caller separates cancellation
				// from failure itself.
				if(loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Example: with maxAge 86400000 and timestamp 25 hours ago, age is 90000000, which
				// exceeds maxAge, so the result is STALE. A negative age, where timestamp lies
				// after now, also counts as stale.
				final long age = now - loader.timestamp;
				// A maxAge of 0 or less turns the age check off entirely.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				// FRESH is stored before AudioService is notified, so anything polling the status
				// during that call already sees it.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader; onDestroy leaves this one alone while the status is
			// SAVING.
			loader = new PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast, and the broadcast carries only the
					// filename.
					this.setStatus(PlaylistStatus.SAVED);
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(bcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns.
	 * Callers set status before broadcasting because the broadcasts read it.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field copy feeds broadcasts and onDestroy in this instance; the preferences copy
		// feeds the static readers.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included; filename and playlist id are added only when
		// non-null, so receivers must allow for them being absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// Stopping the service also leads to onDestroy, which cancels whatever is still
				// running or pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
