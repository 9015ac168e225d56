/*
 * Background IntentService that loads a playlist file, expands the currently held playlist from
 * string-array resources, and saves a playlist, handling queued requests one by one on its worker
 * thread. Each step records a PlaylistStatus in a volatile field and under the key STATUS in
 * private shared preferences, so other components can poll it through readStatus and its helpers.
 * Results go out as local broadcasts whose actions start with the shared prefix and carry file
 * name, playlist id or status extras. A static field holds the last loaded or expanded playlist,
 * and cancel requests are intercepted in onStartCommand on the main thread while work runs.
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

public class Radio194863_PlaylistManager extends IntentService {

	/**
	 * This prefix names the actions and broadcasts and also the shared-preferences file where the
	 * status is stored.
	 */
	private static final String PACKAGE_PLAYLISTER = "com.renbelix.narodnamuzika.Radio194863.PlaylistManager.";

	// Actions handled by this service
	private static final String ACTION_LOAD = PACKAGE_PLAYLISTER
			+ "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PLAYLISTER
			+ "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PLAYLISTER
			+ "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PLAYLISTER
			+ "action.CANCEL";

	// Extras used in intents and broadcasts
	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	/**
	 * Staleness limit for LOAD in milliseconds; zero or less skips the timestamp check, and a
	 * missing extra defaults to 24 hours (86,400,000 ms) in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives one service instance; it is read and written by clients through
	 * getCurrentPlaylist and setCurrentPlaylist as well as by onHandleIntent.
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * The loader, expander, cancelled and status fields are volatile because onStartCommand and
	 * onDestroy touch them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and never cleared here, so later LOAD or EXPAND requests handled by
	 * this same instance that reach the cancellation check also report cancellation.
	 */
	private volatile boolean cancelled;

	public Radio194863_PlaylistManager() {
		super("Radio194863_PlaylistManager");
	}

	/**
	 * A max age of 0 means loads started through this intent accept the file however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(Radio194863_PlaylistManager.ACTION_LOAD, null,
				context, Radio194863_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, fileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return i;
	}

	/**
	 * Returns the parsed playlist, or null when the loader was cancelled or failed or the file was
	 * stale, missing or unreadable; only the last three set a status here, so a cancelled or
	 * failed loader leaves the status the caller set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		// Stored in the field before loading so onStartCommand and onDestroy can mark it cancelled
		// mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try {
			// Taken before the load, so time spent reading the file does not count toward its age.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			// Check playlist timestamp if necessary
			//
			if (maxAge > 0) {

				// Example: maxAge 86,400,000 and a file stamped 25 hours before now gives diff
				// 90,000,000, which exceeds maxAge and makes it STALE; a timestamp later than now
				// gives a negative diff and is stale too.
				long diff = now - loader.timestamp;
				if (diff < 0 || diff > maxAge) {
					// File is expired
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it is caught first to report
			// NOT_FOUND separately from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// Clients can use this to check the status of the last
	// requested operation
	static PlaylistStatus readStatus(
		ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_PLAYLISTER,
				Context.MODE_PRIVATE);
		// With no stored status the result is UNKNOWN; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) { //$NON-NLS-1$
			String stat = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()); //$NON-NLS-1$
			status = PlaylistStatus.valueOf(stat);
		}
		return status;
	}

	public static String getPrefix() {
		return PACKAGE_PLAYLISTER;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	// Save the playlist to fileName and broadcast the result.
	private void savePlaylist(Playlist src, String fileName) {
		// Null or empty input is reported as ERROR_SAVING through the error broadcast before any
		// loader is created.
		if (src == null || fileName == null || "".equals(fileName)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;  // messed up parameters
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Replaces the loader field with one wrapping src; onDestroy skips cancelling the loader
		// while status is SAVING, so a save in progress can finish.
		loader = new Playlist.PlaylistLoader(src);
		if (loader == null)
			return;
			
    	try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction(PACKAGE_PLAYLISTER + "broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
		
			i.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(i);
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}			

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE_PLAYLISTER,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()); //$NON-NLS-1$
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}

	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(PACKAGE_PLAYLISTER + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which kind of failure occurred; file name and
		// playlist id are added only when known.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper)
				== PlaylistStatus.EXPANDING;
	}
	

	// Clients can use this to check if loading or expanding a playlist
	// is currently in progress
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
		return (stat == PlaylistStatus.LOADING
					|| stat == PlaylistStatus.EXPANDING);
	}

	// Clients can use this to check if saving or expanding a playlist
	// is currently in progress
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus stat = readStatus(contextWrapper);
		return (stat == PlaylistStatus.SAVING
					|| stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, before any intent reaches onHandleIntent, where every broadcast
		// depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is cancelled by setting the loader's state directly, but not during a save; the
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) 
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// don't cancel saving
			}
		}
		if (expander != null 
				&& (expander.isRunning() || expander.isPending())) 
		{
			expander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Written before validation so pollers see LOADING at once; each branch below replaces
			// it, except a loader that fails without an exception, which leaves LOADING.
			setStatus(PlaylistStatus.LOADING); // response to caller of this fun
			final String fileName = intent
					.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra
					(EXTRA_MAX_AGE_MILLISECS, 
								24 * 60 * 60 * 1000); // 24 hours		

			Playlist playlist = null;

			if (fileName == null || "".equals(fileName)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.ERROR_LOADING); 
				broadcastError(fileName, null);
				return; // messed up parameters
			}

			// Load playlist file
			playlist = loadPlaylist(fileName, maxAge);

			// Checked after loading, so a playlist that finished loading is still dropped and not
			// published if a cancel arrived meanwhile.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(PACKAGE_PLAYLISTER + "broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);

					// Updated before the broadcast so receivers calling getCurrentPlaylist get the
					// new playlist.
					loadedPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, fileName);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
				}
				return;
			} else {

				// There is an old playlist or some error has occurred
				//
				Intent i = new Intent();
				i.setAction(PACKAGE_PLAYLISTER + "broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				// when the loader reported failure without throwing.
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(i);
				return;
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING); // response to caller of this fun
			// Expansion works on the static loadedPlaylist, so a successful LOAD or a
			// setCurrentPlaylist call must come first.
			Playlist playlist = loadedPlaylist;
			Playlist expandedPlaylist = null;

			if (playlist == null) {
				// Nothing has been loaded to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String srcId = playlist.id;
			// These extras are string-array resource ids; a missing one gives 0, for which
			// getStringArray throws Resources.NotFoundException and the request ends as
			// ERROR_EXPANDING.
			int filesId = intent.getIntExtra
					(EXTRA_FILES_RES_ID, 0);

			int titlesId = intent.getIntExtra
					(EXTRA_TITLES_RES_ID, 0);

			int descriptionsId = intent.getIntExtra
					(EXTRA_DESCRIPTIONS_RES_ID, 0);

			int trackTypesId = intent.getIntExtra
					(EXTRA_TRACK_TYPES_RES_ID, 0);


			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			// Only an empty file name turns saving off; a null name with the flag set still
			// reaches savePlaylist, which reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(fileName) == false //$NON-NLS-1$
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {	

				//	Expansion has been cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;

			} else {
				Resources res = getResources();

				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, 
														playlist.name);
					if (expander != null) {

						try {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);

							// Metadata not passed to the PlaylistExpander constructor is copied
							// over so the expanded playlist keeps it.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.creator = playlist.creator;

							expandedPlaylist = expander.expand(files, titles, 
															descriptions, trackTypes).build();
						} catch (Resources.NotFoundException e) {
							// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
						}
					}
				}
			}
    		
    		// A cancel during expansion wins over any result the expander produced.
    		if (expander != null && expander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, srcId);
    			return;
    		}
    			
    		if (expandedPlaylist != null) {
    			
    			// EXPANDED is set first; if saving follows, savePlaylist replaces it with SAVING
    			// and then SAVED or ERROR_SAVING.
    			setStatus(PlaylistStatus.EXPANDED);
    			
    			// AudioService receives the playlist as it was before expansion; the static field
    			// switches to the expanded one just below.
    			AudioService.onPlaylistExpanded(playlist);
    			
    			if (expandedPlaylist != null) {
    				
    				Intent i = new Intent();
    				i.setAction(PACKAGE_PLAYLISTER + "broadcast.PLAYLIST_EXPANDED");
    				i.addCategory(Intent.CATEGORY_DEFAULT);
    			
    				loadedPlaylist = expandedPlaylist;
    				i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    				broadcaster.sendBroadcast(i);
    				
    			}
    			if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
    			}
    			return;
    		}
    		
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, srcId);
			return;
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; with no held playlist or no file name the request
			// ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING); // response to caller of this fun
			savePlaylist(loadedPlaylist, 
	    		intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
