/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * through Playlist.PlaylistLoader. EXPAND builds a full playlist from the current one plus
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist
 * to a file. setStatus keeps each job's PlaylistStatus both in a field and in private shared
 * preferences, so the static readStatus helpers can query it without a service instance. Results
 * go out as local broadcasts, and the static currentPlaylist links the jobs: LOAD and EXPAND set
 * it, and EXPAND and SAVE read it.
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

public class Radio195594_PlaylistManager extends IntentService {
	/**
	 * Must match getPrefix(), because createLoadIntent builds its action from getPrefix() while
	 * onHandleIntent compares against this field.
	 */
	private static final String actionPrefix = "com.renbelix.narodnamuzika.Radio195594.PlaylistManager.";
	// Extras use a prefix without the "Radio195594." part
	private static final String extraPrefix = "com.renbelix.narodnamuzika.PlaylistManager.";
	/**
	 * Preferences file holding the single STATUS key that setStatus writes and readStatus reads.
	 */
	private static final String prefsName = "com.renbelix.narodnamuzika.Radio195594.PlaylistManager";

	/**
	 * Set in onCreate; every broadcast this service sends goes through it, so results stay inside
	 * the app.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a service instance and is shared with callers of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio195594_PlaylistManager() {
		super("Radio195594_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; an
	 * intent without this extra gets one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Radio195594_PlaylistManager.class);
		intent.putExtra(extraPrefix + "extra.FILENAME", playlistFileName);
		intent.putExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails, or when the file is stale, missing or
	 * unreadable. In the cancelled or failed case the status is left at LOADING for onHandleIntent
	 * to report.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxDuration) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long durationMillis = startTimeMillis - loader.timestamp;
					// Age is now minus loader.timestamp. With a one-day limit of 86,400,000 ms, a
					// file stamped 90,000,000 ms ago is STALE, and so is a timestamp in the
					// future, which gives a negative age.
					if (maxDuration > 0 && (durationMillis < 0 || durationMillis > maxDuration)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass and would otherwise be swallowed as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever committed. valueOf throws if the stored text is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195594.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name skips writing and is reported as ERROR_SAVING, just
	 * like an IOException from the write. Replacing the loader field here is what lets onDestroy
	 * recognise a save in progress.
	 */
	private void savePlaylist(Playlist playlist, String outputFileName) {
		boolean failed = true;
		if (playlist != null && outputFileName != null && !"".equals(outputFileName)) {
			failed = false;
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, outputFileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(extraPrefix + "extra.FILENAME", outputFileName);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFileName, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so readStatus in other components sees the new
	 * status before the job's next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which error or cancellation happened;
	 * the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(actionPrefix + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraPrefix + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(extraPrefix + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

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
		// onCreate runs before any onHandleIntent call, so broadcastManager is set before any job
		// tries to broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A pending or running load is marked CANCELLED, and
		// a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	//Обработчик событий
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((actionPrefix + "action.LOAD").equals(action)) {
				// LOADING is stored at once so that readStatus callers see the job before the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(extraPrefix + "extra.FILENAME");
				final long maxDuration = intent.getLongExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFileName, maxDuration);
					// Cancellation is checked after loading returns and overrides any result,
					// including a playlist that loaded successfully.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast goes out, so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = playlist;
								broadcast.putExtra(extraPrefix + "extra.FILENAME", playlistFileName);
								broadcast.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING when the loader failed without throwing.
							broadcast.putExtra(extraPrefix + "extra.STATUS", status.name());
							broadcast.putExtra(extraPrefix + "extra.FILENAME", playlistFileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if ((actionPrefix + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist LOAD or setCurrentPlaylist left as current, using four
				// string arrays whose resource ids come from extras and default to 0.
				Playlist compactedPlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = "";
				if (compactedPlaylist != null) {
					playlistId = compactedPlaylist.id;
					int filesResId = intent.getIntExtra(extraPrefix + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(extraPrefix + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", 0);
					String outputFileName = intent.getStringExtra(extraPrefix + "extra.FILENAME");
					boolean save = false;
					// Saving after expansion is only considered when the file name is not empty.
					if (!"".equals(outputFileName)) {
						save = intent.getBooleanExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactedPlaylist.id);
						return;
					} else if (compactedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(compactedPlaylist.id, compactedPlaylist.name);
							if (expander != null) {
								try {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copies metadata and play modes so the expanded playlist keeps the
									// same description, author and modes.
									expander.description = compactedPlaylist.description;
									expander.repeatMode = compactedPlaylist.repeatMode;
									expander.shuffleMode = compactedPlaylist.shuffleMode;
									expander.author = compactedPlaylist.author;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves playlist null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// Checked before the result is used, so a cancelled expansion discards its
					// playlist and sends an error broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion; the
						// expanded one becomes current just below.
						AudioService.onPlaylistExpanded(compactedPlaylist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, outputFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((actionPrefix + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes the current playlist, which is the expanded one if an EXPAND ran last.
				savePlaylist(currentPlaylist, intent.getStringExtra(extraPrefix + "extra.FILENAME"));
			} else if ((actionPrefix + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as a CANCEL arrives, rather than waiting behind queued
		// jobs, and flags the loader and expander that are running. The intent still goes to
		// super, which queues it, and onHandleIntent ignores it.
		if (intent != null && (actionPrefix + "action.CANCEL").equals(intent.getAction())) {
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
}
