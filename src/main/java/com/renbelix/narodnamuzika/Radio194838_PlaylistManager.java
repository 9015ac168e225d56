/*
 * Runs playlist requests on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file. Each step writes a PlaylistStatus to SharedPreferences, so the
 * static helpers can query progress from any Context without a service instance. Results go out as
 * local broadcasts. The playlist itself is kept in a static field that getCurrentPlaylist returns.
 * CANCEL is handled on the main thread in onStartCommand, which flags or cancels the loader and
 * expander that the worker thread may be running.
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

public class Radio194838_PlaylistManager extends IntentService {

	/**
	 * Extra keys use this prefix, while actions and broadcasts use getPrefix(), so senders must
	 * use the constants rather than build the keys.
	 */
	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.";
	private static final String PREFS_FILE = "com.renbelix.narodnamuzika.Radio194838.PlaylistManager";

	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194838.PlaylistManager.";
	}

	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getPrefix()
			+ "broadcast.ERROR";

	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a CANCEL intent, so it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist callers
	 * while the process lives.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Replaced on every load and save; the main thread may mark it CANCELLED while the worker uses
	 * it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Radio194838_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, on failure, on a missing file or on a stale file. nowMS is taken
	 * before loading, so load time does not count toward the age. Example: with maxAgeMillis
	 * 86,400,000 and a timestamp 90,000,000 ms before nowMS, the age is over the limit, so the
	 * status becomes STALE and the result is null. A timestamp in the future gives a negative age,
	 * which also counts as stale.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();

		PlaylistStatus errorStatus = null;
		Playlist res = null;

		if (loader != null) {
			try {
				long nowMS = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				// A cancelled or failed loader sets no status here, so it stays LOADING and
				// onHandleIntent decides what to broadcast.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Proverka dali plejlista ne e zastarql spored seta nastroiki
					long ageMS = nowMS - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMS < 0 || ageMS > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					res = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears about the playlist before onHandleIntent stores it in
					// loadedPlaylist.
					AudioService.onPlaylistLoaded(res);
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null)
				setStatus(errorStatus);
		}

		return res;
	}

	/**
	 * Gives UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name. The stored value outlives the process, so it is
	 * whatever the last setStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE,
				MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			res = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return res;
	}

	/**
	 * Replaces the shared playlist with no status change and no broadcast.
	 */
	static void setCurrentPlaylist(Playlist newLoadedPlaylist) {
		loadedPlaylist = newLoadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. Wrapping the playlist in a new loader also makes it the loader that onDestroy
	 * sees, and onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the status is on disk before any broadcast that follows,
	 * and receivers calling readStatus see it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status goes into the broadcast, so callers set it first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public Radio194838_PlaylistManager() {
		// The name is given to the worker thread.
		super("Radio194838_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every path in onHandleIntent may broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader doing a save is not cancelled on destroy, so the file write can finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent, the default is 24*3600*1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				Playlist res = null;

				if (filename != null && !"".equals(filename)) {
					res = loadPlaylist(filename, maxAgeMillis);

					// expander may remain from an earlier EXPAND in this same instance, so its
					// cancelled state also counts here.
					boolean stopped = cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled());

					if (stopped) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (res != null) {
						if (res != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers that call getCurrentPlaylist
							// get the new playlist.
							loadedPlaylist = res;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, res.id);
							broadcaster.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
						// the loader failed without throwing.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
				} else {
					// Reached only for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist res = null;
				boolean saveAfterExpanding = false;

				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a concurrent setCurrentPlaylist does not change p
				// mid-expansion.
				Playlist p = loadedPlaylist;

				if (p != null) {
					String oldPlaylistId = p.id;
					Resources rs = getResources();

					// An absent extra gives 0, which is not a valid resource id. getStringArray
					// then throws Resources.NotFoundException, which leaves res null.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, so the save flag can be read, and
					// savePlaylist then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null && rs != null) {
						// The expanded playlist keeps the old id and name; the other metadata is
						// copied from p below.
						expander = new Playlist.PlaylistExpander(p.id, p.name);

						if (expander != null) {
							try {
								String[] filesList = rs.getStringArray(filesResId);
								String[] titlesList = rs.getStringArray(titlesResId);
								String[] descriptionsList = rs.getStringArray(descriptionsResId);
								String[] trackTypesList = rs.getStringArray(trackTypesResId);

								expander.description = p.description;
								expander.author = p.author;
								expander.category = p.category;
								expander.creator = p.creator;

								res = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
							} catch (Resources.NotFoundException e) {
								// missing track data leaves res null: ERROR_EXPANDING
							}
						}
					}

					// The expander can be cancelled from onStartCommand while expand is running.
					boolean stopped = (expander != null && expander.isCancelled());

					if (stopped) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
						return;
					}

					if (res != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Given p, the playlist as read before expanding, and called before
						// loadedPlaylist becomes res.
						AudioService.onPlaylistExpanded(p);

						if (res != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = res;
							i.putExtra(EXTRA_PLAYLIST_ID, res.id);
							broadcaster.sendBroadcast(i);
						}

						// Saving overwrites the EXPANDED status with SAVING, then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(res, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null loadedPlaylist makes savePlaylist set ERROR_SAVING straight away.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still busy instead
		// of waiting in the queue. The CANCEL intent is still passed to super, and onHandleIntent
		// ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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
