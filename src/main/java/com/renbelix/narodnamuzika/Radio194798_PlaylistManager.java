/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Progress is kept as a PlaylistStatus in a volatile field
 * and is also written to private SharedPreferences, so readStatus and the is* helpers can check it
 * from elsewhere. A load puts the playlist it reads into the static loadedPlaylist. An expand
 * builds a fuller playlist from four string-array resources, replaces loadedPlaylist with it, and
 * can then save it. ACTION_CANCEL is handled in onStartCommand, which sets flags that the worker
 * checks after each long step.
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

/**
 * An IntentService for loading, expanding and saving playlists in the background.
 * It processes Intents one at a time, in the order in which they are received.
 */
public class Radio194798_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate. Every broadcast goes through it, so no intent can be handled before
	 * onCreate runs.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * setStatus mirrors this field to preferences. The ERROR and PLAYLIST_NOT_LOADED broadcasts
	 * put its current value in their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives the service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist. Expand and save both take it as their input.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set only by onStartCommand and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * the worker replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String ACTION_PREFIX =
			"com.renbelix.narodnamuzika.Radio194798.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String PREF_PLAYLIST_MANAGER =
			"com.renbelix.narodnamuzika.Radio194798.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String STATUS = EXTRA_PREFIX + "STATUS";
	
	public Radio194798_PlaylistManager() {
		super("Radio194798_PlaylistManager");
	}
	
	/**
	 * A max age of 0 switches off the staleness check in load. An intent without this extra gets
	 * the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194798_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled or fails, when the file is stale or missing, or on
	 * an I/O error. Cancel and fail leave the status unchanged; the caller decides what to report.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(loader != null) {
			try {
				// The time is taken before loading, so the time spent reading is not counted in
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed())
					return playlist;
				long age = now - loader.timestamp;

				// Worked example: with maxAge 86,400,000 and a timestamp two days before now, age
				// is 172,800,000, so the result is STALE. A timestamp after now gives a negative
				// age, which is also STALE.
				if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before loadedPlaylist is set and the
				// broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(prefs == null)
			return status;
		if(prefs.contains(PREF_STATUS)) {
			String text = prefs.getString(PREF_STATUS, status.name());
			status = PlaylistStatus.valueOf(text);
		}
		return status;
	}
	
	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException all end as ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if(playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		if(error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	/**
	 * commit writes at once, so readStatus in other components sees the new state before the
	 * worker moves on.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra reads the field, so callers set the failing status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if(filename != null)
			intent.putExtra(FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	

	/**
	 * These helpers read the stored status, not the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if(readStatus(context) == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if(status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING)
			return true;
		return false;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while the status is SAVING, so a running save is not cut short.
	 * Loads and expands still in progress are cancelled.
	 */
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * This method will be invoked in a background thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
	      	setStatus(PlaylistStatus.LOADING);
	       	String filename = intent.getStringExtra(FILENAME);
	       	// When the extra is missing, the default max age is one day: 24 × 60 × 60 × 1000 =
	       	// 86,400,000 ms.
	       	long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
	       	if(filename == null || "".equals(filename)) {
	       		setStatus(PlaylistStatus.ERROR_LOADING);
	       		broadcastError(filename, null);
	       		return;
	       	}
	       	Playlist playlist = load(filename, maxAgeMillis);
	       	// Cancellation wins over any result. The expander is checked as well, because an
	       	// earlier cancelled expand leaves it marked as cancelled.
	       	if(cancelled || loader != null && loader.isCancelled()
	       			|| expander != null && expander.isCancelled()) {
	       		setStatus(PlaylistStatus.CANCELLED_LOADING);
	       		broadcastError(filename, null);
	       	} else {
	       		// A null result that was not cancelled covers stale, not found and I/O error.
	       		// After a silent loader failure the status is still LOADING.
	       		if(playlist == null) {
	       			Intent notLoadedIntent = new Intent();
	       			notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
	       			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       			notLoadedIntent.putExtra(STATUS, status.name());
	       			notLoadedIntent.putExtra(FILENAME, filename);
	       			broadcastManager.sendBroadcast(notLoadedIntent);
	       		} else {
	       			if(playlist != null) {
	       				Intent loadIntent = new Intent();
	       				loadIntent.setAction(PLAYLIST_LOADED);
	       				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       				// Stored before the broadcast, so receivers that call getCurrentPlaylist
	       				// get the new playlist.
	       				loadedPlaylist = playlist;
	       				loadIntent.putExtra(FILENAME, filename);
	       				loadIntent.putExtra(PLAYLIST_ID, playlist.id);
	       				broadcastManager.sendBroadcast(loadIntent);
	       			}
	       		}
	       	}	
	    } else if(ACTION_EXPAND.equals(action)) {
       		setStatus(PlaylistStatus.EXPANDING);
	       	Playlist unexpanded = loadedPlaylist;
	       	if(unexpanded == null) {
	       		setStatus(PlaylistStatus.ERROR_EXPANDING);
	       		broadcastError(null, null);
	       		return;
	       	}
	       	Playlist playlist = null;
	       	String id = unexpanded.id;
	       	// A missing extra gives 0, which is not a valid resource id. getStringArray then
	       	// throws NotFoundException, and the request ends as ERROR_EXPANDING.
	       	int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
	       	int titlesResId =
	               	intent.getIntExtra(TITLES_RES_ID, 0);
	       	int descriptionsResId =
	               	intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
	       	int trackTypesResId =
					intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
	       	String filename = intent.getStringExtra(FILENAME);
	       	// A null filename passes this test when the flag is set. savePlaylist then rejects it
	       	// with ERROR_SAVING.
	       	boolean saveAfterExpanding =
	               	! "".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	       	if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpanded.id);
				return;
	       	} else {
	        	Resources resources = getResources();
	        	if(resources != null) {
					expander =
							new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
					if(expander != null) {
						try {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The id and name go to the constructor; the other metadata is copied
							// across so the expanded playlist keeps it.
							expander.description = unexpanded.description;
							expander.creator = unexpanded.creator;
							expander.author = unexpanded.author;
							expander.category = unexpanded.category;
							playlist =
									expander.expand(files, titles, descriptions, trackTypes).build();
						}
						catch(Resources.NotFoundException e) {
							// missing track data leaves playlist null: ERROR_EXPANDING
						}
					}
				}
	       	}
			// A cancel is checked before the result, so a playlist built while cancelling is
			// thrown away.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if(playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the unexpanded playlist, before loadedPlaylist is replaced.
				AudioService.onPlaylistExpanded(unexpanded);
				if(playlist != null) {
					Intent expandIntent = new Intent();
					expandIntent.setAction(PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					expandIntent.putExtra(PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expandIntent);
				}
				// The save runs after the PLAYLIST_EXPANDED broadcast, so the status goes on from
				// EXPANDED to SAVING, then SAVED or ERROR_SAVING.
				if(saveAfterExpanding)
					savePlaylist(playlist, filename);
	       	} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
	     } else if(ACTION_SAVE.equals(action)) {
       		setStatus(PlaylistStatus.SAVING);
	       	Playlist playlist = loadedPlaylist;
	       	String filename = intent.getStringExtra(FILENAME);
	       	savePlaylist(playlist, filename);
	    } 
	}
	
	/**
	 * This runs on the main thread, so a cancel can reach a loader or expander that is busy on the
	 * worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			// stopSelf ends the service, and onDestroy then cancels any loader or expander that is
			// still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
