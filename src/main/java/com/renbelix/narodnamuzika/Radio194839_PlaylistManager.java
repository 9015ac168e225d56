/*
 * Runs playlist work in a background service. Load, expand and save requests arrive as intents and
 * are handled one at a time on a worker thread in onHandleIntent, while a cancel request is caught
 * earlier in onStartCommand on the main thread so that it can flag the running job. Each step
 * records a PlaylistStatus in the status field and in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later expand and save requests read.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists. IntentService handles the
// incoming requests on a worker thread.
public class Radio194839_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix; getPrefix exposes it so callers can match
	 * every action without listing each one.
	 */
	private static final String HGY_ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194839.PlaylistManager.";
	private static final String HGY_ACTION_LOAD = HGY_ACTION_PREFIX + "action.LOAD";
	private static final String HGY_ACTION_SAVE = HGY_ACTION_PREFIX + "action.SAVE";
	private static final String HGY_ACTION_EXPAND = HGY_ACTION_PREFIX + "action.EXPAND";
	private static final String HGY_ACTION_CANCEL = HGY_ACTION_PREFIX + "action.CANCEL";
	/**
	 * The broadcast names also start with the action prefix text, so a prefix match on getPrefix
	 * covers broadcasts as well.
	 */
	private static final String HGY_BROADCAST_PREFIX = "com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.";
	private static final String HGY_BROADCAST_PLAYLIST_LOADED = HGY_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String HGY_BROADCAST_PLAYLIST_NOT_LOADED = HGY_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String HGY_BROADCAST_PLAYLIST_EXPANDED = HGY_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String HGY_BROADCAST_PLAYLIST_SAVED = HGY_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String HGY_BROADCAST_ERROR = HGY_BROADCAST_PREFIX + "ERROR";
	/**
	 * Extras use a namespace without Radio194839, so they do not start with getPrefix.
	 */
	static final String HGY_EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String HGY_EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String HGY_EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String HGY_EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String HGY_EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String HGY_EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String HGY_EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String HGY_EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String HGY_EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static String getPrefix() { return HGY_ACTION_PREFIX; }
	/**
	 * Equals 86,400,000 ms and is used by LOAD when the intent has no max-age extra;
	 * createLoadIntent always sends 0, which turns the age check off.
	 */
	public static final long HGY_MAX_PLAYLIST_AGE_MILLISECS = 24L * 60 * 60 * 1000;	// 24 hours
	public static final String HGY_PLAYLISTS_PREFS_NAME = "com.renbelix.narodnamuzika.Radio194839.PlaylistManager";
	private static final String HGY_PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and can be read and replaced through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; nothing shown sets it back to false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields instead of locals so that cancel requests and onDestroy can reach the job
	 * that is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Radio194839_PlaylistManager() {
		super("Radio194839_PlaylistManager");
	}

	// This will run on worker thread
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and changes no status.
		if (intent != null) {
			final String action = intent.getAction();
			if (HGY_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(HGY_EXTRA_FILENAME);
				long maxAgeInMillisecs =
					intent.getLongExtra(HGY_EXTRA_MAX_AGE_MILLISECS, HGY_MAX_PLAYLIST_AGE_MILLISECS);
				Playlist newPlaylist = null;
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
					// A cancel from any of the three flags wins over a result, so even a loaded
					// playlist then ends as CANCELLED_LOADING and currentPlaylist is left
					// unchanged.
					if (!cancelled
						&& (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent extraIntent = new Intent();
								extraIntent.setAction(HGY_BROADCAST_PLAYLIST_LOADED);
								extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful, uncancelled
								// load.
								currentPlaylist = newPlaylist;
								extraIntent.putExtra(HGY_EXTRA_FILENAME, filename);
								extraIntent.putExtra(HGY_EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(extraIntent);
							}
						}
						else {
							// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
							// or ERROR_LOADING, or still LOADING when the loader reported failure.
							Intent extraIntent = new Intent();
							extraIntent.setAction(HGY_BROADCAST_PLAYLIST_NOT_LOADED);
							extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
							extraIntent.putExtra(HGY_EXTRA_STATUS, status.name());
							extraIntent.putExtra(HGY_EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(extraIntent);
						}
					}
					else { // Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if (HGY_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Reads the static field once, so the whole job works on the same playlist even if
				// another component replaces it.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistToExpand_id = playlistToExpand.id;
				// A missing extra gives id 0, and getStringArray then throws
				// Resources.NotFoundException, which ends in ERROR_EXPANDING.
				int filesResourceId =
					intent.getIntExtra(HGY_EXTRA_FILES_RES_ID, 0);
				int titlesResourceId =
					intent.getIntExtra(HGY_EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId =
					intent.getIntExtra(HGY_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResourceId =
					intent.getIntExtra(HGY_EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFileName = intent.getStringExtra(HGY_EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(saveFileName)) {
					saveAfterExpanding = 
						intent.getBooleanExtra(HGY_EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) { // Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else
				if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expanding so that a cancel arriving meanwhile
						// can call cancel on it.
						playlistExpander = new Playlist.PlaylistExpander(
							playlistToExpand.id, playlistToExpand.name);
						if (playlistExpander != null) {
							try {
								String[] files =
									resources.getStringArray(filesResourceId);
								String[] titles =
									resources.getStringArray(titlesResourceId);
								String[] descriptions =
									resources.getStringArray(descriptionsResourceId);
								String[] types =
									resources.getStringArray(typesResourceId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description =
									playlistToExpand.description;
								expander.author =
									playlistToExpand.author;
								expander.creator =
									playlistToExpand.creator;
								expander.category =
									playlistToExpand.category;
								// The four arrays come from separate resources and go to expand
								// together, followed by build.
								newPlaylist = expander.expand(
									files,
									titles,
									descriptions,
									types).build();
							}
							catch (Resources.NotFoundException e) {
								// missing track data leaves newPlaylist null: ERROR_EXPANDING
							}
						}
					}
				}
				// A cancelled expander takes precedence even when expand returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand_id);
				}
				else
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Let AudioService know that the playlist was expanded
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (newPlaylist != null) {
						Intent extraIntent = new Intent();
						extraIntent.setAction(HGY_BROADCAST_PLAYLIST_EXPANDED);
						extraIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so that receivers calling
						// getCurrentPlaylist see the expanded playlist.
						currentPlaylist = newPlaylist;
						extraIntent.putExtra(HGY_EXTRA_PLAYLIST_ID, 
							newPlaylist.id);
						broadcastManager.sendBroadcast(extraIntent);
					}
					// Saving runs after the EXPANDED broadcast, so status moves on from EXPANDED
					// to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, saveFileName);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistToExpand_id);
				}
			}
		
			else if (HGY_ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(HGY_EXTRA_FILENAME));
			}
		}
	}
		
    // This method runs on the main thread
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent runs jobs one after another, so a cancel queued
			// there would run only after the job it should stop.
			if (HGY_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Terminate service
				stopSelf();
			}
		}
		// The cancel intent is still queued as well; onHandleIntent matches no branch for it and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough; every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				// Taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// The cancelled and failed branches leave status at LOADING; the caller detects
				// the cancel case itself.
				if (playlistLoader.isCancelled()) { // Cancelled by user
				}
				else if (playlistLoader.hasFailed()) { // Terminated by system
				}
				else {
					// With a max age of 86,400,000 and a timestamp 25 hours old, age is
					// 90,000,000, which gives STALE; a timestamp in the future gives a negative
					// age and is stale too; a max age of 0 or less skips the check.
					long age = now - playlistLoader.timestamp;
					if (maxAgeInMillisecs > 0
						&& (age < 0 || age > maxAgeInMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// UNKNOWN marks that no exception occurred, so the FRESH or STALE status set above is
			// not overwritten.
			if (errorStatus != PlaylistStatus.UNKNOWN) {
				setStatus(errorStatus);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Every path that does not reach the early return, including a null playlist or an empty or
	 * null filename, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this save job; it leaves the loader
			// alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Notify listeners that PlaylistManager is done
					Intent intent = new Intent();
					intent.setAction(HGY_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(HGY_EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If we get here then there was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then the preferences; commit writes synchronously, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences playlistManagerPrefs = 
			getSharedPreferences(
				Radio194839_PlaylistManager.HGY_PLAYLISTS_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor playlistManagerPrefs_editor = playlistManagerPrefs.edit();
			if (playlistManagerPrefs_editor != null) {
				playlistManagerPrefs_editor.putString(
					Radio194839_PlaylistManager.HGY_PREFS_KEY_STATUS,
					newStatus.name());
				playlistManagerPrefs_editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so callers set status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio194839_PlaylistManager.HGY_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			Radio194839_PlaylistManager.HGY_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio194839_PlaylistManager.HGY_EXTRA_FILENAME,
				filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio194839_PlaylistManager.HGY_EXTRA_PLAYLIST_ID,
				playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			Radio194839_PlaylistManager.HGY_ACTION_LOAD,
			null,
			context,
			Radio194839_PlaylistManager.class);
		intent.putExtra(Radio194839_PlaylistManager.HGY_EXTRA_FILENAME,
			filename);
		intent.putExtra(Radio194839_PlaylistManager.HGY_EXTRA_MAX_AGE_MILLISECS,
			0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf relies on the stored string being an
	 * enum name, which setStatus always writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs =
			context.getSharedPreferences(
				Radio194839_PlaylistManager.HGY_PLAYLISTS_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			if (playlistManagerPrefs.contains(
				Radio194839_PlaylistManager.HGY_PREFS_KEY_STATUS))
			{
				status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(
					Radio194839_PlaylistManager.HGY_PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()
					));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = 
			Radio194839_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = 
			Radio194839_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = 
			Radio194839_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, and onCreate runs before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is allowed to finish; otherwise a pending or running loader is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null
			&& (playlistExpander.isRunning() || playlistExpander.isPending())
			)
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
