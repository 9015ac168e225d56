/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. LOAD reads a file into a Playlist. EXPAND
 * rebuilds the current shared playlist from four string-array resources and can save it
 * afterwards. SAVE writes the shared playlist to a file. Every step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding can
 * read it from any Context, and the static sharedPlaylist carries the result of a LOAD into a
 * later EXPAND or SAVE.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio194743_PlaylistManager extends IntentService {
	// action
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194743.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194743.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194743.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194743.PlaylistManager.action.SAVE";

	// broadcast
	private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194743.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194743.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194743.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio194743.PlaylistManager.broadcast.ERROR";

	// extra
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long; 0 or a negative value turns off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The four resource-id extras default to 0 when absent, which makes getStringArray throw
	 * NotFoundException, so the EXPAND ends as ERROR_EXPANDING.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// preferences
	private static final String PREFERENCES_NAME = "com.renbelix.narodnamuzika.Radio194743.PlaylistManager";
	/**
	 * setStatus stores PlaylistStatus.name() under this key, and readStatus turns it back with
	 * valueOf, so the stored text must be an enum constant name.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * It is written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError copies it into EXTRA_STATUS, so it must be set before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance. Only a successful LOAD or EXPAND, or
	 * setCurrentPlaylist, replaces it.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * It is assigned in onCreate, which runs before any intent is handled, so every broadcast path
	 * can use it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * A CANCEL in onStartCommand sets this and nothing clears it, so afterwards this instance ends
	 * every LOAD as CANCELLED_LOADING and every EXPAND that has a shared playlist as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander are replaced on each request and are volatile because onStartCommand
	 * and onDestroy cancel them from the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Radio194743_PlaylistManager() {
		super("Radio194743_PlaylistManager");
	}

	/** Creates an {@link Intent} specifying to load the playlist in the specified file. */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio194743_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// no checking for how fresh the saved playlist is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Loads the specified file, verifies that it's not too old, and parses it. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;
		try {
			// The time is taken before the load, so the time spent reading the file does not count
			// toward its age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled or failed load returns null without changing the status, leaving it at
			// LOADING for onHandleIntent to act on.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
			long ts = playlistLoader.timestamp;
			// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give elapsed
			// 90000000, which is over the limit, so the result is STALE and null; a timestamp
			// after now gives a negative elapsed and is also STALE.
			long elapsed = now - ts;
			if (maxAgeMillis > 0) {
				if (elapsed < 0 || elapsed > maxAgeMillis) {
					// don't load the playlist if it's too old
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service is told here, before onHandleIntent checks for cancellation and
			// publishes sharedPlaylist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, NOT_FOUND, separate from other I/O errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * Reads the last status persisted by setStatus, or UNKNOWN if none was ever written; because
	 * it reads preferences rather than the field, it works from any component and reports the last
	 * value written even when no request is running.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of the action, broadcast and preference names, but not the extra keys,
	 * which use a shorter prefix.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194743.PlaylistManager.";
	}

	/**
	 * Sets the playlist shared to client components (clients should call
	 * {@link #getCurrentPlaylist()}.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist (for example, SAVE before any LOAD) or a null or empty filename ends as
	 * ERROR_SAVING with an error broadcast and no write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Needed for the save-after-expand path, which arrives with status EXPANDED; onDestroy
		// reads SAVING to leave the loader running.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;

		try {
			playlistLoader.save(this, filename);
			// Set before the broadcast so that receivers calling readStatus see SAVED.
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Sets the status of the last operation performed by this {@link IntentService}. */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first so broadcastError sees the new value; commit writes the
		// preferences synchronously, so a receiver calling readStatus after the following
		// broadcast already sees it.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(PREF_STATUS, status.name());
				e.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell a failed load, expand, save or cancellation
	 * apart; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Returns the playlist that is most recently loaded or expanded. */
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/** Returns <code>true</code> if this service is currently expanding the playlist. */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <code>true</code> if this service is currently loading or expanding the playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <code>true</code> if this service is currently saving or expanding the playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not touched, so a save under way is not cancelled by the
		// service stopping.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				// stop a load or save that is still in progress
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents run one at a time in arrival order on the worker thread, so an EXPAND queued
			// after a LOAD sees the sharedPlaylist that LOAD left.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 hours) applies only when the extra is absent.
				final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				// A null or empty filename fails before any file access, with ERROR_LOADING in the
				// error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeInMillis);
				// Any cancellation seen here discards the result, even a CANCEL that arrived after
				// loadPlaylist returned a playlist: sharedPlaylist is not replaced and
				// CANCELLED_LOADING is broadcast.
				if (!cancelled
						&& ((playlistLoader == null) || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (p != null) {
						if (p != null) {
							// send broadcast about loaded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so that receivers calling
							// getCurrentPlaylist get this playlist.
							sharedPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						// send broadcast about a playlist that could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
						// still LOADING when the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on a playlist already published by LOAD, a previous EXPAND or
				// setCurrentPlaylist; without one it fails with ERROR_EXPANDING and no id.
				Playlist p = sharedPlaylist;
				if (p != null) {
					String playlistId = p.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save, but a missing (null) one does not;
					// savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
					boolean performSaveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
							if (playlistExpander != null) {
								try {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// The expanded playlist keeps the id, name and these
									// descriptive fields of the source playlist; only the tracks
									// come from the resource arrays.
									playlistExpander.description = p.description;
									playlistExpander.author = p.author;
									playlistExpander.category = p.category;
									playlistExpander.creator = p.creator;

									playlist = playlistExpander.expand(files, titles,
											descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves playlist null: ERROR_EXPANDING
								}
							}
						}
					}

					// Cancellation takes priority over a built playlist, so a CANCEL arriving
					// during the expand discards the result and keeps the old sharedPlaylist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);

						if (playlist != null) {
							// send broadcast about expanded playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// It is replaced before sending so that receivers calling
							// getCurrentPlaylist get the expanded playlist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first, then SAVED or an error.
						if (performSaveAfterExpanding) {
							// save expanded playlist
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds at this point in the queue; if it is null,
				// the request ends as ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent would only see it
			// after the current request finished; the flag and cancel calls reach the running
			// work, and stopSelf leads to onDestroy.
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
		// Every intent, CANCEL included, is passed to super, which queues it for onHandleIntent,
		// where CANCEL has no further effect.
		return super.onStartCommand(intent, flags, startId);
	}
}
