/*
 * Runs playlist jobs (load, expand, save) one at a time on an IntentService worker thread. Each
 * outcome is announced as a local broadcast, and the current status is written to private shared
 * preferences so other components can query it through the static read helpers. The most recently
 * loaded or expanded playlist is kept in a static field, and EXPAND and SAVE work on that field,
 * so they depend on an earlier successful load or on setCurrentPlaylist. ACTION_CANCEL is acted on
 * in onStartCommand on the main thread, so it can flag cancellation and stop the running loader or
 * expander while a queued job is still in progress.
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

public class Radio195555_PlaylistManager extends IntentService {
	/**
	 * Common prefix of every action and broadcast name below; getPrefix exposes it to callers that
	 * build matching filters.
	 */
	private static final String ACTION_PREFIX =
		"com.renbelix.narodnamuzika.Radio195555.PlaylistManager.";
		
	/**
	 * Preferences file that holds only the persisted status under PREF_STATUS.
	 */
	private static final String RADIO_PM_PREFS_FILE =
		"com.renbelix.narodnamuzika.Radio195555.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static String getPrefix() {
		return ACTION_PREFIX;
	}
	
	static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras use a prefix without the "Radio195555." part
	private static final String EXTRA_PREFIX =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A load intent falls back to this only when it
	 * has no EXPAND_MAX_AGE extra; createLoadIntent always supplies 0 instead.
	 */
	private static final long STALE_PLAYLIST_AGE_MILLISECONDS = 24 * 60 * 60 * 1000; //ms
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so it outlives a single service instance. broadcastPlaylist and setCurrentPlaylist
	 * write it, and EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * In-memory mirror of the persisted status. It is volatile because onHandleIntent writes it on
	 * the worker thread while onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Once a cancel intent sets this, nothing in this class clears it. Later jobs handled by the
	 * same instance also end as cancelled: LOAD checks it after loading, and EXPAND checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;

	public Radio195555_PlaylistManager() {
		super("Radio195555_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that is not an enum constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(RADIO_PM_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * These helpers read the persisted status, not the live field, so any component can call them
	 * without a service instance; they reflect the last setStatus commit.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	static void setCurrentPlaylist(final Playlist pl) {
		lastPlaylist = pl;
	}
	
	/**
	 * A max age of 0 switches off the staleness test in loadPlaylist, which requires
	 * maxAgeMilliseconds > 0, so a load started here accepts a playlist of any age.
	 */
	static Intent createLoadIntent(final Context appContext,
			final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				appContext, Radio195555_PlaylistManager.class);
		loadIntent.putExtra(Radio195555_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Radio195555_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);	
		return loadIntent;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While a save is in progress its loader is left running. The expander is cancelled whatever
	 * the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent processes intents in queue order, and
			// a queued cancel would only be seen after the current job ends. The intent still goes
			// to super below, so it also reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			
			//.......................................................................
			
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work so that isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, STALE_PLAYLIST_AGE_MILLISECONDS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation takes priority over any result, even a non-null playlist. The
					// expander field can still hold a cancelled expander from an earlier EXPAND
					// job, and that also counts here.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, loadedPlaylist, filename);
					}
					else {
						// Reached with no cancellation and no playlist. The status sent is
						// whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING; still
						// LOADING if the loader reported failure; or FRESH if getPlaylist returned
						// null.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			//.......................................................................
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot swap the
				// playlist mid-expansion.
				final Playlist shallowPlaylist = lastPlaylist;
				
				String firstPlaylistId = null;
				Playlist expandedPlaylist = null;
				
				if (shallowPlaylist != null) {
					firstPlaylistId = shallowPlaylist.id;
					
					// A missing id defaults to 0. getStringArray then throws
					// Resources.NotFoundException, which is caught below and reported as
					// ERROR_EXPANDING.
					final int res_files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int res_titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int res_desc_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int res_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// Only an empty string blocks saving. A null filename still reads the flag,
					// and savePlaylist then rejects that null name and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// Checked before any resource work, so a cancel that arrived earlier skips the
					// expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shallowPlaylist.id);
						return;
					}
					else if (shallowPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(shallowPlaylist.id, shallowPlaylist.name);
							if (expander != null) {
								try {
									String[] files = resources.getStringArray(res_files_id);
									String[] titles = resources.getStringArray(res_titles_id);
									String[] descriptions = resources.getStringArray(res_desc_id);
									String[] trackTypes = resources.getStringArray(res_types_id);
									expander.description = shallowPlaylist.description;
									expander.author = shallowPlaylist.author;
									expander.category = shallowPlaylist.category;
									expander.creator = shallowPlaylist.creator;
									expandedPlaylist = expander.expand(
											files,
											titles,
											descriptions,
											trackTypes
											).build();
								}
								catch (Resources.NotFoundException e) {
									// missing track data ends as ERROR_EXPANDING
									expandedPlaylist = null;
								}
							}
						}
					}
					
					// The cancellation check comes first, so a playlist that was built but whose
					// expander was cancelled is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shallowPlaylist.id);
					}
					else if (expandedPlaylist != null) {
						// EXPANDED is set before saving; savePlaylist then moves the status to
						// SAVING and then SAVED or ERROR_SAVING. AudioService receives the shallow
						// playlist, while broadcastPlaylist makes the expanded one current.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(shallowPlaylist);
						broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null);
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, shallowPlaylist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, firstPlaylistId);
				}
			}
			
			//.......................................................................
			
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			}
			
			//.......................................................................
			
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename, otherwise it goes straight to
	 * ERROR_SAVING. The loader it creates is stored in the field, and onDestroy sees SAVING and
	 * leaves it alone. Only IOException is caught, and it ends as ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		boolean saveFailed = true;
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saveFailed = false;
			} catch (IOException e) {
				e.printStackTrace();
			}						
		}
		if (!saveFailed) {
			setStatus(PlaylistStatus.SAVED);
			broadcastFilename(BROADCAST_PLAYLIST_SAVED, filename);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field first so that broadcasts built right after carry the new status. commit()
	 * writes synchronously, so readStatus elsewhere sees the value before the matching broadcast
	 * goes out.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			this.getSharedPreferences(RADIO_PM_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null on cancellation, loader failure, stale age, missing file or IOException. Status
	 * is set only for the last three and on success (FRESH). Example with the default max age:
	 * start 100,000,000 and timestamp 10,000,000 give an age of 90,000,000, which exceeds
	 * 86,400,000, so the result is STALE. An age exactly equal to the maximum passes. A timestamp
	 * later than start gives a negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist loadedPlaylist;

		loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				
				// load using the name provided by the caller
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				long playlistAge = start - loader.timestamp;
				if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				loadedPlaylist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return loadedPlaylist;
	}
	
	/**
	 * Also makes the playlist current, so any successful load or expand becomes the target of
	 * later EXPAND and SAVE jobs. A null playlist sends nothing and leaves lastPlaylist unchanged.
	 */
	private void broadcastPlaylist(final String action, final Playlist pl,
			final String filename) {
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = pl;
			
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * occurred. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastFilename(final String action, final String filename) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
