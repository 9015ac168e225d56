/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Before and after each step it records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static readStatus helpers without binding to the service. A LOAD reads a
 * file through Playlist.PlaylistLoader and, on success, becomes the static current playlist; an
 * EXPAND needs that current playlist and builds a larger one from string-array resources,
 * optionally saving it; a SAVE writes the current playlist. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Radio194785_PlaylistManager extends IntentService {

	/**
	 * Static, so static callers and every instance share it; it is replaced after a successful
	 * load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The loader and expander fields hold the latest job so that onStartCommand and onDestroy, on
	 * the main thread, can cancel it while onHandleIntent runs it on the worker thread; hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	/**
	 * Set only by a CANCEL intent; checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written to preferences; broadcastError reads it for the STATUS extra,
	 * so setStatus has to run before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio194785_PlaylistManager() {
		super("Radio194785_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which applies only to positive
	 * values; without this extra the handler would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.action.LOAD", null, context, Radio194785_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale or throws; only a successful load
	 * sets FRESH and hands the playlist to AudioService. A cancelled or failed load leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time the read itself takes does not add
				// to the age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				} else {
					// Example: with maxAgeMillis 86400000, a timestamp 3600000 ms before timeNow
					// gives age 3600000 and is accepted; a timestamp after timeNow gives a
					// negative age and counts as stale, as does anything more than 86400000 ms
					// old.
					long age = timeNow - loader.timestamp;
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);		// set new playlist
					}
				}
			} catch (FileNotFoundException fex) {
				// A missing file gets its own NOT_FOUND status with no stack trace; this catch has
				// to stay ahead of the IOException one because FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iex) {
				iex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, giving UNKNOWN when none is stored. The stored
	 * text goes through valueOf, so it has to be the name of an existing PlaylistStatus constant,
	 * or an IllegalArgumentException is thrown.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String prefsName = "com.renbelix.narodnamuzika.Radio194785.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String prefStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(prefStatus);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194785.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

	/**
	 * Updates the field and persists the name with commit, which writes synchronously before
	 * returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		String name = "com.renbelix.narodnamuzika.Radio194785.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(name, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running on destroy so the file write is not cut short; in any
		// other status a pending or running loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Called on the worker thread, one queued intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;

				String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A missing max-age extra defaults to 86400000 ms, one day.
				long maxAgeMillis = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				// An empty or absent file name fails at once with ERROR_LOADING, and no load is
				// attempted.
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// A cancel flag set while loading overrides the result: even a playlist that did
				// load is reported as CANCELLED_LOADING, and currentPlaylist is left as it was.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// The not-loaded broadcast carries whatever status loadPlaylist left, such as
				// STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the causes apart.
				if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}

				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is swapped before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					loadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					loadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}

			} else if ("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				Playlist templatePlaylist = null;

				// Expansion needs a playlist already loaded or set through setCurrentPlaylist.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A missing resource id defaults to 0; getStringArray then throws
				// Resources.NotFoundException, which is caught below and ends as ERROR_EXPANDING.
				int filesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				// save playlist as and when expansion is complete
				String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A null file name passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(fileName)) &&
						intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// load template playlist with details of all combined files
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {

							try {
								String[] fileNames = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);

								// Metadata is copied from the current playlist so that the
								// expanded playlist keeps its description, author, category and
								// creator.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.creator = playlist.creator;

								templatePlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException e) {
								// missing track data leaves templatePlaylist null: ERROR_EXPANDING
							}
						}
					}
				}

				// Checked after building, because a CANCEL that arrives during expand flags the
				// expander through onStartCommand.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				if (templatePlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					newPlaylist = templatePlaylist;
					if (newPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in the load path.
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(expandedIntent);
					}

					// Saving follows the EXPANDED broadcast, so receivers hear of the new playlist
					// before PLAYLIST_SAVED or an ERROR_SAVING broadcast.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}

			} else if ("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or file name ends in
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));

			} else if ("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Checks its inputs, then writes through a new PlaylistLoader wrapping the playlist. Putting
	 * it in the loader field lets onDestroy find it, but onDestroy skips cancelling while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {

		if ((playlist == null) || (playlistFileName == null) || ("".equals(playlistFileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFileName);
				setStatus(PlaylistStatus.SAVED);

				// SAVED BROADCAST
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
				broadcaster.sendBroadcast(savedIntent);
			} catch (IOException iex) {
				iex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}

	/**
	 * Sends ERROR with the current status name; the file name and playlist id extras are added
	 * only when non-null, so receivers have to treat both as optional.
	 */
	private void broadcastError(String fileName, String templateId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		}
		if (templateId != null) {
			errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", templateId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can flag the job
	 * onHandleIntent is running right now. The intent still goes to super and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194785.PlaylistManager.action.CANCEL".equals(action)) {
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
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}
}
