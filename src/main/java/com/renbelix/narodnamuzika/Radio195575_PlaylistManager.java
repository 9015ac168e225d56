/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. The current playlist is kept in a static field, so it outlives each service instance and
 * is shared with every caller. Each step records a PlaylistStatus twice: in a volatile field, and
 * under "STATUS" in private shared preferences, which other components poll through readStatus and
 * the is... helpers. Outcomes go out as LocalBroadcastManager broadcasts carrying the file name,
 * the playlist id or the status name. A cancel intent is acted on in onStartCommand, on the main
 * thread, and marks the loader and expander in use by the worker.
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

public class Radio195575_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.";
	private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.action.CANCEL";
	
	public static final String PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ERROR = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 milliseconds.
	 */
	private static final long MILLISECS_IN_DAY = 86400000;
	/**
	 * Used only when a load intent lacks EXTRA_MAX_AGE_MILLISECS; createLoadIntent always sets 0,
	 * so it applies only to load intents built elsewhere.
	 */
	private static final long DEFAULT_MAX_AGE = MILLISECS_IN_DAY;// 1 day
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError also copies its name into error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile so onStartCommand and onDestroy on the main thread can mark the loader or expander
	 * that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class clears it once set, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by a successful load, by a successful expansion and by setCurrentPlaylist; the expand
	 * and save actions read it.
	 */
	private static Playlist loadedPlaylist = null;
	
	public Radio195575_PlaylistManager() {
		super("Radio195575_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195575_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		// 0 means no max file age is set
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, missing or
	 * unreadable. A cancel or failure leaves the status at LOADING; only a success sets FRESH and
	 * tells AudioService.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
		Playlist resultPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load runs, so the age is measured from the start of loading.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, playlistName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return resultPlaylist;
				}

				// With maxAgeMillis 86400000 and a timestamp 90000000 ms before the start, age is
				// 90000000, so the file is STALE; a timestamp in the future gives a negative age
				// and is STALE too.
				long age = currentTimeMillis - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				resultPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(resultPlaylist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return resultPlaylist;
	}
	
	/**
	 * Reads the status that any instance last committed, so it answers even after the service has
	 * stopped; UNKNOWN if none was ever written. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast. The loader field is replaced with one wrapping this playlist; while the
	 * status is SAVING, onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
				// Broadcast intent to inform that the playlist has been saved
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
				return; // success
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes the preferences synchronously, so readStatus from another thread sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String playlistName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null) intent.putExtra(EXTRA_FILENAME, playlistName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running a save is not cancelled here; a loader that is still pending or running
		// a load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistName = intent.getStringExtra(EXTRA_FILENAME);
			// Missing extra falls back to one day; an explicit 0 disables the age check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			
			if (playlistName == null || "".equals(playlistName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistName, null);
				return;
			}
			
			// This local shadows the static field, which is updated only when the success
			// broadcast is built below.
			Playlist loadedPlaylist = loadPlaylist(playlistName, maxAgeMillis);
			// if this operation has been cancelled, neither the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast is sent
			if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistName, null);
				return;
			}
			
			Intent broadcastIntent;
			if (loadedPlaylist != null) {
				// Broadcast intent to inform that the playlist has been loaded
				if (loadedPlaylist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// register the just loaded playlist in this service
					Radio195575_PlaylistManager.loadedPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			
			// Missing resource ids default to 0; getStringArray then throws
			// Resources.NotFoundException, which is caught and ends in ERROR_EXPANDING.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String saveDestinationFile = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name disables saving; a null name passes this test, and savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(saveDestinationFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored in the field before expand runs, so a cancel
						// arriving meanwhile reaches it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							try {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
							
								// fill in the non-track-specific info
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								// the creator of the loaded playlist is carried over to the expanded playlist
								expander.creator = playlist.creator;
							
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								// missing track data ends as ERROR_EXPANDING
								expandedPlaylist = null;
							}
						}
					}
				}
			}
			
			// Checked before the result, so a cancelled expansion never reports EXPANDED, even if
			// a playlist was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the playlist as it was before expansion; the static field
				// is replaced just below.
				AudioService.onPlaylistExpanded(playlist);
				
				// Broadcast intent to inform that the playlist has been expanded
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// commit the expanded playlist in this service
					loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving follows the EXPANDED broadcast and moves the status on to SAVING, then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, saveDestinationFile);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or a missing file name ends in ERROR_SAVING and an error
			// broadcast.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while the worker may be inside a load or expand, so
				// the flags take effect at once. stopSelf ends the service, and onDestroy then
				// cancels any loader or expander still pending or running.
				cancelRequested = true;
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
