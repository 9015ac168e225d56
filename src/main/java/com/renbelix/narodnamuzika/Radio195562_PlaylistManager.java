/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a file through a
 * PlaylistLoader, EXPAND builds full tracks for the current playlist from four resource string
 * arrays, and SAVE writes the current playlist to a file. Results are shared through the static
 * currentPlaylist and announced as local broadcasts. Each phase is stored as a status name in
 * shared preferences, so the static is* helpers can query it from any ContextWrapper. A CANCEL
 * intent is caught in onStartCommand before it is queued, so it can flag work the worker thread is
 * still running. EXPAND acts on whatever an earlier LOAD or setCurrentPlaylist left in
 * currentPlaylist.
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
 * A service that asynchronously loads, expands and saves playlists. A playlist can be
 * loaded from a file, and then expanded into a full list of tracks from resource arrays.
 */

public class Radio195562_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it on
	 * success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError reports it, and
	 * onDestroy checks it so a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread in onStartCommand and read by the worker, hence volatile; it is
	 * never reset, so once set, later LOAD and EXPAND requests in this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Most recent loader, created by loadPlaylist or savePlaylist; kept in a field so
	 * onStartCommand and onDestroy can mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Obtained in onCreate; every broadcast goes through it, so results stay within the app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio195562_PlaylistManager() {
		super("Radio195562_PlaylistManager");
	}

	/** Creates an Intent to initiate playlist loading */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
			new Intent("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.action.LOAD", 
					null, context, Radio195562_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
		// without this extra falls back to one day in onHandleIntent.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist, or null when loading is cancelled, fails, is stale, finds no
	 * file or hits an IOException. On success it sets FRESH and hands the playlist to AudioService
	 * before the caller broadcasts it.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without touching the status, leaving
				// LOADING for onHandleIntent to resolve.
				if (loader.isCancelled() || loader.hasFailed())
					return result;

				// Age runs from the loader's timestamp to the moment loading started. For example,
				// start 10,000,000 and timestamp 9,000,000 give an age of 1,000,000 ms, which is
				// stale only if the limit is below that; a timestamp after start makes the age
				// negative, which also counts as stale.
				long age = start - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// too old, or dated in the future -- stale playlist
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// A missing file gets its own status; this catch has to stay ahead of the
				// IOException one, because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return result;
	}

	/**
	 * Reads the status stored by setStatus, so any component can learn the service's phase without
	 * binding to it; returns UNKNOWN when nothing is stored, and valueOf throws
	 * IllegalArgumentException for a string that is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
			contextWrapper.getSharedPreferences(
					"com.renbelix.narodnamuzika.Radio195562.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = 
				PlaylistStatus
					.valueOf(prefs.getString(
							"STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	/**
	 * Returns the prefix of this service's actions and broadcasts.
	 * @return the action prefix
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195562.PlaylistManager.";
	}

	/**
	 * Seeds the playlist that a later EXPAND or SAVE will act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a loader that wraps the playlist. A null playlist or a null or empty filename
	 * goes straight to the failure path. Any failure, including an IOException, ends as
	 * ERROR_SAVING plus an error broadcast; success sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlistToSave, 
			final String filename) {
		boolean success = false;

		if (playlistToSave != null && filename != null && !"".equals(filename)) {			
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// success is set only after save returns, so an exception from save leaves it false.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
		}
	}

	/**
	 * Every change is written with commit, which stores it synchronously, so readStatus in another
	 * component sees it as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = 
			getSharedPreferences(
					"com.renbelix.narodnamuzika.Radio195562.PlaylistManager",
					Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name, so callers must call setStatus first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// broadcast an error with the current status
		Intent broadcast = new Intent();
		broadcast.setAction("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the stored status, not the in-memory field, so they work from outside the
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING);
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, because every broadcast path dereferences it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any pending or running load or expansion is
		// cancelled as the service goes away.
		if (status !=  PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time and dispatches on the action string; CANCEL
	 * also arrives here but does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		final String filename;
		final long maxAgeMillisecs;
		final Playlist loadedPlaylist;
		Playlist expandedPlaylist;

		if ("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.action.LOAD".equals(action)) {			
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
			maxAgeMillisecs = 
				intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if (filename != null && !"".equals(filename)) {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Checked after loading because onStartCommand can set these flags while the load
			// runs; cancellation wins even over a loaded playlist.
			if (cancelled || loader != null && loader.isCancelled() 
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					// not cancelled and loaded; broadcast it
					Intent broadcast = new Intent();
					broadcast.setAction("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Published before the broadcast is sent, so receivers that call
					// getCurrentPlaylist see the new playlist.
					Radio195562_PlaylistManager.currentPlaylist = loadedPlaylist;
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else {
				// not loaded; broadcast error
				Intent broadcast = new Intent();
				broadcast.setAction("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
				// or still LOADING when the loader reported failure.
				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
		} else if ("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpanding = false;
			// Local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist in the
			// middle of an expansion.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlistToExpand.id;
			final int filesId, titlesId, descrsId, typesId;
			// Missing ids default to 0, and getStringArray then throws NotFoundException, which
			// ends as ERROR_EXPANDING.
			filesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
			descrsId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			typesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String expandedFilename = 
				intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
			// An empty filename keeps saveAfterExpanding false; a null filename still lets the
			// flag through, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(expandedFilename))
				saveAfterExpanding = 
					intent.getBooleanExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				expandedPlaylist = null;
				return;
			} else if (playlistToExpand != null) {
				Resources r = getResources();
				String[] files = null;
				String[] titles = null;
				String[] descrs = null;
				String[] typesStrs = null;
				if (r != null) {
					expander = 
						new Playlist.PlaylistExpander(
								playlistToExpand.id, 
								playlistToExpand.name);
					if (expander != null) {
						try {
							files = r.getStringArray(filesId);
							titles = r.getStringArray(titlesId);						
							descrs = r.getStringArray(descrsId);						
							typesStrs = r.getStringArray(typesId);

							// Metadata is copied from the source so the expanded playlist keeps
							// it; only the id and name go through the constructor.
							expander.author = playlistToExpand.author;
							expander.category = playlistToExpand.category;
							expander.description = playlistToExpand.description;
							expander.creator = playlistToExpand.creator;
							expandedPlaylist = 
								expander.expand(files, titles, descrs, typesStrs).build();
						} catch (Resources.NotFoundException e) {
							// missing track data ends as ERROR_EXPANDING
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			} else {
				expandedPlaylist = null;
			}

			// Cancellation is checked before the result, so a cancel during expand discards any
			// playlist that was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				//let the AudioService know we have expanded URLs
				AudioService.onPlaylistExpanded(playlistToExpand);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// we're actually here only if expandedPlaylist != null
			if (expandedPlaylist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				currentPlaylist = expandedPlaylist;
				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}

			// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then to
			// SAVED or ERROR_SAVING.
			if (saveAfterExpanding) {
				savePlaylist(expandedPlaylist, expandedFilename);
			}			
		} else if ("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist takes its failure path and reports
			// ERROR_SAVING.
			final Playlist playlistToSave = currentPlaylist;
			filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
			savePlaylist(playlistToSave, filename);
		} else if ("com.renbelix.narodnamuzika.Radio195562.PlaylistManager.action.CANCEL".equals(action)) {
			// already handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled on the main thread before queuing, since the worker may be busy with the very
		// request being cancelled. It flags the worker, cancels the active loader and expander,
		// and stops the service; the intent still goes to super, so it is queued and later reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && "com.renbelix.narodnamuzika.Radio195562.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
