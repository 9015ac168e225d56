/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent, while cancel requests are caught earlier in
 * onStartCommand on the main thread so they can flag work already running. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so readStatus and the
 * isLoading/isExpanding/isSaving helpers can query progress from other components. The last loaded
 * or expanded playlist is kept in the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE
 * read, so those actions need a prior successful load or a setCurrentPlaylist call. Results go out
 * through the LocalBroadcastManager created in onCreate.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the playlist and reports the results by local broadcast.
 */
public class Radio195591_PlaylistManager extends IntentService {

	/**
	 * Package prefix shared by every action, broadcast, extra and preference name below.
	 */
	private static final String PACKAGE_NAME = "com.renbelix.narodnamuzika.";

	/**
	 * Action and broadcast names share this prefix; getPrefix exposes it so receivers can match
	 * them.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + "Radio195591.PlaylistManager.";
	public static String getPrefix() { return ACTION_PREFIX; }
	/**
	 * Extras use a prefix without the Radio195591 segment, so EXTRA_FILENAME resolves to
	 * "...PlaylistManager.extra.FILENAME", the same key as BROADCAST_EXTRA_FILENAME.
	 */
	private static final String DATA_PREFIX = PACKAGE_NAME + "PlaylistManager";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/** Name of the SharedPreferences that hold the status **/
	private static final String PREFERENCES_NAME = PACKAGE_NAME + "Radio195591.PlaylistManager";

	/** Save the current Playlist to a file **/
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Load a Playlist from the File System **/
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Expand the current Playlist with entries from array resources **/
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Cancel the currently executing operation **/
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** Playlist was successfully loaded **/
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/** Playlist could not be loaded **/
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/** Playlist was successfully expanded **/
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/** Playlist was successfully saved **/
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/** An operation failed or was cancelled **/
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/** Name of the playlist file (String) **/
	private static final String EXTRA_FILENAME = DATA_PREFIX + ".extra.FILENAME";
	/** Save Playlist immediately after expanding it if set to true (boolean) **/
	private static final String EXTRA_SAVE_AFTER_EXPANDING = DATA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/** The string array resource id of the filenames in the Playlist to expand (int) **/
	private static final String EXTRA_FILES_RES_ID = DATA_PREFIX + ".extra.FILES_RES_ID";
	/** The string array resource id of the user-friendly title names in the Playlist to expand (int) **/
	private static final String EXTRA_TITLES_RES_ID = DATA_PREFIX + ".extra.TITLES_RES_ID";
	/** The string array resource id of the user-friendly descriptions in the Playlist to expand (int) **/
	private static final String EXTRA_DESCRIPTIONS_RES_ID = DATA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    /** The string array resource id of the track types in the Playlist to expand (int) **/
    private static final String EXTRA_TRACK_TYPES_RES_ID = DATA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/** Maximum age of the loaded playlist file in milliseconds, 0 for no limit (long) **/
	private static final String EXTRA_MAX_AGE_MILLISECS = DATA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/** The system filename when broadcasting **/
	public static final String BROADCAST_EXTRA_FILENAME = DATA_PREFIX + ".extra.FILENAME";
	/** The Playlist id when broadcasting **/
	public static final String BROADCAST_EXTRA_PLAYLIST_ID = DATA_PREFIX + ".extra.PLAYLIST_ID";
	/** The PlaylistStatus when broadcasting **/
	public static final String BROADCAST_EXTRA_STATUS = DATA_PREFIX + ".extra.STATUS";

	/** Current status, stored in SharedPreferences **/
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread replaces this loader while onStartCommand and onDestroy
	 * on the main thread set its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	/**
	 * Replaced on each expand; onStartCommand and onDestroy call cancel on it from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand; once true, later loads in this instance report CANCELLED_LOADING
	 * and later expands report CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast path depends on it.
	 */
	private LocalBroadcastManager broadcaster;

	/** Convenience method for building the intent to load a Playlist **/
	static Intent createLoadIntent(final Context context, String root_folder_filename) {
		// Explicit intent with no data URI, addressed to this service class.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195591_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, root_folder_filename);
		// A max age of 0 disables the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the loader was cancelled or failed, the file is
	 * stale, missing or unreadable. Only the stale, found and exception cases set a status here; a
	 * cancelled or failed loader leaves whatever status the caller set.
	 */
	private Playlist loadPlaylist(String root_folder_filename, long max_age_ms) {
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long dtLoaded = System.currentTimeMillis();
				fileHandler.load(this, root_folder_filename);
				if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
					// Example: with max_age_ms of 86,400,000 (one day) and a file timestamp
					// 90,000,000 ms before load start, the age exceeds the limit and the result is
					// STALE; a negative age, meaning a timestamp later than the load start, is
					// also stale.
					long age = dtLoaded - fileHandler.timestamp;
					if (max_age_ms > 0 && (age < 0 || age > max_age_ms)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = fileHandler.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent broadcasts the result.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			}
			catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Records the failure kind; the method then falls through and returns null.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the enum name that setStatus persists; returns UNKNOWN when nothing has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shared = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); 
		if (shared != null && shared.contains("STATUS"))
			status = PlaylistStatus.valueOf(shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Static, so it outlives a single service instance. Written on successful load and expand and
	 * by setCurrentPlaylist; read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio195591_PlaylistManager() {
		super(Radio195591_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio195591_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/** Save specified Playlist to the given file and broadcast the result **/
	private void savePlaylist(Playlist playlist, String root_folder_filename) {
		// A missing playlist or filename fails at once with ERROR_SAVING; the error broadcast
		// includes the filename only when it is not null.
		if (playlist == null || root_folder_filename == null || "".equals(root_folder_filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(root_folder_filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces fileHandler, so onDestroy sees this loader, but it leaves it alone while
			// status is SAVING so a save in progress is not cut off.
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler == null)
				return;
			try {
				fileHandler.save(this, root_folder_filename);
				// Status is set before broadcasting so receivers calling readStatus already see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				Intent response = new Intent();
				response.setAction(BROADCAST_PLAYLIST_SAVED);
				response.addCategory(Intent.CATEGORY_DEFAULT);
				response.putExtra(BROADCAST_EXTRA_FILENAME, root_folder_filename);
				broadcaster.sendBroadcast(response);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(root_folder_filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so another component calling readStatus right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) { 
		this.status = status;
		SharedPreferences shared = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE); 
		if (shared != null) {
			SharedPreferences.Editor sharedEditor = shared.edit();
			if (sharedEditor != null) {
				sharedEditor.putString("STATUS", status.name());
				sharedEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so setStatus must be called before this to tell receivers
	 * which failure happened.
	 */
	private void broadcastError(String root_folder_filename, String playlistId) {
		Intent response = new Intent();
		response.setAction(BROADCAST_ERROR);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra(BROADCAST_EXTRA_STATUS, status.name());
		if (root_folder_filename != null)
			response.putExtra(BROADCAST_EXTRA_FILENAME, root_folder_filename);
		if (playlistId != null)
			response.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(response);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last recorded state rather than
	 * whether a worker is actually running.
	 */
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since onCreate runs before onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Marks the loader cancelled unless a save is under way, and cancels a pending or running
		// expander, so work stops when the service is torn down.
		if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; unknown actions are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so even a rejected request
				// leaves a status.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used when the extra is absent; createLoadIntent always sets 0, which
				// means no limit.
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, max_age);
					// Cancellation is detected from three sources: the flag, the loader's state,
					// or an expander left from an earlier expand in this instance.
					if (cancelled || fileHandler != null && fileHandler.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result without cancellation means not found, stale, load error,
						// or a failed loader; the status extra tells which, and it stays LOADING
						// in the failed-loader case.
						if (p == null) {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							response.putExtra(BROADCAST_EXTRA_STATUS, status.name());
							response.putExtra(BROADCAST_EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(response);
						} else {
							if (p != null) {
								Intent response = new Intent();
								response.setAction(BROADCAST_PLAYLIST_LOADED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = p;
								response.putExtra(BROADCAST_EXTRA_FILENAME, filename);
								response.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, p.id);
								broadcaster.sendBroadcast(response);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
		    	// Works on the playlist held at this moment; a missing playlist fails with
		    	// ERROR_EXPANDING and an error broadcast that has no filename or id.
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// A missing id reads as 0, which names no resource, so getStringArray throws
					// and the catch below leaves updated null.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is true and the filename is not empty; a
					// null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist updated = null;
					// A cancel received before this point stops the expand without touching the
					// resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a cancel from onStartCommand can reach this
							// expander while it runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								try {
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] trackTypes = resources.getStringArray(trackTypes_res_id);
									// Carry the playlist's own properties over to the expanded playlist
									Playlist.PlaylistExpander playlistExpander = expander;
									// Copied before expand so the built playlist carries the
									// source playlist's author, creator, description and category.
									playlistExpander.author = playlist.author;
									playlistExpander.creator = playlist.creator;
									playlistExpander.description = playlist.description;
									playlistExpander.category = playlist.category;
									updated = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves updated null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// Cancellation is checked first, so a cancelled expand reports
					// CANCELLED_EXPANDING even if it produced a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (updated == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(playlist);
						if (updated != null) {
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_EXPANDED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = updated;
							response.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, updated.id);
							broadcaster.sendBroadcast(response);
						}
						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// error broadcast.
						if (save_after_expanding)
							savePlaylist(updated, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; a missing playlist or filename
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can flag
	 * the loader and expander while the worker is busy with an earlier intent. stopSelf then stops
	 * the service, which runs onDestroy; the cancel intent is still passed to super and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
    		if (fileHandler != null) fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
 			if (expander != null) expander.cancel();
    		stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
