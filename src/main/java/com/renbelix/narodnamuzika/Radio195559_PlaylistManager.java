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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio195559_PlaylistManager extends IntentService {

	// --- Prefs
	private static final String PREFS =
			"com.renbelix.narodnamuzika.Radio195559.PlaylistManager";
	/**
	 * The status is stored under this key as the enum constant's name, so the static helpers can
	 * read the last state without a service instance.
	 */
	private static final String PREFS_STATUS = "STATUS";

	// --- Actions and extra args for Intents
	private static final String ACTION_PREFIX =
			"com.renbelix.narodnamuzika.Radio195559.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.renbelix.narodnamuzika.PlaylistManager.";
	// --- Actions for Intents sent to Service
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Package-visible because other components send it; it takes effect in onStartCommand, not
	 * onHandleIntent.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// --- Extra args for Intents sent to Service
	static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// --- (M)LBM actions
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	// --- (M)LBM args
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	// --- Helpers for loading and expanding playlist
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread and read on the worker thread, hence volatile; it is never reset, so
	 * every later LOAD or EXPAND in this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;

	// --- Current playlist
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Radio195559_PlaylistManager() {
		super("Radio195559_PlaylistManager");
	}

	/**
	 * Creates an intent for use when sending Intent to trigger loading of
	 * playlist
	 * 
	 * @param context
	 *            The context for the intent
	 * @return The created intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio195559_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// --- load regardless of age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Synchronously loads playlist from file; THIS METHOD IS SYNCHRONOUS AND
	 * BLOCKING; only call from a non-UI thread;
	 * 
	 * @param filename
	 *            Filename of playlist file
	 * @param maxAgeMillisecs
	 *            Max permissible age in millisecs; if playlist in file is older
	 *            than max age no playlist will be returned and status will be
	 *            set to STALE; if max age is set to 0 or a negative number then
	 *            playlist will be returned regardless of its age
	 * @return Playlist if loaded; null otherwise (including if playlist in file
	 *         is older than specified max age; if max age is set to 0 or a
	 *         negative number then playlist will be returned regardless of its
	 *         age)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status;

			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);

				// A cancelled or failed load returns null without changing the status, so the
				// caller's LOADING stays in place.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example: with
					// a max of 86,400,000, an age of 90,000,000 gives STALE and an age of
					// 3,600,000 gives FRESH.
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						// --- playlist is present but age > max age
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// --- --- --- ---
					// --- create playlist object and mark as fresh
					// --- --- --- ---
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// --- set for AudioService
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				return playlist;

			} catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;

			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;

			}

			// Only reached after an exception, since every path through the try block returns.
			setStatus(status);
		}

		return playlist;
	}

	/**
	 * Get playlist status to indicate current state of service
	 * 
	 * @param context
	 *            The receiver's context
	 * @return PlaylistStatus which indicates current state of service
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// --- get status from shared prefs
		SharedPreferences sp = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (sp != null) {
			// --- get stored status
			if (sp.contains(PREFS_STATUS)) {
				// valueOf throws IllegalArgumentException for a name no longer in PlaylistStatus,
				// so renaming a constant breaks values already stored.
				status = PlaylistStatus.valueOf(sp.getString(PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Get intent action prefix
	 * 
	 * @return Intent action prefix
	 */
	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The playlist is static, so it outlives any one service instance and is shared with the
	 * static getters.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio195559_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			status = PlaylistStatus.SAVING;
			setStatus(status);
			// Saving reuses the loader field; onDestroy relies on the SAVING status to leave it
			// uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);

				// --- notify playlist saved
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// --- notify playlist saving error
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// --- set status in shared prefs
		SharedPreferences sp = this.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = null;
		if (sp != null) {
			ed = sp.edit();
			if (ed != null) {
				// --- set status
				ed.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the in-memory status, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// --------------------------
		// --- get broadcast sender
		// --------------------------
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While saving, the loader field holds the saver, so it is not cancelled here.
		if (status != PlaylistStatus.SAVING) {
			// --- cancel loading
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// --- cancel expanding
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
				// --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---
				// --- --- --- --- Loading requested --- --- --- --- --- ---
				// --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// --- max age: 1 day = 24hrs * 60min * 60sec * 1000ms:
				final long maxAgeMillisSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				// --- --- --- ---
				// --- load the playlist
				// --- --- --- ---
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisSecs);

					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was loaded.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						// --- notify if playlist was loaded
						if (playlist != null) {
							if (playlist != null) {
								// --- broadcast playlist loaded
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only after an uncancelled,
								// successful load.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}

						} else {

							// --- notify if playlist was not loaded
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a cancelled or failed load.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);

						}
					} else {

						// --- cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					}
				} else {
					// --- notify error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}

			} else if (ACTION_EXPAND.equals(action)) {
				// --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---
				// --- --- --- --- --- Expanding requested --- --- --- --- ---
				// --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a concurrent setCurrentPlaylist cannot swap the source during
				// expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// --- get res ids
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;

					if (cancelled) {
						// --- notify service is cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;

					} else if (sourcePlaylist != null) {
						// --- get resources
						final Resources resources = getResources();
						if (resources != null) {
							// --- create expander
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, 
									sourcePlaylist.name);
							if (expander != null) {
								// --- expand playlist
								try {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									expander.description = sourcePlaylist.description;
									expander.creator = sourcePlaylist.creator;
									expandedPlaylist = expander
											.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException ex) {
									// missing track data ends as ERROR_EXPANDING
									expandedPlaylist = null;
								}
							}
						}
					}

					// A null expander here means resources were unavailable, so expandedPlaylist
					// is still null and ERROR_EXPANDING follows.
					if (expander == null
							|| !expander.isCancelled()) {

						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);

						} else {
							// --- expanded playlist
							setStatus(PlaylistStatus.EXPANDED);

							// --- update list of items for AudioService
							AudioService.onPlaylistExpanded(sourcePlaylist);

							if (expandedPlaylist != null) {
								// --- notify playlist expanded
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before saving, so a later ACTION_SAVE writes the
								// expanded playlist.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcast);
							}

							// --- save if requested
							if (saveAfterExpanding) {

								// --- save playlist
								savePlaylist(expandedPlaylist, filename);

							}
						}
					} else {
						// --- cancelled; notify playlist expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					}
				} else {
					// --- no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---
				// --- --- --- --- --- Saving playlist requested --- --- --- -
				// --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---
				setStatus(PlaylistStatus.SAVING);

				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// --- handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here on the main thread, because in onHandleIntent it would wait behind the
			// very request it is meant to stop.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// The cancel intent also goes to IntentService; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
