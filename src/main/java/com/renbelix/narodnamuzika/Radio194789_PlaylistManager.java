/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist file,
 * expanding the current playlist with track data from string-array resources, and saving it. Each
 * job moves a status value that is kept in a field and also committed to private shared
 * preferences, so the static query methods can read it without a service instance. Results go out
 * as local broadcasts carrying the file name, playlist id or status. A loaded or expanded playlist
 * becomes the static current playlist before its broadcast is sent. A cancel request is acted on
 * in onStartCommand on the main thread, where it flags the last loader and expander while a job
 * may still be running.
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

public class Radio194789_PlaylistManager extends IntentService {

	// Prefix of the actions and of the preferences file name
	public static String getPrefix() { return "com.renbelix.narodnamuzika.Radio194789.PlaylistManager."; }

	// Extra keys used in intents
	static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";


	static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194789.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194789.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194789.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194789.PlaylistManager.action.CANCEL";

	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.renbelix.narodnamuzika.Radio194789.PlaylistManager.broadcast.ERROR";

	// Current playlist
	private static Playlist currentPlaylist = null;


	// Last status, also persisted in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//
	// Note: these hold the last created loader/expander so that they can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a cancel request; volatile so the worker thread sees it when it
	 * checks after loading or before expanding.
	 */
	private volatile boolean cancelled;
	
	// Broadcast manager
	private LocalBroadcastManager broadcastManager;


	public Radio194789_PlaylistManager() {
		super("Radio194789_PlaylistManager");
	}

	// Convenience functions for creating service requests =========================================

	static Intent createLoadIntent(Context context, String filename) {
		// Builds an explicit intent addressed to this service; putting 0 for the age overrides the
		// one-day default that onHandleIntent uses when the extra is absent.
		Intent loadIntent = new Intent(ACTION_LOAD, null,
				context, Radio194789_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: no age limit
		return loadIntent;
	}

	
	// Utility functions ===========================================================================
	
	/**
	 * Loads the requested playlist file.
	 * 
	 * @param filename the file to load
	 * @param maxAge the maximum age in milliseconds, or 0 for no limit
	 * @return a Playlist with the file's contents, or null if it couldn't be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before loading so a cancel arriving on the main thread can mark this
		// loader while load runs.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (null != loader) {
			try {
				// Load the playlist file
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed load returns null without touching the status, so it stays
				// LOADING; onHandleIntent then chooses between a cancel error and a not-loaded
				// broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
	
				// Check if playlist is too old
				long age = now - loader.timestamp;
				// A maxAge of 0 turns the check off. Example: now 10,000 and timestamp 4,000 give
				// an age of 6,000, which exceeds a maxAge of 5,000 and marks the file STALE; a
				// timestamp later than now gives a negative age and is also stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);

				// AudioService is notified here on the worker thread, before onHandleIntent sets
				// the current playlist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
				

			} catch (FileNotFoundException e) {
				// A missing file is only recorded as NOT_FOUND, while other I/O errors also print
				// a stack trace; either way null is returned, and unless a cancel was flagged
				// onHandleIntent sends NOT_LOADED with that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the value committed by setStatus, so callers outside the service get the last state
	 * even when no instance is running; UNKNOWN if nothing was stored, and valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences plhPrefs = ctxWrapper.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (plhPrefs != null && plhPrefs.contains("STATUS")) {
			thisStatus = PlaylistStatus.valueOf(plhPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return thisStatus;
	}

	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null || filename == null || "".equals(filename)) {
			// The status must be set before broadcastError, which copies the current status into
			// the intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
			return;
		}
		// On success the status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast; an
		// IOException gives ERROR_SAVING and an error broadcast instead.
		setStatus(PlaylistStatus.SAVING);

		// This replaces loader, so a cancel that arrives later targets the save.
		loader = new Playlist.PlaylistLoader(toSave);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);

			// Notify done
			setStatus(PlaylistStatus.SAVED);			
			Intent i = new Intent();
			i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field and commits synchronously, so a readStatus call after this returns sees
	 * the new value; the field feeds broadcasts and onDestroy, the stored value feeds the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String expandingPlaylistId) {
		// Notify the requestor that the request failed so they can stop displaying the progress animation
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell a cancel from a failure through this extra, for example
		// CANCELLED_EXPANDING versus ERROR_EXPANDING.
		i.putExtra(EXTRA_STATUS, status.name());
		
		// Load and save errors pass the file name, expand errors the playlist id; either may be
		// absent.
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandingPlaylistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
		}
		broadcastManager.sendBroadcast(i);
	}


	// Static public interface =====================================================================

	static Playlist getCurrentPlaylist() {
		// Shared by every instance and caller; replaced by successful load and expand jobs, and it
		// is what ACTION_SAVE writes out.
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other queries, reads the persisted status rather than the instance field, so it
	 * works from any component with a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus thisStatus = readStatus(ctxWrapper);

		if (thisStatus == PlaylistStatus.LOADING ||
				thisStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus thisStatus = readStatus(ctxWrapper);

		if (thisStatus == PlaylistStatus.SAVING ||
				thisStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static void setCurrentPlaylist(Playlist toSet) {
		currentPlaylist = toSet;
	}

	// Overridden methods ==========================================================================
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get a broadcast manager to send request complete notifications back to requestors
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a loader or expander that is still working, unless a save is in progress
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
			// Sets the state directly, the same way onStartCommand cancels a loader; during SAVING
			// the loader holds the playlist being saved and is left alone.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// The expander is cancelled whatever the status.
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default when the extra is missing is 86,400,000 ms, one day; createLoadIntent
			// sends 0, which disables the age check.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// load from file
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

				// The cancelled flag, or a cancelled loader or expander, wins over any result, so
				// even a loaded playlist is then discarded and not made current.
				if (cancelled ||
						(null != loader && loader.isCancelled()) ||
						(null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					// Notify that loading is done and set the current playlist

					if (null != loadedPlaylist) {
						// Notify requestor that the file has been loaded
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so a receiver calling getCurrentPlaylist sees the new
						// playlist.
						setCurrentPlaylist(loadedPlaylist); // set the loaded playlist as the currently playing one
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// Notify the requestor that the 'load' failed so they can stop displaying the progress animation
					Intent i = new Intent();
					i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader failed.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Pull out a copy of the active playlist
			final Playlist expandedPlaylist = currentPlaylist;
			if (null == expandedPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so error broadcasts carry the id the request started with.
			final String originalPlaylistId = expandedPlaylist.id;

			// Ids default to 0, which getStringArray rejects with Resources.NotFoundException,
			// landing in the catch below.
			int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes the empty-string test, so save may be true and savePlaylist
			// then reports ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// Expand it
			Playlist returnedPlaylist = null;
			// A cancel flagged before this point stops the job before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedPlaylist.id);
				return;
			} else {
				if (null != expandedPlaylist) {
					Resources res = getResources();
					if (null != res) {
						 // Stored in the field before expand runs so onStartCommand can cancel it
						 // mid-expansion; the playlist's descriptive fields are copied onto it so
						 // the built result keeps them.
						 expander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.name);
						 if (null != expander) {
							 try {
								 String[] files = res.getStringArray(filesArrayResId);
								 String[] titles = res.getStringArray(titlesArrayResId);
								 String[] descriptions = res.getStringArray(descriptionsArrayResId);
								 String[] trackTypes = res.getStringArray(trackTypesArrayResId);
								 expander.description = expandedPlaylist.description;
								 expander.author = expandedPlaylist.author;
								 expander.category = expandedPlaylist.category;
								 expander.creator = expandedPlaylist.creator;
								 returnedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							 } catch (Resources.NotFoundException e) {
								 // missing track data leaves returnedPlaylist null: ERROR_EXPANDING
							 }
						 }
					}
				}
			}
				
			// A cancelled expander is reported as a cancel even when build returned a playlist.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (returnedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (null != returnedPlaylist) {
					// Send the requestor that they've got a playlist
					Intent i = new Intent();
					i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the shared playlist before the broadcast, so receivers that look it
					// up get the expanded one.
					setCurrentPlaylist(returnedPlaylist); // reset the shared playlist to point to the expanded one
					i.putExtra(EXTRA_PLAYLIST_ID, returnedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				

				// Saving comes after the EXPANDED broadcast, so the status moves EXPANDED, SAVING,
				// then SAVED or ERROR_SAVING, and receivers get a separate SAVED or error
				// broadcast.
				if (save) {
					savePlaylist(returnedPlaylist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current when this intent reaches the worker thread; a
			// null current playlist ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the loader and expander
	 * while the worker may still be busy with an earlier job; the cancel intent is still passed to
	 * super and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				
				// After stopSelf, onDestroy repeats the cancellation for any loader or expander
				// still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
