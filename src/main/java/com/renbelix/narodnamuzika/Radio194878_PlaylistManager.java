/*
 * An IntentService that loads, expands and saves the shared playlist on its worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast. The playlist lives in
 * the static currentPlaylist, so EXPAND and SAVE act on whatever an earlier LOAD or
 * setCurrentPlaylist left there. Each step writes a PlaylistStatus both to a field and to
 * SharedPreferences, which lets the static helpers answer from any context. CANCEL is handled in
 * onStartCommand on the main thread, where it flags and cancels the running loader or expander and
 * then stops the service.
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

public class Radio194878_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these from the main thread
	 * while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty,
	 * and can be shared through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist; 
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, otherwise the last value written by
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio194878.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
			return result;
		}
		return result;
	}
	
	/**
	 * Matches the start of the action and broadcast strings this service uses, including the
	 * trailing dot.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194878.PlaylistManager.";
	}

	/**
	 * Each of these helpers reads the stored status again, so it reflects the latest committed
	 * value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Commits synchronously so a readStatus call right after sees the new value, not an older one.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is read by broadcastError and onDestroy; the stored copy serves the static
		// helpers.
		status = newStatus;
		
		SharedPreferences preferences = getSharedPreferences("com.renbelix.narodnamuzika.Radio194878.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	public Radio194878_PlaylistManager() {
        super("Radio194878_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A default of 24 hours (86,400,000 ms) is used when the intent has no max-age
				// extra.
				long maxAgeMillisecs = 86400000L;
				maxAgeMillisecs = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns, so a cancel that arrives mid-load overrides
					// the FRESH status that loadPlaylist may already have set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so receivers that call getCurrentPlaylist see
								// the new playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					} else {
						// loading failed or the stored playlist was stale
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING when the loader reported failure without setting a
							// status.
							broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

			} else if ("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot taken once, so a setCurrentPlaylist during expansion does not change
				// the source.
				Playlist original = currentPlaylist;
				String originalId = null;
				if (original != null) {
					originalId = original.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Resources resources = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				
				// Any id left at 0 is not a valid resource, so getStringArray throws
				// NotFoundException and the expansion ends as ERROR_EXPANDING.
				filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", filesResId);
				titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
				descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
				trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
				String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null) {
							try {
								String[] audioItemFiles = resources.getStringArray(filesResId);
								String[] audioItemTitles = resources.getStringArray(titlesResId);
								String[] audioItemDescriptions = resources.getStringArray(descriptionsResId);
								String[] audioItemTypes = resources.getStringArray(trackTypesResId);
								expander.description = original.description;
								expander.author = original.author;
								expander.category = original.category;
								expander.creator = original.creator;
								playlist = expander.expand(audioItemFiles, audioItemTitles, audioItemDescriptions, audioItemTypes).build();
							} catch (Resources.NotFoundException e) {
								// missing track data leaves playlist null, reported as ERROR_EXPANDING
							}
						}
					}
				}
				// The expander can be cancelled from onStartCommand while expand runs, so this
				// check comes before the result is used.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the playlist as it was before expansion, not the expanded one.
					AudioService.onPlaylistExpanded(original);
					if (playlist != null) {
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original, so a later SAVE writes
							// the expanded form.
							currentPlaylist = playlist;
							broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					// save it?
					if (saveAfterExpanding) {
						// savePlaylist moves the status on to SAVED or ERROR_SAVING, so EXPANDED
						// is not the final stored status here.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
					return;
				}

			} else if ("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.action.CANCEL".equals(action)) {
			
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can reach work that is
			// already running on the worker thread.
			if ("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still queued and later reaches the empty CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Max age 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String storedPlaylistFilename) {
		Intent loadPlaylistIntent = new Intent("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.action.LOAD", null, context, Radio194878_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", storedPlaylistFilename);
		loadPlaylistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadPlaylistIntent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				long age = now - loader.timestamp;
				// 0 accepts the stored playlist regardless of its age
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saving loader (see savePlaylist), so this check
		// leaves a save running.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL or onDestroy during the save acts on this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The error broadcast always includes the current status name; filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.renbelix.narodnamuzika.Radio194878.PlaylistManager.broadcast.ERROR");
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
	
}
