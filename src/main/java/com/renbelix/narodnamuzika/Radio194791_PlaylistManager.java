/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. LOAD reads a playlist from a file, checks its
 * age, and stores it in the static currentPlaylist. EXPAND builds a fuller playlist from that
 * static value plus four string-array resources, and may then save it; SAVE writes currentPlaylist
 * to a folder. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static readStatus helpers can report progress to other components. CANCEL is
 * caught in onStartCommand before it is queued, so it can stop a loader or expander that is
 * already running.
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

public class Radio194791_PlaylistManager extends IntentService {
	/**
	 * These are held in fields, and volatile, so onStartCommand and onDestroy on the main thread
	 * can cancel the loader or expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value written to shared preferences; broadcastError and the not-loaded broadcast
	 * read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so EXPAND and SAVE work on whatever LOAD, EXPAND or setCurrentPlaylist last stored
	 * here, even across service instances, and other classes read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never reset, so for the life of this instance later LOAD
	 * handling reports CANCELLED_LOADING, and EXPAND of an existing playlist stops with
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Radio194791_PlaylistManager() {
		super("Radio194791_PlaylistManager");
	}

	/**
	 * Builds the explicit intent for a LOAD of the given file; because it stores a max age of 0, a
	 * playlist loaded through it is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, final String filepath) {
		Intent intent = new Intent(
				"com.renbelix.narodnamuzika.Radio194791.PlaylistManager.action.LOAD",
				null,
				context,
				Radio194791_PlaylistManager.class
		);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filepath);
		// A maximum age of 0 disables the staleness check:
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished, was not cancelled, and passes the age
	 * check. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
	 * the status unchanged when the loader reports cancellation or failure without throwing.
	 */
	private Playlist loadPlaylist(final String source, final long maxAgeMillis) {
		// Synchronously load from the specified source; this method blocks.
		Playlist loadedPlaylist = null;
		// Stored in the field before loading, so a CANCEL arriving mid-load can mark this loader
		// cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) try {
			// Get time to compare to playlist time:
			long now = System.currentTimeMillis();
			// Load playlist from source:
			playlistLoader.load(this, source);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) { // if loaded and not cancelled...
				long loaderPlaylistMillis = playlistLoader.timestamp;
				boolean neverExpires = maxAgeMillis <= 0;
				// Example: with maxAgeMillis 500, now 1000 and timestamp 400, the age is 600, over
				// the limit, so the result is STALE. A timestamp of 1200 gives an age of -200,
				// which also fails and is STALE.
				if (neverExpires // expire check not requested
						|| (now - loaderPlaylistMillis >= 0 // current time is not earlier
						&& now - loaderPlaylistMillis <= maxAgeMillis // current time is within maxAgeMillis
				)) {
					loadedPlaylist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent decides whether to broadcast
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * With no stored value this returns UNKNOWN; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio194791.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

    /**
     * This is the prefix of the action and broadcast names. The extra keys use the shorter
     * ...PlaylistManager. prefix instead, so this method can't build them.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio194791.PlaylistManager.";
    }

    /**
     * Lets other classes seed the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty folder, becomes ERROR_SAVING with an error broadcast.
     * Otherwise the playlist is saved through a fresh loader that wraps it, and PLAYLIST_SAVED is
     * broadcast with the folder under the FILENAME extra.
     */
    private void savePlaylist(final Playlist playlist,
                              final String folder) {
        boolean success;
        if (playlist == null || folder == null || "".equals(folder))
            success = false;
        else {
            setStatus(PlaylistStatus.SAVING);
            // Because this loader sits in the field while status is SAVING, onDestroy leaves it
            // running.
            playlistLoader = new Playlist.PlaylistLoader(playlist); // replaces the one created in loadPlaylist(), if any
            if (playlistLoader == null)
                return;
            else {
                success = true;
                try {
                    playlistLoader.save(this, folder);
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            // Broadcast saved playlist
            final Intent bc = new Intent();
            bc.setAction("com.renbelix.narodnamuzika.Radio194791.PlaylistManager.broadcast.PLAYLIST_SAVED");
            bc.addCategory(Intent.CATEGORY_DEFAULT);
            // Put saved playlist file name in intent:
            bc.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", folder);
            broadcastManager.sendBroadcast(bc);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // No playlist ID is passed, so the error broadcast carries only the status and the
            // folder.
            broadcastError(folder, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus() call right after this sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio194791.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast carrying the current status name, so callers set the status first
	 * to give receivers the reason. A null folder or ID is simply left out of the extras.
	 */
	private void broadcastError(final String folder,
								final String playlistId) {
		// Broadcast current status.
		final Intent bc = new Intent();
		bc.setAction("com.renbelix.narodnamuzika.Radio194791.PlaylistManager.broadcast.ERROR");
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		// Put status name in intent:
		bc.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (folder != null)
			bc.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", folder);
		if (playlistId != null)
			bc.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(bc);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These static checks read the persisted status rather than the field, so any ContextWrapper
	 * can use them without a reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path in onHandleIntent and savePlaylist depends on this instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked CANCELLED unless a save is in progress, so
		// destroying the service doesn't cut a save short; a running or pending expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING // don't interrupt saving
				&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending())
		)
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending())
		)
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194791.PlaylistManager.action.LOAD".equals(action)) {
				// Load playlist:
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Intents without this extra get a 24-hour limit, while createLoadIntent always
				// supplies 0, which disables the check.
				final long maxPlaylistAgeMillis = intent.getLongExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
				); // 24 h
				Playlist playlist;
				// A missing or empty file name fails at once with ERROR_LOADING; this path sends
				// no PLAYLIST_NOT_LOADED broadcast.
				if (file == null || "".equals(file)) {
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {
					playlist = loadPlaylist(file, maxPlaylistAgeMillis); // synchronous

					// Default to loaded
					boolean sendNotLoaded = false;
					// Cancellation is checked before the result, so a playlist loaded just before
					// a CANCEL is neither stored in currentPlaylist nor broadcast as loaded.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())
					) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(file, null);
					} else if (playlist == null)
						sendNotLoaded = true;
					else
						// Broadcast loaded playlist
						if (playlist != null) {
							Intent bc = new Intent();
							bc.setAction("com.renbelix.narodnamuzika.Radio194791.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bc.addCategory(Intent.CATEGORY_DEFAULT);
							// Point static accessor to loaded playlist:
							currentPlaylist = playlist;
							// Put loaded playlist file name in intent:
							bc.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", file);
							// Put loaded playlist ID in intent:
							bc.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(bc);
						} else
							sendNotLoaded = true;
					// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or LOADING when the loader failed without an exception.
					if (sendNotLoaded) {
						// Broadcast that the playlist was not loaded
						Intent bc = new Intent();
						bc.setAction("com.renbelix.narodnamuzika.Radio194791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						// Put status name in intent:
						bc.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						// Put source file name in intent:
						bc.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", file);
						broadcastManager.sendBroadcast(bc);
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio194791.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get current playlist from static member variable:
				final Playlist playlist = currentPlaylist;
				// The ID comes from the input playlist, so error broadcasts can name it even when
				// expansion fails.
				String expandedPlaylistID = null;
				if (playlist != null)
					expandedPlaylistID = playlist.id;
				// A missing resource ID defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException; that ends in ERROR_EXPANDING.
				final int playlistFilesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				final int playlistTitlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int playlistDescriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String file = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a file name that
				// is not empty.
				final boolean autoSave = !"".equals(file)
						&& intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist;
				// With no current playlist nothing is expanded, and the checks below report
				// ERROR_EXPANDING even when cancelled is set.
				if (playlist == null)
					expandedPlaylist = null;
				else if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistID);
					expandedPlaylist = null;
					// Returns at once, skipping the status checks below, so only one
					// CANCELLED_EXPANDING broadcast goes out.
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name
						);
						if (playlistExpander != null) {
							// Get name arrays:
							try {
								final String[] fileNames = resources.getStringArray(playlistFilesResId);
								final String[] titles = resources.getStringArray(playlistTitlesResId);
								final String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								// Copy playlist info to the expander:
								playlistExpander.creator = playlist.creator;
								playlistExpander.category = playlist.category;
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								expandedPlaylist = playlistExpander.expand(
										fileNames,
										titles,
										descriptions,
										types).build();
							} catch (Resources.NotFoundException e) {
								// missing track data: expandedPlaylist null gives ERROR_EXPANDING
								expandedPlaylist = null;
							}
						} else
							expandedPlaylist = null;
					} else
						expandedPlaylist = null;
				}
				// A cancel from CANCEL or onDestroy during expand wins over the result, whatever
				// expand returned.
				if (playlist != null && playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistID);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistID);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// Broadcast expanded playlist
					if (expandedPlaylist != null) {
						Intent bc = new Intent();
						bc.setAction("com.renbelix.narodnamuzika.Radio194791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						// Point static accessor to expanded playlist:
						currentPlaylist = expandedPlaylist;
						// Put expanded playlist ID in intent:
						bc.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(bc);
					}
					// Saving runs in this same worker call, after the EXPANDED broadcast, and
					// moves the status on to SAVING and then SAVED or ERROR_SAVING.
					if (autoSave) {
						savePlaylist(expandedPlaylist, file);
					}
				}
			} else if ("com.renbelix.narodnamuzika.Radio194791.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE uses the static currentPlaylist, so it saves whatever was last stored
				// there; with none set, it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME")
				);
			} else if ("com.renbelix.narodnamuzika.Radio194791.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still busy with earlier work. The CANCEL intent itself is still queued
		// by super and then ignored by onHandleIntent.
		if (intent != null && "com.renbelix.narodnamuzika.Radio194791.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Volatile, so the worker thread sees the change at its next check.
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf(); // request termination
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
