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

// Background service that loads, expands and saves playlists
public class Radio194837_PlaylistManager extends IntentService {

	// Intent actions used to communicate with this service
	private static final String ACTION_PREFIX =
			"com.renbelix.narodnamuzika.Radio194837.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	// Intent actions used to send messages back from the service
	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	// Intent extra data used to communicate with and from this service
	protected static final String EXTRA_PREFIX =
			"com.renbelix.narodnamuzika.PlaylistManager.";
	protected static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// SharedPreferences file name for this service
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
		ACTION_PREFIX.length() - 1);
	// Key in the SharedPreferences object
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static so it outlives each service instance and stays available to later requests and to the
	 * rest of the app through getCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; a cancel reaches the running loader or expander through these
	 * fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onStartCommand and never reset, so after a cancel every later load or expand handled
	 * by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	// Last status set; sent along with error broadcasts
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 skips the freshness check in loadFromFile. A LOAD intent without this extra
	 * gets a 24-hour limit instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
			Radio194837_PlaylistManager.class);
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			// A max age of 0 accepts the file whatever its age
			loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return loadIntent;
	}
	
	// Playlist shared with the rest of the app
	static void setCurrentPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	// Save the current playlist status in preferences, so other app components can read it
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit() writes synchronously, so the new status is stored before this returns and other
		// components calling readStatus see it at once.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Store the name of the enum constant
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf throws IllegalArgumentException for a
	 * stored name that matches no PlaylistStatus constant, so renaming a constant affects saved
	 * values.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
		// Retrieve the saved preferences
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			retrievedStatus = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return retrievedStatus;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	// IntentService needs a name for its worker thread
	public Radio194837_PlaylistManager() {
		super("Radio194837_PlaylistManager");
	}

	// Broadcast an error, with the current status, when loading, expanding or saving the playlist
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old. The reason
	 * is left in status, not returned.
	 */
	private Playlist loadFromFile(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the file's age.
				final long nowMillis = System.currentTimeMillis();
				loader.load(Radio194837_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = nowMillis - loader.timestamp;
					// Example: with maxAgeMillis 86400000, a file stamped 90000000 ms ago is
					// STALE. A negative age, meaning a timestamp in the future, is also stale. A
					// maxAgeMillis of 0 or less disables the check.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(Radio194837_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException fnfEx) {
				// This clause must stay ahead of the IOException one because FileNotFoundException
				// is a subclass; a missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only success returns early.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field, so a cancel request during saving targets this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Radio194837_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(playlistSavedIntent);
				return;
			} catch (final IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any running loader or expander
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isPending() || loader.isRunning())) {
			// While status is SAVING the loader is left alone, so a save in progress is not marked
			// cancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent workRequestIntent) {
		// Get the action from the Intent, to figure out what to do
		if (workRequestIntent != null) {
			final String action =  workRequestIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = workRequestIntent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours (86400000 ms) when the extra is absent.
				final long maxAgeMillis = workRequestIntent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadFromFile(filename, maxAgeMillis);
					// Checked after loading returns, so a cancel takes priority over a loaded
					// result: no LOADED broadcast is sent and loadedPlaylist is left unchanged.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Report that the playlist has been loaded
							if (playlist != null) {
								final Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers calling
								// getCurrentPlaylist see the new playlist.
								loadedPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent
									.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// The status extra (for example STALE or NOT_FOUND) tells receivers
							// why nothing was loaded.
							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(playlistNotLoadedIntent);
						}
					}
				} else {
					// An absent or empty filename is reported as a loading error without touching
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist that was last loaded or expanded
				final Playlist inputPlaylist = loadedPlaylist;
				// Expanding and saving the playlist can only work if it was loaded first
				if (inputPlaylist != null) {
					final String playlistId = inputPlaylist.id;
					boolean playlistExpanded = false;
					// Get the input data from extras in the Intent
					final int filesResId = workRequestIntent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = workRequestIntent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = workRequestIntent
						.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = workRequestIntent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = workRequestIntent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a non-empty filename. A null filename
					// passes this test and is then rejected inside savePlaylist.
					final boolean saveAfterExpanding = (!"".equals(filename)
						&& workRequestIntent
						.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// A new expander is made for each request and kept in the field so
							// onStartCommand and onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(inputPlaylist.id,
								inputPlaylist.name);
							if (expander != null) {
								try {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions =
										resources.getStringArray(descriptionsResId);
									final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
									// Copy shared attributes from the input playlist
									expander.author = inputPlaylist.author;
									expander.creator = inputPlaylist.creator;
									expander.description = inputPlaylist.description;
									expander.category = inputPlaylist.category;
									expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes).build();
								} catch (final Resources.NotFoundException nfEx) {
									// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
								}
							}
						}
					}
					// Cancellation is checked before the result, so a playlist built by a
					// cancelled expander is not published.
					if (expander != null && expander.isCancelled()) {
						// Expanding has been cancelled
						playlistExpanded = false;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Expanding a loaded playlist succeeded
						playlistExpanded = true;
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(inputPlaylist);
						// Report that the playlist has been expanded
						if (expandedPlaylist != null) {
							final Intent broadcastExpandedIntent = new Intent();
							broadcastExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before broadcasting, so later EXPAND or
							// SAVE requests work on the expanded playlist.
							loadedPlaylist = expandedPlaylist;
							broadcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastExpandedIntent);
						}
					} else {
						// Expanding a loaded playlist failed
						playlistExpanded = false;
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					if (playlistExpanded) {
						if (saveAfterExpanding) {
							// Runs only after a successful expand. savePlaylist sets SAVING, then
							// SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = workRequestIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds now; with nothing loaded this ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	// Handle a cancel request to stop loading and expanding the playlist
	@Override
	public int onStartCommand(final Intent workRequestIntent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
		// expander while onHandleIntent is still busy. stopSelf() then ends the service, which
		// runs onDestroy's cancellation too.
		if (workRequestIntent != null) {
			final String action =  workRequestIntent.getAction();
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
		return super.onStartCommand(workRequestIntent, flags, startId);
	}

}
