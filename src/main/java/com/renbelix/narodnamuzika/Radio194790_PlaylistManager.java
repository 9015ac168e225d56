/*
 * Runs playlist work one intent at a time on the IntentService worker thread. ACTION_LOAD reads a
 * playlist file and checks its age, ACTION_EXPAND builds a larger playlist from four string-array
 * resources, and ACTION_SAVE writes a playlist to a file. The static currentPlaylist links these
 * steps: load and expand replace it, while expand and save read it, so they need a prior load,
 * expand or setCurrentPlaylist. Each step records a PlaylistStatus in shared preferences, which
 * readStatus and the is* helpers read, and reports its outcome as a local broadcast. ACTION_CANCEL
 * is acted on in onStartCommand, which sets flags that the worker checks after loading or
 * expansion returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * This service loads a playlist from a file, expands the current playlist
 * from string array resources and saves it to a file. Results are reported
 * through local broadcasts and the last status is kept in shared preferences.
 */
public class Radio194790_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate; every result and error broadcast goes through it, so receivers must
	 * register with LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives a single intent and a single service instance; ACTION_EXPAND and
	 * ACTION_SAVE act on whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These three are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194790.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194790.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194790.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194790.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio194790.PlaylistManager.broadcast.ERROR";

	/**
	 * Used only when a load intent carries no EXTRA_MAX_AGE_MILLISECS; a file older than one day
	 * then counts as stale.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

	private static final String PREF_FILENAME = "com.renbelix.narodnamuzika.Radio194790.PlaylistManager";

	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Passes a max age of 0, which turns off the age check in loadPlaylist, so the file is
	 * accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio194790_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	public Radio194790_PlaylistManager() {
		super(Radio194790_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the save loader while status is SAVING, so that case is left
		// alone and a save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_AGE_MS);
				// A null or empty filename skips loading and goes straight to ERROR_LOADING with
				// an error broadcast.
				if (filename != null && !"".equals(filename)) {

					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: a playlist that finished loading is dropped
					// and currentPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Sent when loadPlaylist returns null without cancellation; the status
						// extra tells STALE, NOT_FOUND and ERROR_LOADING apart, and stays LOADING
						// when the loader reported failure.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					return;
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so a concurrent setCurrentPlaylist can't swap the
				// playlist mid-expansion; null goes to ERROR_EXPANDING with neither filename nor
				// id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing resource id defaults to 0, for which getStringArray throws
					// Resources.NotFoundException; the catch below turns that into
					// ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// True only with the flag set and a filename other than empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so an ACTION_CANCEL or onDestroy arriving during
							// expand can cancel it.
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.name);
							if (expander != null) {
								try {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									// Carry the playlist's own properties over to the expanded one
									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.creator = playlist.creator;

									expandedPlaylist = expander
											.expand(files, titles, descriptions,
													trackTypes).build();
								} catch (final Resources.NotFoundException e) {
									// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
								}
							}
						}
					}

					// As with loading, a cancelled expander discards any built playlist and
					// reports CANCELLED_EXPANDING with the original playlist id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later
							// ACTION_SAVE writes the expanded list.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Saving runs on the same worker thread before this intent returns,
							// moving status on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// savePlaylist itself rejects a null currentPlaylist or a null or empty filename
				// with ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing here since onStartCommand() already takes care of
				// canceling loading of playlist.
			}
		}
	}

	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194790.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist or null; a cancelled or failed loader returns null without
	 * touching status, while the other outcomes set FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Stored in the field before loading so onStartCommand can mark this loader cancelled
		// while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				// Age of the file when loading began; with maxAge 86,400,000 (one day) and a
				// timestamp two days earlier, elapsed is 172,800,000, so the result is STALE; with
				// any positive maxAge, a timestamp after start gives a negative elapsed and is
				// also STALE, and maxAge 0 skips the test.
				final long elapsed = start - loader.timestamp;
				if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Only a fresh playlist is announced to AudioService, and that happens before
					// onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}

			return playlist;
		} else {
			return null;
		}
	}

	/**
	 * Writes the playlist through a PlaylistLoader wrapping it; success sets SAVED, sends
	 * BROADCAST_PLAYLIST_SAVED with the filename and returns early, while any rejected argument or
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the last persisted status, or UNKNOWN when the key is absent; a stored string that is
	 * not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = contextWrapper
				.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			final String statusStr = prefs.getString(PREF_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	/**
	 * Updates the field first, then persists with commit, which writes synchronously, so
	 * readStatus called after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREF_FILENAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from other
	 * components without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Takes the status name from the field, so callers run setStatus first; filename and playlist
	 * id extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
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

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so ACTION_CANCEL takes
	 * effect while another intent is still being handled; the cancel intent is then queued too and
	 * handled as a no-op.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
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
}
