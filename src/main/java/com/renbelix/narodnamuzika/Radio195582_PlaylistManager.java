/*
 * Runs playlist loading, expansion from string-array resources and saving as queued intents,
 * handled one at a time on the IntentService worker thread, while a CANCEL intent is caught early
 * on the main thread in onStartCommand. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can read it through the static readStatus
 * helpers. A loaded or expanded playlist becomes the process-wide current playlist. Outcomes go
 * out as local broadcasts: loaded, not loaded, expanded, saved or error. Expansion builds on the
 * current playlist, so it fails with ERROR_EXPANDING unless an earlier load, expansion or
 * setCurrentPlaylist call has set one.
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

public class Radio195582_PlaylistManager extends IntentService {
	static private final String PREFIX = "com.renbelix.narodnamuzika.Radio195582.PlaylistManager.";
	static public String getPrefix() {
		return PREFIX;
	}
	/**
	 * Static, so it outlives each service instance and is the single playlist shared by the load,
	 * expand and save actions and by outside callers of getCurrentPlaylist.
	 */
	static private Playlist loadedPlaylist = null;
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	static final void setCurrentPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxage
	 * > 0, so a file of any age loads.
	 */
	static final Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195582_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
		
	}
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	public Radio195582_PlaylistManager() {
		super("Radio195582_PlaylistManager");
	}

	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Falls back to UNKNOWN when no status has been stored yet; since setStatus persists the
	 * value, any context in the process can read it, not only the service.
	 */
	static final PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195582.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static final boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	static final boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static final boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is set first so broadcasts built right after carry the new status; commit writes
	 * synchronously, so a readStatus call made after this returns sees it.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.renbelix.narodnamuzika.Radio195582.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so only loads are cut short
		// here; a pending or running expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null  &&  (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null  &&  (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so cancellation takes effect while the worker is still busy
		// with an earlier intent; the CANCEL intent is still passed on and reaches onHandleIntent,
		// where it does nothing.
		if (intent != null  &&  "com.renbelix.narodnamuzika.Radio195582.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A missing extra means a 24-hour limit (86400000 ms); intents from
				// createLoadIntent carry 0, which disables the check.
				long maxage = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null  &&  !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxage);
					// Cancellation is checked after loadPlaylist returns, so even a playlist that
					// did load is dropped and reported as CANCELLED_LOADING.
					if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcast = new Intent();
								bcast.setAction("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so receivers of PLAYLIST_LOADED that call
								// getCurrentPlaylist get this playlist.
								setCurrentPlaylist(playlist);
								bcast.putExtra  ("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								bcast.putExtra  ("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(bcast);
								/*
								 * Stop here! Do not automatically expand the playlist.
								 */
							}

						}
						else {
							// Could not load playlist from the filesystem.
							// This is not treated as an error, so a PLAYLIST_NOT_LOADED
							// broadcast is sent instead of an ERROR broadcast.
							Intent bcast = new Intent();
							// The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING
							// from loadPlaylist, or still LOADING when the loader failed without
							// throwing.
							bcast.setAction("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							bcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(bcast);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist base = getCurrentPlaylist();
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = base.id;
					Playlist pl = null;
					// An absent resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so the expansion then ends as ERROR_EXPANDING.
					int filesResId        = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",        0);
					int titlesResId       = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",       0);
					int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId   = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
					String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, e.g. filename null with the flag true gives save
					// = true, and savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Only a CANCEL seen before expansion starts is caught here; an expander
					// cancelled during expand is caught below through isCancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					}
					else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (expander != null) {
								try {
									String[] files        = res.getStringArray(filesResId);
									String[] titles       = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes   = res.getStringArray(trackTypesResId);
									// The expanded playlist reuses the base playlist's metadata.
									expander.description    = base.description;
									expander.author = base.author;
									expander.category = base.category;
									expander.creator       = base.creator;
									pl = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e) {
									// missing track data ends as ERROR_EXPANDING
									pl = null;
								}
							}
						}
					}
					// Checked before pl, so a cancelled expansion is reported as cancelled even if
					// expand returned a playlist.
					if (expander != null  &&  expander.isCancelled()) {
						// Expander has been cancelled; don't proceed.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the current playlist is replaced,
							// and the save runs only after PLAYLIST_EXPANDED has been sent.
							AudioService.onPlaylistExpanded(base);
							if (pl != null) {
								Intent bcast = new Intent();
								bcast.setAction("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(pl);
								bcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", pl.id);
								broadcastManager.sendBroadcast(bcast);
							}
							if (save) {
								savePlaylist(pl, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null current playlist or a null or empty
				// filename ends as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.action.CANCEL".equals(action)) {
				// will be handled in onStartCommand(Intent, int, int), above
			}
		}
	}

	/**
	 * Returns a playlist only when the load finished without cancellation or failure and its age
	 * is acceptable; otherwise it returns null, with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged for a cancelled or failed loader.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()  &&  !loader.hasFailed()) {
					// now is taken before the load; e.g. now = 10000 and a timestamp of 12000 give
					// age = -2000, which counts as stale, and with maxage 5000 a timestamp of 4000
					// gives age 6000, also stale.
					final long age = now - loader.timestamp;
					if (maxage > 0  &&  (age < 0  ||  age > maxage)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	
	
	/**
	 * Replaces the loader with one wrapping p, so a CANCEL acts on the save; success returns early
	 * after the PLAYLIST_SAVED broadcast, while bad arguments or an IOException fall through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, final String filename) {
		if (p != null  &&  filename != null  &&  !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcast = new Intent();
				bcast.setAction("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(bcast);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * STATUS is read from the field, so callers set the status first; filename and playlistId are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}

}
