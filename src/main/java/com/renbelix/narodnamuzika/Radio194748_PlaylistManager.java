/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each step records a PlaylistStatus
 * both in a volatile field and in a shared-preferences file, so the static helpers can read
 * progress from outside the service. Results go out as local broadcasts carrying a filename,
 * playlist id or status. The playlist itself is held in the static currentPlaylist, which expand
 * and save read. A cancel intent is caught in onStartCommand on the main thread, which flags the
 * loader, the expander and the cancelled field that the worker checks after each step.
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

public class Radio194748_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX;

	static {
		// readStatus and setStatus both use this prefix minus its trailing dot as the preferences
		// file name. Changing it orphans any status already stored.
		ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194748.PlaylistManager.";
	}

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.";

	/**
	 * Intent actions the service accepts; CANCEL is acted on in onStartCommand, the other three in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Outcome broadcasts, each with CATEGORY_DEFAULT; receivers tell requests apart by the
	 * filename or playlist id extras.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX +
			"broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
			"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
			"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
			"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Key under which setStatus stores the enum's name() and from which readStatus parses it back.
	 */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Last status set on this instance; broadcastError and the NOT_LOADED broadcast copy its name,
	 * so setStatus must run before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent and not cleared anywhere in this class, so it applies to every later
	 * LOAD or EXPAND handled by the same instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by all instances and set by setCurrentPlaylist, a successful load or an expand;
	 * EXPAND and SAVE work on whatever it holds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Max age 0 turns off the staleness test in loadPlaylist, so any readable file is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio194748_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Returns the playlist, or null when loading was cancelled or failed, or the file is stale,
	 * missing or unreadable, with the reason left in status. A positive maxAgeMillisecs rejects
	 * timestamps older than that or in the future: with max 86,400,000 and a timestamp 90,000,000
	 * ms before now, the age exceeds the max and the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// These return without touching the status, so it stays LOADING unless the
				// caller's cancel check replaces it.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				long age = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 &&
						(age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Defaults to UNKNOWN when nothing is stored; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.
				getSharedPreferences(ACTION_PREFIX.substring(0,
				ACTION_PREFIX.length() - 1), 0);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio194748_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
	 * Otherwise the playlist is wrapped in a PlaylistLoader and written, sending PLAYLIST_SAVED
	 * with the filename on success or falling through to the same error path on IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null ||
				"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets a cancel or onDestroy see the save's loader.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(ACTION_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastManager.sendBroadcast(savedIntent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit() writes synchronously, so the stored value is current before the next step or
	 * broadcast that readStatus callers react to.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit(); 
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the field's current value; filename and id are added only when non-null.
	 */
	private void broadcastError(String playlistFilename,
			String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onDestroy() {
		// Loader cancellation is skipped while SAVING so a running save is not marked cancelled;
		// the expander is cancelled whenever it is pending or running.
		if (this.status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the max age defaults to 24 * 3600 * 1000 = 86,400,000 ms, one
			// day.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 3600 * 1000);
			if (playlistFilename == null || "".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			Playlist playlist = loadPlaylist(playlistFilename,
					maxAgeMillisecs);
			// Checked after loading so that a cancel arriving during the load reports
			// CANCELLED_LOADING instead of a result.
			if (cancelled || (playlistLoader != null &&
					playlistLoader.isCancelled()) ||
					(playlistExpander != null &&
					playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}
			if (playlist != null) {
				// broadcast success to registered listeners
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so receivers can fetch the playlist through
					// getCurrentPlaylist; the broadcast carries only the filename and id.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else {
				// A null result arrives here with status STALE, NOT_FOUND, ERROR_LOADING or, when
				// the loader failed, still LOADING.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)){
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs an earlier load or setCurrentPlaylist; its result replaces
			// currentPlaylist.
			Playlist skeletalPlaylist = currentPlaylist;
			if (skeletalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String skeletalPlaylistId = skeletalPlaylist.id;
			// Missing id extras default to 0, which getStringArray cannot resolve, so the
			// NotFoundException path ends in ERROR_EXPANDING.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so a save request without one reaches savePlaylist
			// and ends as ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(playlistFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, skeletalPlaylist.id);
				return;
			}
			else if (skeletalPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// recreate the skeletal playlist as an expanded playlist
					playlistExpander = new Playlist.PlaylistExpander(
							skeletalPlaylist.id,
							skeletalPlaylist.name);
					if (playlistExpander != null) {
						try {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(
									descriptionsResId);
							String[] trackTypes = resources.getStringArray(
									trackTypesResId);
							// copy skeletal playlist's fields into the new one
							playlistExpander.description = skeletalPlaylist.description;
							playlistExpander.category = skeletalPlaylist.category;
							playlistExpander.author = skeletalPlaylist.author;
							playlistExpander.creator = skeletalPlaylist.creator;
							expandedPlaylist = playlistExpander.expand(files, titles,
									descriptions, trackTypes).build();
						}
						catch (Resources.NotFoundException e) {
							// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
						}
					}
				}
			}
			// A cancel during expansion wins over an already built playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, skeletalPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(skeletalPlaylist);
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				// Saving runs after the EXPANDED broadcast, so listeners get EXPANDED before SAVED
				// or the error.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, playlistFilename);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, skeletalPlaylistId);
		}
		else if (ACTION_SAVE.equals(action)){
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again and treats a null currentPlaylist or filename as
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Radio194748_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio194748_PlaylistManager.class.getSimpleName());
	}

	/**
	 * These read the stored status, not a live instance, so they reflect the last committed value
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
}
