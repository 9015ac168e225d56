package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlist files on a
 * background thread.
 */
public class Radio194797_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the status. setStatus also writes it to shared preferences so the static
	 * getters can read it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives each service instance. Load and expand replace it; expand and save
	 * read it.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander expander;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    
	private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio194797.PlaylistManager";

	/**
	 * IntentService action for creating intent to load and prepare the playlist. 
	 */
	private static final String ACTION_LOAD =
			getPrefix() + "action.LOAD";
	/**
	 * IntentService action for expanding the loaded playlist with tracks taken from string
	 * array resources of the application package.
	 */
	private static final String ACTION_EXPAND =
			getPrefix() + "action.EXPAND";
	/**
	 * IntentService action for creating intent to save the playlist.
	 */
	private static final String ACTION_SAVE =
			getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
			getPrefix() + "action.CANCEL";

	/**
	 * IntentService broadcast action for playlist loaded OK.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			getPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * IntentService broadcast action for playlist expanded OK.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED =
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * IntentService broadcast action for playlist not loaded for some reason.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * IntentService broadcast action for playlist saved OK.
	 */
	private static final String ACTION_PLAYLIST_SAVED =
			getPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * IntentService broadcast action for an operation that failed or was cancelled.
	 */
	private static final String ACTION_PLAYLIST_ERROR =
			getPrefix() + "broadcast.ERROR";

	/**
	 * File name for playlist.
	 */
	private static final String EXTRA_FILENAME =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum age of the playlist file in milliseconds; 0 disables the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Extra key for the id of the playlist in broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Pass this extra when expanding as the resource id of the string array of track files.
	 */
	private static final String EXTRA_FILES_RES_ID =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Pass this extra when expanding as the resource id of the string array of track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Pass this extra when expanding as the resource id of the string array of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Pass this extra when expanding as the resource id of the string array of track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * IntentService extra key for the name of the current status.
	 */
	private static final String EXTRA_STATUS =
			"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

	public Radio194797_PlaylistManager() {
		super("Radio194797_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component means only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194797_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an I/O error.
	 * On cancel or failure it returns early without setting a status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before the load, so the time spent reading the file does not count
			// toward its age.
			long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
            	return playlist;
            }
			// Example: now = 10000 and timestamp = 4000 give an age of 6000, which is stale when
			// maxAgeMillis = 5000. A negative age, meaning a file dated in the future, is also
			// stale.
			long fileTimestamp = (now - playlistLoader.timestamp);
			if ( maxAgeMillis > 0 && (fileTimestamp < 0 || fileTimestamp > maxAgeMillis) ) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the caller broadcasts the result.
            AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the last stored status from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// If the stored name is not a PlaylistStatus constant, valueOf throws
		// IllegalArgumentException.
		return settings != null && settings.contains("STATUS")
				? PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
	}

	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194797.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio194797_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		// EXPANDING also counts as loading.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = readStatus(wrapper);
		// EXPANDING also counts as saving.
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A running load is cancelled, and the expander is
		// always cancelled.
		if (status != PlaylistStatus.SAVING) {
			// If we're saving we want this save to complete.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent. createLoadIntent always
			// passes 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		        // Cancellation is checked before the result, so a cancelled load broadcasts an
		        // error even if a playlist was returned.
		        if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
		        		expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null /* playlistId */);
		        } else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers get the status loadPlaylist left behind, e.g. STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast so receivers can fetch it
						// with getCurrentPlaylist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null /* playlistId */);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist collapsedPlaylist = Radio194797_PlaylistManager.loadedPlaylist;
			// Expanding needs a playlist already loaded in this process.
			if (collapsedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = collapsedPlaylist.id;
			// A missing id extra defaults to 0, and getStringArray then throws
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving. A null filename passes this check, but
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, collapsedPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
                    this.expander = new PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
                    if (expander != null) {
                        try {
                            String[] fileArray = resources.getStringArray(filesResId);
                            String[] titleArray = resources.getStringArray(titlesResId);
                            String[] descriptionArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypeArray = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the collapsed playlist's metadata.
                            expander.description = collapsedPlaylist.description;
                            expander.author = collapsedPlaylist.author;
                            expander.category = collapsedPlaylist.category;
                            expander.creator = collapsedPlaylist.creator;
                            playlist = expander.expand(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                        } catch (Resources.NotFoundException e) {
                            // missing track data leaves playlist null: ERROR_EXPANDING
                        }
                    }
				}
            }
            // A cancel takes precedence over a successfully built playlist.
            if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the collapsed playlist, while loadedPlaylist becomes the
				// expanded one.
				AudioService.onPlaylistExpanded(collapsedPlaylist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// Saving runs after the expanded broadcast on the same worker thread. The
					// status moves on to SAVING and then SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is currently loaded. If nothing is loaded, the result is
			// ERROR_SAVING.
			Playlist playlist = Radio194797_PlaylistManager.loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		// Check this first, before super.onStartCommand which will queue the intent.
		final String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			// onHandleIntent runs queued intents one at a time, so the flags are set here to reach
			// the job that is already running. The CANCEL intent is still queued and does nothing
			// there.
			cancelled = true;
			if (playlistLoader  != null) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
			    expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Requires a playlist and a non-empty filename. Otherwise it reports ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
        	return;
        }
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		 // We must have a storage for the state
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		 // Persist the status so it can be read back with readStatus
		SharedPreferences.Editor ed = settings.edit();
		if (ed == null) {
			return;
		}
		ed.putString("STATUS", status.name());
		 // Commit the edits!
		ed.commit();
	}

	/**
	 * The broadcast carries the current status. Filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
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

}
