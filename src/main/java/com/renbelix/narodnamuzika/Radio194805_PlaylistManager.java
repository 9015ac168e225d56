/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus in a volatile field
 * and in private shared preferences, so other components can poll progress through readStatus and
 * the is… helpers. Results go out as local broadcasts: loaded, not loaded, expanded, saved or
 * error. The loaded or expanded playlist is kept in a static field that getCurrentPlaylist
 * exposes, and an EXPAND request needs a playlist already placed there by a load or by
 * setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread, flagging
 * the running loader or expander so the worker drops its result after the current step.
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

public class Radio194805_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
	 * read it for their STATUS extra, and onDestroy checks it so that a save in progress is not
	 * cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while
	 * onHandleIntent runs on the worker thread. Loading and saving share this field, and each call
	 * replaces it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;	
	/**
	 * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives the service instance. A successful load or expand replaces it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Radio194805_PlaylistManager() {
		super("Radio194805_PlaylistManager");
	}

	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194805.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.action.LOAD", null, context,
				Radio194805_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored something. Persisting the status lets code
	 * outside this service check progress without binding to it.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences("com.renbelix.narodnamuzika.Radio194805.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Updates both the in-memory field and the persisted copy. broadcastError and onDestroy read
	 * the field, not the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio194805.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value before the next
				// step runs.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL takes effect even while
		// onHandleIntent is busy with an earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// A save is left to finish, and only a pending or running load is cancelled here. The
		// expander below is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Without the extra, the default is one day (86,400,000 ms). createLoadIntent
				// always passes 0, which disables the age check.
				long maxAgeMillis = intent.getLongExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, so a CANCEL that arrives mid-load reports
				// CANCELLED_LOADING instead of delivering the playlist. It also catches a flag
				// left by an earlier cancel on this instance.
				if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {

					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra(
								"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
					}
				} else {
					// The STATUS extra says why nothing was loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader reported failure without
					// throwing.
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Playlist expandedPlaylist = null;

				// Resource ids default to 0. getStringArray then throws NotFoundException, which
				// leaves expandedPlaylist null and ends in ERROR_EXPANDING.
				int filesResId = intent.getIntExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent
						.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id,
								playlist.name);
						if (playlistExpander != null) {
							try {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources
										.getStringArray(descriptionsResId);
								trackTypes = resources
										.getStringArray(trackTypesResId);

								// Metadata is copied from the source playlist; only the track
								// arrays come from resources.
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.creator = playlist.creator;

								expandedPlaylist = playlistExpander.expand(files, titles,
										descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
							}
						} else {
							expandedPlaylist = null;
						}
					}
				}
				// Checked after expand returns, so a CANCEL that arrives during expansion discards
				// the result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist as it was before expansion, and
					// currentPlaylist is replaced only afterwards.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Listeners get PLAYLIST_EXPANDED first, then either PLAYLIST_SAVED or an
					// ERROR broadcast.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes through a new PlaylistLoader that wraps the playlist. Success sends PLAYLIST_SAVED. A
	 * null playlist, a null or empty filename, or an IOException sends an ERROR broadcast with
	 * status ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The status is already SAVING when this replaces playlistLoader, so onDestroy won't
			// cancel the save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					ok = true;
				} catch (IOException e) {
					ok = false;
					e.printStackTrace();
				}
				if (playlistLoader != null && ok) {
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only if the file was read, the loader neither failed nor was cancelled,
	 * and the file's timestamp is within maxAgeMillis. Otherwise it returns null; status records
	 * the reason, except after a failed or cancelled loader, which leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// add to its age.
				long currentMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long millisSinceLoad = currentMillis
							- playlistLoader.timestamp;
					// Example: with maxAgeMillis 86,400,000, a timestamp 90,000,000 ms old gives
					// STALE. A timestamp in the future gives a negative age and is also stale. A
					// max age of 0 or less skips the check.
					if (maxAgeMillis > 0
							&& (millisSinceLoad < 0 || millisSinceLoad > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first for NOT_FOUND to be reported apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * The STATUS extra comes from the field, so callers set the status first. A null filename or
	 * playlistId is simply left out of the broadcast.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio194805.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
