/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose name starts with ACTION_PREFIX. LOAD reads a
 * file through a PlaylistLoader. EXPAND rebuilds the static current playlist from string-array
 * resources through a PlaylistExpander and can then save it, while SAVE writes the current
 * playlist. Each state change goes through setStatus, which stores it in a field and in shared
 * preferences, where the static is… helpers read it back. A CANCEL intent is caught in
 * onStartCommand so it can reach work already running on the worker thread.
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

public class Radio195546_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding only the status string; setStatus writes it and readStatus reads
	 * it.
	 */
	private static final String PREFS_NAME =
			"com.renbelix.narodnamuzika.Radio195546.PlaylistManager";

	// Name of property holding current playlist status.
	private static final String PREFS_STATUS = "STATUS";

	// Prefix for each action and each broadcast.
	private static final String ACTION_PREFIX =
			"com.renbelix.narodnamuzika.Radio195546.PlaylistManager.";

	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
	 * below has it; LocalBroadcastManager delivers only inside this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	// Currently loaded playlist.
	private static Playlist currentPlaylist;

	// Status of current or most recent load or save in this service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	// Used for loading or saving.
	private volatile Playlist.PlaylistLoader loader;
	
	// Used for expanding.
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio195546_PlaylistManager() {
		super("Radio195546_PlaylistManager");
	}

	/**
	 * Lets other classes build matching names, e.g. getPrefix() + "broadcast.PLAYLIST_LOADED" for
	 * a receiver filter.
	 */
	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sends ERROR with the current status name, so receivers learn which step failed (for example
	 * ERROR_SAVING or CANCELLED_EXPANDING); callers must call setStatus first. Filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		String action = ACTION_PREFIX + "broadcast.ERROR";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Builds an explicit LOAD intent for this service with MAX_AGE set to 0, which loadPlaylist
	 * treats as no age limit; the 24-hour default in onHandleIntent applies only to LOAD intents
	 * that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		String action = ACTION_PREFIX + "action.LOAD";
		Intent intent = new Intent(action, null, context, Radio195546_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		long maxAgeMillis = 0L;
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the static playlist that SAVE and EXPAND read, shared by all instances for the life
	 * of the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reports through status and broadcasts (ERROR or PLAYLIST_SAVED) rather than throwing, since
	 * IOException is caught here.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check parameters.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Write playlist to file.
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy can see a running save and, finding status SAVING, leave
		// it alone.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			// PLAYLIST_SAVED goes out only when save returns without an IOException.
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			String action = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
			Intent intent = new Intent();
			intent.setAction(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Returns the status last committed by setStatus in any instance, or UNKNOWN when none is
	 * stored, so callers holding only a ContextWrapper can check the state without a reference to
	 * the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Each helper reads preferences afresh, so a status stays reported until the next setStatus;
	 * EXPANDING counts for both the loading and the saving query.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns the loaded playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; when the
	 * loader reports cancelled or failed it returns null without touching status, leaving the
	 * LOADING set by onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Taken before load, so age is measured from the start of this load back to the
			// loader's timestamp.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			long age = now - loader.timestamp;
			// A limit of 0 or less disables the check. With the default 86400000 ms and a file
			// stamped 25 h earlier, age is 90000000, above the limit, so the result is STALE and
			// null; a negative age (timestamp after now) also counts as stale.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				// Too old.
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist here, before onHandleIntent stores it as
				// currentPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException ex) {
			// This catch must precede the IOException one, as FileNotFoundException is its
			// subclass; it keeps a missing file apart from other read errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is allowed to finish; any other pending or running load, and any running
	 * or pending expansion, is marked cancelled so the worker thread can stop.
	 */
	@Override
	public void onDestroy() {
		// If playlist is currently being saved, just let it save, otherwise interrupt.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time; each branch calls setStatus before
	 * broadcasting, so a receiver calling readStatus sees the matching state.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				// Stored before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Falls back to 86400000 ms (24 h) when the extra is missing.
				final long maxAgeMillis = intent.getLongExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading, so a CANCEL that arrived mid-load turns any result,
					// even a loaded playlist, into CANCELLED_LOADING and ERROR.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							String ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers that call getCurrentPlaylist
								// see this playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							String ACTION =
									ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader reported cancel or
							// failure.
							broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean after = false;
				setStatus(PlaylistStatus.EXPANDING);
				// Works on whatever LOAD or setCurrentPlaylist last stored; with none it ends as
				// ERROR_EXPANDING with no extras.
				Playlist minimalPlaylist = getCurrentPlaylist();
				Playlist expanded = null;
				if (minimalPlaylist != null) {
					// Can get notified on UI thread to cancel expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, minimalPlaylist.id);
						return;
					} else if (minimalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new
									Playlist.PlaylistExpander(minimalPlaylist.id, minimalPlaylist.name);
							if (expander != null) {
								// Each array comes from a resource id passed in the intent; a
								// missing extra leaves 0, which getStringArray rejects with
								// NotFoundException, ending as ERROR_EXPANDING.
								filesResId =
										intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
								titlesResId =
										intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
								descriptionsResId =
										intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
								trackTypesResId =
										intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

								try {
									final String files[] =
											res.getStringArray(filesResId);
									final String titles[] =
											res.getStringArray(titlesResId);
									final String descriptions[] =
											res.getStringArray(descriptionsResId);
									final String trackTypes[] =
											res.getStringArray(trackTypesResId);

									// Copy metadata from the minimal playlist.
									expander.folder = minimalPlaylist.folder;
									expander.description = minimalPlaylist.description;
									expander.author = minimalPlaylist.author;
									expander.category = minimalPlaylist.category;

									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException ex) {
									// missing track data ends as ERROR_EXPANDING
									expanded = null;
								}
							}
						}
					}

					// If expander cancelled while running...
					if (expander != null && expander.isCancelled()) {
						// Checked first, so an expansion cancelled mid-run reports
						// CANCELLED_EXPANDING even if a playlist was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, minimalPlaylist.id);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the minimal playlist here, before
							// currentPlaylist switches to the expanded one.
							AudioService.onPlaylistExpanded(minimalPlaylist);

							if (expanded != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, so receivers and any later SAVE
								// get the expanded version.
								currentPlaylist = expanded;
								broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcaster.sendBroadcast(broadcast);
							}

							// Save if requested.
							after =
									intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
							String filename =
									intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
							// Saving needs SAVE_AFTER_EXPANDING true and a filename other than "";
							// a null filename passes this test and savePlaylist then reports
							// ERROR_SAVING.
							if (after && !"".equals(filename)) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, minimalPlaylist.id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				// Writes whatever playlist is current; savePlaylist reports ERROR_SAVING when
				// there is none or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread, while onHandleIntent
	 * would only see it after the running request ends. It flags the service, marks loader and
	 * expander cancelled and calls stopSelf; super still queues the intent, which onHandleIntent
	 * then ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the field for this instance and commits the name to preferences synchronously, so
	 * readStatus anywhere sees it once this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

}
