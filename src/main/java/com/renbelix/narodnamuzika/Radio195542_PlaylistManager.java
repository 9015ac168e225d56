/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Cancel requests skip that queue: onStartCommand
 * handles them on the main thread by setting a flag and cancelling the active loader or expander.
 * onHandleIntent checks for cancellation again after the long steps. Each step's PlaylistStatus is
 * kept in a field and also written to SharedPreferences, so other components can poll it through
 * readStatus and the isX helpers. The static currentPlaylist is shared by all three actions: load
 * fills it, expand reads and then replaces it, and save writes it out.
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

public class Radio195542_PlaylistManager extends IntentService {
	
	// The most recently loaded or expanded playlist.
	private static Playlist currentPlaylist = null;
	
	/**
	 * Request actions matched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195542.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195542.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195542.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195542.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions, sent through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195542.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195542.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195542.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195542.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys used on request intents; FILENAME, STATUS and PLAYLIST_ID are also set on
	 * outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	
	// Static helper method to create an Intent which can be used to start a LOAD action on this class.
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio195542_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check; without this extra,
		// onHandleIntent would use a one-day default.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	/**
	 * Also the name of the SharedPreferences file that setStatus writes and readStatus reads, with
	 * the status stored under the STATUS key.
	 */
	private static final String PLAYLISTMANAGER_KEY_PREFIX = "com.renbelix.narodnamuzika.Radio195542.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	// Return this class' key prefix.
	public static String getPrefix() {
		// For example, it yields the prefix followed by a single dot, ready for appending a key
		// name.
		return PLAYLISTMANAGER_KEY_PREFIX + ".";
	}
	
	// Helper methods for reading the status value
	
	// Read & return the PlaylistStatus value from local storage.
	static PlaylistStatus readStatus(ContextWrapper c) {
		// UNKNOWN is returned until setStatus has stored a value at least once.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// Get the status from SharedPreferences:
		SharedPreferences prefs = c.getSharedPreferences(PLAYLISTMANAGER_KEY_PREFIX, Context.MODE_PRIVATE);
		if ((null != prefs) && (prefs.contains(STATUS))) {
			// Stored values come only from setStatus as status.name(), so valueOf turns them back
			// into the same constant.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	// Simplified methods for explicitly checking for specific combinations of status-es:
	
	static boolean isExpanding(ContextWrapper c) {
		// These read the persisted value, so they report the last status set by any run of the
		// service, even after it has stopped.
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// End helper methods for reading the status value

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader unless it is saving, and cancel the expander.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	public Radio195542_PlaylistManager() {
		// Name given to the worker thread.
		super("Radio195542_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Handle a load, expand or save request.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 = 86,400,000 ms, which is one day; it applies only when the extra
				// is absent.
				final long maxFileAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24*60*60*1000));
				// A null or empty filename ends as ERROR_LOADING; broadcastError adds the filename
				// extra only when it is not null.
				if ((null == filename) || ("".equals(filename))) {
					// Missing required filename param
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, and
					// leaves LOADING when the loader reports failure or cancellation without
					// throwing.
					Playlist playlist = this.loadPlaylist(filename, maxFileAgeMilliSecs);
					
					// Checked after the load because a cancel can arrive on the main thread while
					// it runs; a cancel wins even if a playlist came back.
					if (cancelled || ((null != this.playlistLoader) && this.playlistLoader.isCancelled()) || ((null != this.playlistExpander) && this.playlistExpander.isCancelled())) {
						// Cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (null != playlist) {
						// The playlist has now been loaded (fresh, not stale).
						// Broadcast a 'playlist loaded' message so that any listener can act upon it.
						if (null != playlist) {			// Playlist loaded properly. OK to broadcast.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success; the status stays FRESH as set by
							// loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Something went wrong and the playlist was NOT loaded.
						// Broadcast a 'playlist not loaded' message.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Tells receivers the cause: for example STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the loader failed without an exception.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);	
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the currentPlaylist.
				Playlist origPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistID = null;
				if (null != origPlaylist) {
					playlistID = origPlaylist.id;
					// Missing ids default to 0, which is not a valid resource, so getStringArray
					// throws NotFoundException and the request ends as ERROR_EXPANDING.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and filename is not the empty
					// string; savePlaylist then turns a null filename into ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// An early cancel skips reading resources, and the return skips every later
					// broadcast.
					if (cancelled) {
						// Cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPlaylist.id);
						return;
					} else if (null != origPlaylist) {
						Resources resources = this.getResources();
						if (null != resources) {
							// Stored in the field so that onStartCommand or onDestroy can cancel
							// it while expand runs.
							this.playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (null != this.playlistExpander) {
								try {
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
								
									// Metadata that the constructor does not take is copied over
									// before expanding.
									this.playlistExpander.description = origPlaylist.description;
									this.playlistExpander.category = origPlaylist.category;
									this.playlistExpander.author = origPlaylist.author;
									this.playlistExpander.creator = origPlaylist.creator;
								
									expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// missing track data ends as ERROR_EXPANDING
									expandedPlaylist = null;
								}
							}
						}
					}
					
					// Now, check again whether the expansion has been cancelled, and handle that if necessary:
					if ((null != this.playlistExpander) && this.playlistExpander.isCancelled()) {
						// Cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The id was taken from origPlaylist before expanding, so the error can
						// still name the playlist.
						this.broadcastError(null, playlistID);
					} else if (null != expandedPlaylist) {
						
						// The playlist has now been expanded.
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// Inform the AudioService of the expansion as well.
						AudioService.onPlaylistExpanded(origPlaylist);
						
						if (null != expandedPlaylist) {			// Playlist succesfully expanded.
							// Broadcast a 'playlist expanded' message so that any listener can act upon it.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before receivers hear
							// about it.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING and then
							// SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Expansion failed.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistID);
					}
				} else {
					// Must be expanding based on a loaded Playlist!
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With a null currentPlaylist or filename, nothing is written and ERROR_SAVING is
				// broadcast.
				this.savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Do not set 'cancelled = true' here; this just gets handled in the onStartCommand method
			}
		}
	}
	
	/**
	 * Volatile because onStartCommand sets it on the main thread and onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle ACTION_CANCEL right away, since onHandleIntent runs on a worker thread.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (null != this.playlistLoader) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != this.playlistExpander) {
				this.playlistExpander.cancel();
			}
			// super still queues the intent, but onHandleIntent does nothing for ACTION_CANCEL.
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	// Load the playlist from the given file; returns null if it is stale, missing or could not be read.
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		// Kept in the field so a cancel from the main thread can reach the loader during load.
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (null != this.playlistLoader) {
			try {
				// The time is read before loading, so time spent loading does not count toward
				// staleness.
				long now = System.currentTimeMillis();
				
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					long mostRecentModifiedDate = this.playlistLoader.timestamp;
					// For example, a file timestamped 1,000 ms before now with a one-day limit
					// gives 1,000 <= 86,400,000, which is fresh; a timestamp after now gives a
					// negative value, which is stale.
					long staleness = now - mostRecentModifiedDate;
					
					// A limit of 0 or less accepts any age.
					if ((maxAgeMilliSecs <= 0) || ((staleness >= 0) && (staleness <= maxAgeMilliSecs))) {
						result = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						// Inform the AudioService of the loaded playlist.
						AudioService.onPlaylistLoaded(result);
					} else {
						// Loaded playlist is stale. Return null.
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Mirrors the persisted value and is read by onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread replaces these while main-thread callbacks cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);

			// A loader wrapping the playlist does the writing; with the status at SAVING,
			// onDestroy will not cancel it.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null != this.playlistLoader) {
				try {
					this.playlistLoader.save(this, filename);
					// Set only if save returned without throwing.
					saved = true;
					this.setStatus(PlaylistStatus.SAVED);
					
					// Broadcast a 'playlist saved' message so that any listener can act upon it.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					
				} catch (IOException e) {
					// Something went wrong, do nothing
					e.printStackTrace();
				}			
			}
		}

		// Covers both rejected input and a failed write.
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// commit() writes synchronously, so readStatus in other components sees the new value as
		// soon as this returns.
		SharedPreferences prefs = this.getSharedPreferences(PLAYLISTMANAGER_KEY_PREFIX, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editorPrefs = prefs.edit();
			if (null != editorPrefs) {
				editorPrefs.putString(STATUS, status.name());
				editorPrefs.commit();
			}
		}
	}
	
	/**
	 * Sends the current status so receivers can tell the cause; filename and playlist id are added
	 * only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				
		if (null != filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (null != playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}
}
