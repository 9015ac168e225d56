/*
 * Runs playlist work on an IntentService worker thread: load intents read a playlist file and
 * accept it only if it is recent enough, expand intents build a new playlist from the current one
 * plus string-array resources, and save intents write the current playlist to a file. Each outcome
 * is sent as a local broadcast. Each status change is kept in a field and persisted to shared
 * preferences, so the static helpers can query it from other components. The loaded or expanded
 * playlist sits in a static field that expand and save read, so expanding or saving before one is
 * set reports an error. Cancel intents are caught on the main thread in onStartCommand, which
 * flags the shared volatile loader and expander that the worker is using.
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

public class Radio194810_PlaylistManager extends IntentService {

	/**
	 * Shared preferences file where setStatus persists the status under the key "STATUS".
	 */
	private static final String prefsName = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager";

	private static final String extraFilename = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String extraMaxAgeMillisecs = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraStatus = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String extraFilesResId = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescriptionsResId = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extraPlaylistId = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	private static final String actionLoad = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.action.LOAD";
	private static final String actionExpand = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.action.EXPAND";
	private static final String actionSave = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.action.SAVE";
	private static final String actionCancel = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.action.CANCEL";

	private static final String broadcastLoaded = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String broadcastExpanded = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastSaved = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String broadcastError = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.ERROR";
	private static final String broadcastNotLoaded = "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Static because the service stops itself once its queue drains, so an instance field would be
	 * lost between a load and a later expand or save.
	 */
	private static Playlist currentPlaylist; // the currently loaded or expanded Playlist

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio194810_PlaylistManager() {
		super("Radio194810_PlaylistManager"); // Name of the worker thread
	}

	// Convenience method to create an Intent to start loading a Playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionLoad, null, context, Radio194810_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		// A limit of 0 turns off the age check in loadPlaylist, so any saved file is accepted.
		intent.putExtra(extraMaxAgeMillisecs, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the LocalBroadcastManager
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, savePlaylist has replaced the loader with one holding the playlist being
		// written, so only an unfinished load is flagged cancelled here.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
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
			String action = intent.getAction();

			// Load a Playlist from a file
			if (actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extraFilename);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, 86400000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after the load returns because a cancel can arrive from the main
					// thread while the file is being read.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast that the Playlist has been loaded
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(broadcastLoaded);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before broadcasting so receivers that call getCurrentPlaylist
						// already see the new playlist.
						currentPlaylist = playlist;

						loadedIntent.putExtra(extraFilename, filename);
						loadedIntent.putExtra(extraPlaylistId, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					} else {
						// Broadcast that the Playlist hasn't been loaded
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(broadcastNotLoaded);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						notLoadedIntent.putExtra(extraStatus, status.name());
						notLoadedIntent.putExtra(extraFilename, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

				// Expand the Playlist
			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					String filename = null;
					boolean saveAfterExpanding = false;

					// A missing resource id defaults to 0, which getStringArray rejects with
					// NotFoundException, so the request ends as ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(extraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
					final int descriptionsResId = intent.getIntExtra(extraDescriptionsResId, 0);
					final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
					filename = intent.getStringExtra(extraFilename);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (! "".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false)) {
						saveAfterExpanding = true;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							// Stored in the field before expanding so that a cancel intent
							// arriving meanwhile can reach it.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null) {
								try {
									files = r.getStringArray(filesResId);
									titles = r.getStringArray(titlesResId);
									descriptions = r.getStringArray(descriptionsResId);
									trackTypes = r.getStringArray(trackTypesResId);

									Playlist.PlaylistExpander playlistExpander = expander;
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.author = sourcePlaylist.author;
									playlistExpander.category = sourcePlaylist.category;
									playlistExpander.creator = sourcePlaylist.creator;
									// The expanded playlist takes its description, author,
									// category and creator from the source, and its tracks from
									// the four resource arrays.
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
								}
							}
						}
					}

					// Tested first, so a cancel during expansion wins even if a playlist was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the source playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						// Broadcast that the Playlist has been expanded
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(broadcastExpanded);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						expandedIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);

						// The expanded broadcast goes out before saving, so receivers get it first
						// and then either a saved broadcast or an error broadcast.
						if (saveAfterExpanding) {
							// Save the expanded Playlist to the requested file
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

				// Save a Playlist to a file
			} else if (actionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra(extraFilename);
				savePlaylist(playlistToSave, filename);

			} else if (actionCancel.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, so the cancel takes effect
			// while the worker is busy; the intent is still queued and then ignored in
			// onHandleIntent.
			if (actionCancel.equals(action)) {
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
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	// Load the Playlist corresponding to the specified file
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status as LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// For example, with a limit of 86400000 and a timestamp 2 hours back, age is
					// 7200000, so the playlist is fresh. A timestamp later than now gives a
					// negative age and counts as stale.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The file is too old; playlist not loaded
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the last persisted status, or UNKNOWN if none is stored; the stored text must be a
	 * PlaylistStatus name or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Uses commit, which writes synchronously, so a static status check right after this call sees
	 * the new value.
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

	// Save the Playlist to the specified file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty filename skips straight to ERROR_SAVING and the error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the Playlist has been saved
				Intent intent = new Intent();
				intent.setAction(broadcastSaved);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(extraFilename, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Broadcast an Intent that an error has occurred when loading, expanding or saving
	// a Playlist
	private void broadcastError(String filename, String playlistId) {
		// The broadcast carries the current status name, so each caller sets the status before
		// calling; the filename and playlist id are added only when given.
		Intent intent = new Intent();
		intent.setAction(broadcastError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus, status.name());
		if (filename != null) {
			intent.putExtra(extraFilename, filename);
		}
		if (playlistId != null) {
			intent.putExtra(extraPlaylistId, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * This prefix matches the action and broadcast names above.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194810.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist (Playlist p) {
		// Sets the current playlist directly, without loading or expanding
		currentPlaylist = p;
	}

	/**
	 * These helpers read the persisted status, so they work without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
}
