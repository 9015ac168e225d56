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
 * An {@link IntentService} subclass for loading, expanding and saving Playlists in the background.
 */
public class Radio194740_PlaylistManager extends IntentService {

	// The action indicating that the Radio194740_PlaylistManager service should load
	// a Playlist from a file.
	private static final String ACTION_LOAD = 
			"com.renbelix.narodnamuzika.Radio194740.PlaylistManager.action.LOAD";
	
	// The action indicating that the Radio194740_PlaylistManager service should expand
	// a Playlist that is currently stored in the static field.
	private static final String ACTION_EXPAND = 
			"com.renbelix.narodnamuzika.Radio194740.PlaylistManager.action.EXPAND";

	// The action indicating that the Radio194740_PlaylistManager service should save
	// a Playlist that is currently stored in the static field.
	private static final String ACTION_SAVE = 
			"com.renbelix.narodnamuzika.Radio194740.PlaylistManager.action.SAVE";
	
	// The action indicating that the Radio194740_PlaylistManager service should 
	// cancel loading or expanding the Playlist.
	private static final String ACTION_CANCEL = 
			"com.renbelix.narodnamuzika.Radio194740.PlaylistManager.action.CANCEL";

	// The broadcasts indicating that the Radio194740_PlaylistManager service has finished
	// loading, expanding or saving a playlist.
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.renbelix.narodnamuzika.Radio194740.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.renbelix.narodnamuzika.Radio194740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.renbelix.narodnamuzika.Radio194740.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.renbelix.narodnamuzika.Radio194740.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = 
			"com.renbelix.narodnamuzika.Radio194740.PlaylistManager.broadcast.ERROR";

	// The extra indicating which file the playlist is loaded from or saved to.
	public static final String EXTRA_FILENAME = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";

	// The extra indicating whether the playlist should be saved after it has been expanded.
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The extra giving the maximum accepted age of a loaded playlist in milliseconds.
	// A value of 0 or less accepts any age.
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// The extra of broadcasts that provide a Playlist identifier.
	private static final String EXTRA_PLAYLIST_ID = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	
	// The extras providing IDs of resources needed for playlist expansion.
	private static final String EXTRA_FILES_RES_ID = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// An extra specifying the status (loading, expanding, etc.) of the Radio194740_PlaylistManager.
	private static final String EXTRA_STATUS =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	
	// The default maximum age of a loaded playlist.
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000; // 24 h: 24 * 60 * 60 * 1000

	// The status of the Radio194740_PlaylistManager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change this
	 * loader's state while onHandleIntent may be using it on the worker thread. The field also
	 * holds the loader used for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Volatile for the same reason as playlistLoader: onStartCommand and onDestroy call cancel()
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// The playlist that has been loaded/expanded most recently.
	private static Playlist currentPlaylist = null;
	
	/** Whether the loading/expanding task has been cancelled. */
	private volatile boolean cancelled;
	
	/** The local broadcast manager used within the application to send broadcasts. */
	private LocalBroadcastManager broadcastManager;
	
	public Radio194740_PlaylistManager() {
		super("Radio194740_PlaylistManager");
	}

	/** 
	 * Creates an intent that can be sent to this service to load a Playlist.
	 * @param context used to instantiate the intent.
	 * @param filename the file the Playlist is loaded from.
	 * @return the intent to be sent to the service.
	 * @see Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194740_PlaylistManager.class);
		intent.putExtra(Radio194740_PlaylistManager.
				EXTRA_FILENAME, filename);
		// A max age of 0 accepts a playlist of any age. Without this extra, onHandleIntent falls
		// back to the 24 h default.
		intent.putExtra(Radio194740_PlaylistManager.
				EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads and returns the playlist specified by the filename.
	 * @param filename the filename of the Playlist to be loaded.
	 * @param maxAgeMillis the maximum accepted age of the loaded playlist in milliseconds. 
	 * @return a Playlist read from the file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null on cancellation, loader failure, staleness, a missing file or an I/O error.
		// A cancelled or failed loader returns null without changing the status.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null) return playlist;
		try
		{
			// The time is taken before loading, so age is measured from the start of the request.
			// A timestamp later than that (negative age) also counts as STALE. Example: max
			// 86400000 and a file 25 h old gives 90000000, which is over the limit.
			long systemTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return playlist;
			
			if(maxAgeMillis > 0)
			{
				long ageMillis = systemTime - playlistLoader.timestamp;
				if(ageMillis < 0 || ageMillis > maxAgeMillis)
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			playlist = playlistLoader.getPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);

			// AudioService is told before the LOADED broadcast goes out and before currentPlaylist
			// is replaced.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gets the current status of the PlaylistManager.
	 * @return the status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is named by the prefix without its trailing dot. Mode 0 is
		// MODE_PRIVATE. This lets static callers read the status without a service instance.
		SharedPreferences p = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), 
				0);
		// A stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if(p != null && p.contains("STATUS"))
				status = PlaylistStatus.valueOf(p.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Gets the prefix for all preference keys used by objects of this class.
	 * @return the prefix, ending with a dot.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194740.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	/**
	 * Null or empty arguments give ERROR_SAVING and an error broadcast before any loader is
	 * created.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename))
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return; // cannot save at all - no playlist or filename
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The save reuses the playlistLoader field. onDestroy relies on the SAVING status to leave
		// this loader running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null) return;
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}

	/**
	 * The status is kept both in the field and in preferences. commit() writes synchronously, so
	 * the static getters see the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences p = getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), 
				0);
		if(p == null) return;
		SharedPreferences.Editor e = p.edit();
		if(e == null) return;
		e.putString("STATUS", status.name());
		e.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell which step failed or was cancelled.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus newStatus = readStatus(context);
		return newStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it works whether or not the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus newStatus = readStatus(context);
		return newStatus == PlaylistStatus.LOADING ||
			newStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus newStatus = readStatus(context);
		return newStatus == PlaylistStatus.SAVING ||
				newStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is not cancelled; only loads and expansions are stopped on destroy.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isPending() ||
						playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander != null && 
				(playlistExpander.isPending() ||
						playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before validation, so every exit below overwrites it or reports it.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(Radio194740_PlaylistManager.EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(
					Radio194740_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

			if(filename == null || "".equals(filename))
			{
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
				return; // cannot load at all - no filename
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING through BROADCAST_ERROR, not NOT_LOADED. && binds tighter than ||.
			if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || 
					playlistExpander != null && playlistExpander.isCancelled())
			{
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		broadcastError(filename, null);
				return;
			}
			else if(playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			else if(playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only on success; a failed load keeps the previous
				// playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		} 
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Works on a snapshot, so a concurrent setCurrentPlaylist does not affect this
			// expansion.
			Playlist basePlaylist = currentPlaylist;
			if(basePlaylist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
				return; // nothing to expand
			}
			String basePlaylistID = basePlaylist.id;
			Playlist expandedPlaylist = null;

			// Missing extras read as 0. All four IDs must name string-array resources, or
			// getStringArray throws.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename passes here, but savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if(cancelled) {
				// Cancelled before calling PlaylistExpander
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, basePlaylist.id);
	    		return;
			}
			else if(basePlaylist != null) {
				Resources res = getResources();
				if(res != null) {
					playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
					if(playlistExpander != null) {
						try {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
			
							// Copy properties of the base playlist into the expander.
							playlistExpander.author = basePlaylist.author;
							playlistExpander.description = basePlaylist.description;
							playlistExpander.category = basePlaylist.category;
							playlistExpander.creator = basePlaylist.creator;

							expandedPlaylist = playlistExpander.expand(
									files, titles, descriptions, trackTypes).build();
						}
						catch (Resources.NotFoundException e) {
							// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
						}
					}
				}
			}

			// Checked before the result, so a cancelled expansion is discarded even if it produced
			// a playlist.
			if(playlistExpander != null && playlistExpander.isCancelled()) {
				// Cancelled by PlaylistExpander
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, basePlaylistID);
			}
			else if(expandedPlaylist != null) {
	    		setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the base playlist, before currentPlaylist is replaced by
				// the expanded one.
				AudioService.onPlaylistExpanded(basePlaylist);

				if(expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Later SAVE requests write the expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}

				// The status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				if(saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
			}
			else { // expandedPlaylist == null
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, basePlaylistID);
			}
		} 
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} 
		else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag the loader and expander while the worker thread
		// is busy.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The superclass still queues this intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
