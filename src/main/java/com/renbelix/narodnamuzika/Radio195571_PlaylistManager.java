/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from the current one plus four string-array resources, and SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in the status field and in
 * private shared preferences under the key STATUS, which the static readStatus and is... helpers
 * read from any context. Results go out as local broadcasts that carry filename, playlist id or
 * status extras. The static currentPlaylist links the actions: a successful LOAD or EXPAND
 * replaces it, and EXPAND and SAVE read it, so one of those or setCurrentPlaylist must run first.
 * CANCEL is handled in onStartCommand on the main thread while the worker may still be busy.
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

public class Radio195571_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance of the service and by static callers; holds the last playlist
	 * loaded, expanded or set through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these as
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a CANCEL intent and never reset in this class, so later LOAD and EXPAND intents
	 * handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate; every broadcast goes through it, so they stay inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio195571_PlaylistManager() {
		super("Radio195571_PlaylistManager");
	
		// Only the field starts as UNKNOWN; the stored preference keeps whatever an earlier run
		// wrote until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD intent for startService with max age 0, while a LOAD intent without that extra
	 * gets 86400000 ms, one day, in onHandleIntent.
	 */
	static Intent createLoadIntent(Context applicationContext, String playlistFilename) {
		Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.action.LOAD", null, applicationContext, Radio195571_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
		
		return intent;
	}

	/**
	 * Returns the loaded playlist or null; stale, missing and unreadable files set STALE,
	 * NOT_FOUND or ERROR_LOADING, while a cancelled or failed loader sets no status and leaves
	 * LOADING in place.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Kept in the field, not a local, so a CANCEL arriving on the main thread can reach this
		// loader while load() runs.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before load() so the age is measured from when loading began.
				long start = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: start 100000 and loader.timestamp 40000 give age 60000, fresh under
					// a max age of 86400000; a timestamp later than start gives a negative age,
					// which also counts as stale when the check is on.
					long age = start - loader.timestamp;

					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
					
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ffe) {
				// Caught before IOException, its superclass, so a missing file ends as NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	/**
	 * Returns UNKNOWN when the preference was never written; valueOf throws
	 * IllegalArgumentException if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This file and key must match setStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195571.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}
	
	/**
	 * Matches the start of this service's action and broadcast names; the extra keys use a
	 * different prefix without the Radio195571 segment.
	 */
	static public String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195571.PlaylistManager.";
	}

	/**
	 * Lets other components supply the playlist that EXPAND and SAVE work on; nothing is written
	 * to disk here.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save() ends as
	 * ERROR_SAVING with an ERROR broadcast instead of PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean saved = false;

		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			// Set here as well because the EXPAND path calls this method without passing through
			// the SAVE branch.
			setStatus(PlaylistStatus.SAVING);
	
			// Replaces the loader field, so a later CANCEL or onDestroy sees this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);

					setStatus(PlaylistStatus.SAVED);

					saved = true;
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);

					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
		
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is on disk before the next step runs;
	 * the field copy is what broadcastError and the NOT_LOADED broadcast send.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio195571.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
	
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
			
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so setStatus must be called first; filename and id extras
	 * are added only when not null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

		if (playlistFilename != null) {
			broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status, not an instance field, so they work from other components
	 * while the service runs or after it stops; a status left from an earlier run also counts.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtained here rather than in the constructor, where the service has no base context yet.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled; otherwise a pending or running loader and expander are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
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
			final String action = intent.getAction();
			
			if ("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing.
				final long maxAgeMillisecs = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a CANCEL overrides even a
					// successful load; a null result broadcasts PLAYLIST_NOT_LOADED with the
					// status loadPlaylist left.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed load keeps the previous
							// current playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
							broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so the whole expansion works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist != null) {
					Playlist playlist = null;

					Resources res = null;

					final String playlistId = sourcePlaylist.id;
					// A missing resource id defaults to 0, for which getStringArray throws
					// Resources.NotFoundException, ending as ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// With a null filename and the flag set, saving is still tried and
					// savePlaylist ends as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						res = getResources();

						if (res != null) {
							// Only id and name go to the constructor; description, author,
							// category and creator are copied before expand() so the result keeps
							// them.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

							if (expander != null) {
								try {
									String[] files = res.getStringArray(filesResId); 
									String[] titles = res.getStringArray(titlesResId); 
									String[] descriptions = res.getStringArray(descriptionsResId); 
									String[] trackTypes = res.getStringArray(trackTypesResId); 

									expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									expander.creator = sourcePlaylist.creator;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException nfe) {
									// missing track data ends as ERROR_EXPANDING
									playlist = null;
								}
							}
						}
					}

					// Checked before the result, so a cancel during expand() wins over a built
					// playlist.
					if (expander != null && expander.isCancelled()) { // task was cancelled while it was running 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the source playlist, not the expanded one, before the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the EXPANDED broadcast, so listeners hear of the expansion
						// even if the save then fails.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist the error broadcast carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds now; a null playlist ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
			} else if ("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches work
	 * already running on the worker thread; the CANCEL intent is still queued and does nothing in
	 * onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
			
				// stopSelf() leads to onDestroy, which repeats the cancel checks.
				stopSelf();
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}
}
