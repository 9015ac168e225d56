/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, and reports each
 * outcome as a local broadcast. LOAD reads a playlist file into the static shared playlist. EXPAND
 * rebuilds the shared playlist from four string-array resources named in the intent, and can then
 * save it. SAVE writes the shared playlist to a file. Every step records its status in a volatile
 * field and in private shared preferences, so readStatus and the is* helpers can check progress
 * from elsewhere; CANCEL is acted on in onStartCommand on the main thread by flagging the running
 * loader or expander.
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

public class Radio194783_PlaylistManager extends IntentService {
	/**
	 * Set only by CANCEL in onStartCommand and never cleared, so within this service instance any
	 * later LOAD or EXPAND reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; broadcastError and
	 * PLAYLIST_NOT_LOADED send its name to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared with callers through getCurrentPlaylist and setCurrentPlaylist. LOAD and EXPAND replace it only
	 * when they succeed.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread while it is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	/** the only constructor */
	public Radio194783_PlaylistManager() {
		super("Radio194783_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.action.LOAD", null, context,
				Radio194783_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or fails (status stays LOADING), when the file is
	 * missing (NOT_FOUND), when reading throws (ERROR_LOADING) or when the saved copy is too old
	 * (STALE).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		try {
			if (loader != null) {
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.hasFailed())
					return playlist;

				long age = now - loader.timestamp;

				// Age is measured from loader.timestamp to the time taken before the load; with
				// maxAge 86400000, a timestamp 90000000 ms back gives STALE, a timestamp in the
				// future (negative age) is STALE too, and maxAge 0 or less skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the playlist becomes shared; onHandleIntent
					// calls setCurrentPlaylist afterwards.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when setStatus has never stored a value; Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio194783.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return status == PlaylistStatus.EXPANDING;
	}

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

	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194783.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * ERROR broadcast, as an IOException does; the return after a successful save keeps that tail
	 * from running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio194783.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus first; the filename and
	 * playlist ID extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in this service goes through this manager, so it must be set before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding that is still in progress.
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is not marked cancelled, so its file write can finish; the
			// expander is cancelled in every case.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each action sets its in-progress status first, so readStatus reports it while the work
		// runs.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				long maxAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked before the null test, so a cancelled load sends ERROR with
				// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED; playlistBuilder may come from
				// an earlier EXPAND in this instance.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status extra tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
				// LOADING when the loader failed without an exception.
				if (playlist == null) {
					Intent resultIntent = new Intent();
					resultIntent
							.setAction("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					resultIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent
							.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
					resultIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(resultIntent);
					return;
				}

				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_LOADED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Made shared before the broadcast, so receivers calling getCurrentPlaylist
					// see the new playlist.
					setCurrentPlaylist(playlist);

					resultIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					resultIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else if ("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;

					// A missing resource ID defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, caught below as an expansion failure.
					int filesResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
							.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off, but a null filename passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// The expander is built with the current playlist's id and name, so
							// the expanded playlist keeps them.
							playlistBuilder = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);

							if (playlistBuilder != null) {
								try {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander builder = playlistBuilder;
									// The builder takes the current playlist's metadata before the
									// resource entries are passed to expand.
									builder.description = playlist.description;
									builder.author = playlist.author;
									builder.category = playlist.category;
									builder.creator = playlist.creator;
									expandedPlaylist = builder
											.expand(files, titles,
													descriptions, trackTypes)
											.build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
								}
							}
						}
					}

					// Checked even when expansion failed, so a cancellation is reported as
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion; the
						// expanded one becomes shared just below.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent
									.setAction("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expandedPlaylist);

							resultIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}

						// The save runs after PLAYLIST_EXPANDED is sent, so the final stored
						// status becomes SAVED or ERROR_SAVING, not EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}

				// Reached only when there is no current playlist, so the ERROR broadcast carries
				// neither filename nor ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is shared at this moment; with no shared playlist, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			} else if ("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so CANCEL can
			// reach a load or expansion that is still running on the worker thread.
			if ("com.renbelix.narodnamuzika.Radio194783.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				// stopSelf leads to onDestroy, which repeats the cancellation for anything still
				// pending or running.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued through super, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
