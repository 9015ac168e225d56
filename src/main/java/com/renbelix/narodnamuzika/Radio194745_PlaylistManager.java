/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a named playlist file, EXPAND
 * builds a fuller playlist from four string-array resources on top of the current playlist, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static query helpers can check progress
 * from any context. The loaded or expanded playlist is kept in a static field shared with other
 * components. Results go out as local broadcasts carrying filename, status and playlist id extras.
 * A CANCEL intent takes effect in onStartCommand on the main thread, so it can flag the running
 * loader or expander while onHandleIntent is still busy.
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

public class Radio194745_PlaylistManager extends IntentService {
	/**
	 * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast read
	 * it, so setStatus must run before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance; EXPAND and SAVE work on whatever an earlier
	 * LOAD, EXPAND or setCurrentPlaylist left here, and it is null until then.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so later intents handled by the same instance
	 * also see it.
	 */
	private volatile boolean cancelled;
	
	public Radio194745_PlaylistManager() {
		super("Radio194745_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so the file is parsed whatever
	 * its timestamp; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent loadIntent = new Intent(getPrefix() + "action.LOAD", null, context, Radio194745_PlaylistManager.class);
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistName);
		loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns the parsed playlist, or null when the load is stale, missing, throws, fails or is
	 * cancelled; the first three leave their reason in status, while a failed or cancelled loader
	 * leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAge) {
		Playlist newlyLoadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				// Taken before the load, so the age is measured from when the request started.
				long procIntentAt = System.currentTimeMillis();
				loader.load(this, playlistName);

				if (!loader.isCancelled() && !loader.hasFailed()) { // If not cancelled, then assume it's loaded
					long age = procIntentAt - loader.timestamp;

					// Example: with maxAge 86400000 a file whose timestamp is 90000000 ms old is
					// STALE and is never parsed; a future timestamp gives a negative age and is
					// also STALE; with maxAge 0 any age passes.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {  // If maxAge was restrictive and the playlist stale: don't even parse.
						setStatus(PlaylistStatus.STALE);
					} else {
						newlyLoadedPlaylist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before the caller stores currentPlaylist or
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(newlyLoadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newlyLoadedPlaylist;
	}

	/**
	 * Reads the status persisted by setStatus, so any context can check progress even when no
	 * service instance is running; a missing key gives UNKNOWN, and a stored string that is no
	 * PlaylistStatus name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio194745.PlaylistManager", Context.MODE_PRIVATE);

		if (settings != null) {
			if (settings != null && settings.contains("STATUS")) {
				result = PlaylistStatus.valueOf( settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
			}
		}

		return result;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.PLAYLIST_LOADED, so senders and receivers must build names the same way.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio194745.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null list, or a null or empty name, skips the write and goes straight to ERROR_SAVING, and
	 * an IOException ends there too; on success the SAVED broadcast is sent and the early return
	 * keeps the error path from running.
	 */
	private void savePlaylist(Playlist theList, String fileName) {
		if (theList != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(theList);

			if (loader != null) {
				try {
					loader.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		SharedPreferences settings;
		settings = getSharedPreferences("com.renbelix.narodnamuzika.Radio194745.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", s.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * The status extra is what tells receivers which failure happened, so callers set status
	 * first; a null filename or id is simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(getPrefix() + "broadcast.ERROR");
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result path sends through
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status, not the field, so callers outside the service can
	 * use them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// cancelled, and the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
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
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000, one day, and applies only when the extra is
				// absent.
				final long maxAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (playlistName != null && !"".equals(playlistName)) {
					Playlist newList = loadPlaylist(playlistName, maxAge);
					// Any of the three cancel signals wins over the result, even when newList was
					// loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					} else {
						if (newList == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra carries the reason loadPlaylist left, such as
							// NOT_FOUND, STALE or ERROR_LOADING, or LOADING after a failed loader.
							notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistName);
							broadcastManager.sendBroadcast(notLoadedIntent);
						} else {
							if (newList != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast so receivers calling
								// getCurrentPlaylist already get the new list.
								currentPlaylist = newList;

								loadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistName);
								loadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", newList.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				{
					// A local copy, so a concurrent setCurrentPlaylist cannot change the base
					// partway through.
					final Playlist basePlaylist = currentPlaylist;
					if (basePlaylist != null) {
						final String basePlaylistId = basePlaylist.id;


						// A missing id defaults to 0, which makes getStringArray throw
						// NotFoundException and ends in ERROR_EXPANDING.
						int resFilenames = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
						int resTitles = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
						int resDescriptions = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int resTrackTypes = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						String saveFilename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
						// A null filename counts as non-empty here; savePlaylist then rejects it
						// with ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

						Playlist expandedPlaylist = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, basePlaylist.id);
							return;
						} else if (basePlaylist != null) {
							Resources res = getResources();

							if (res != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
								if (expander != null) {
									try {
										String[] filenames = res.getStringArray(resFilenames);
										String[] titles = res.getStringArray(resTitles);
										String[] descriptions = res.getStringArray(resDescriptions);
										String[] types = res.getStringArray(resTrackTypes);
										// Copies metadata from the base so the expanded playlist
										// keeps it; id and name were already passed to the
										// constructor.
										expander.creator = basePlaylist.creator;
										expander.author = basePlaylist.author;
										expander.description = basePlaylist.description;
										expander.category = basePlaylist.category;
										expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
									} catch (Resources.NotFoundException e) {
										// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
									}
								}
							}
						}

						// With no expander, or one not cancelled, the result decides; a cancelled
						// expander reports CANCELLED_EXPANDING even if expansion finished.
						if (expander == null || !expander.isCancelled()) {
							if (expandedPlaylist != null) {
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService receives the base playlist, not the expanded one.
								AudioService.onPlaylistExpanded(basePlaylist);

								if (expandedPlaylist != null) {
									Intent expandedIntent = new Intent();
									expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
									expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expandedPlaylist;
									expandedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

									broadcastManager.sendBroadcast(expandedIntent);
								}

								if (saveAfterExpanding) {
									// Saving runs in the same worker call, after the EXPANDED
									// broadcast, and moves status on to SAVED or ERROR_SAVING.
									savePlaylist(expandedPlaylist, saveFilename);
								}
							} else {
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, basePlaylistId);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					} else {
						// No current playlist to expand, so there is no id to report.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, filename);
			} else if ((getPrefix() + "action.CANCEL").equals(action)) {
				//  Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as CANCEL arrives, whereas onHandleIntent only sees
		// intents one by one after the current one returns.
		if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() with no start id stops the service even with intents still queued, and
			// onDestroy then cancels the loader and expander again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
