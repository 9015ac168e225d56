/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Each step also writes a status
 * name to private shared preferences, so other components can poll it through readStatus and the
 * is... helpers without an instance. onHandleIntent picks a branch by action: a load stores its
 * result in the static currentPlaylist, and an expand builds a new playlist from that current one
 * plus resource arrays and may then save it. A cancel is seen early in onStartCommand on the main
 * thread, which flags the instance and cancels whichever loader or expander the fields hold.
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
 * IntentService for loading playlists, expanding them using resources and saving if needed.
 */
public class Radio195607_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix for every action and broadcast name; getPrefix returns it.
	 */
	public static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195607.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX 
			+ "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX 
			+ "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX 
			+ "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX 
			+ "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = ACTION_PREFIX 
			+ "broadcast.ERROR";

	/**
	 * Extra keys are used both in request intents and in the broadcasts this service sends.
	 */
	public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	/**
	 * A value of zero or less accepts a stored playlist of any age; when the extra is absent the
	 * load branch uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Name of the private preferences file; the status enum name is stored under
	 * PREFERENCES_STATUS.
	 */
	private static final String PREFERENCES = "com.renbelix.narodnamuzika.Radio195607.PlaylistManager";
	
	private static final String PREFERENCES_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance within the process; the load, expand and save
	 * branches and the static accessors all share it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing resets it, so once set every later load or expand handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load, save or expand request; onStartCommand and onDestroy read them from
	 * the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	public Radio195607_PlaylistManager() {
		super("Radio195607_PlaylistManager");
	}	
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio195607_PlaylistManager.ACTION_LOAD, 
				null, context, 
				Radio195607_PlaylistManager.class);
		intent.putExtra(Radio195607_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
		intent.putExtra(Radio195607_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader finishes without cancellation or failure and the
	 * data is young enough; otherwise it returns null. On cancel or silent failure the status is
	 * left unchanged, so it stays LOADING as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before the load, so time spent reading does not count toward the
				// age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((!playlistLoader.isCancelled()) && !playlistLoader.hasFailed()) {
					long age;
					age = currentTime - playlistLoader.timestamp;
					// With maxAge 86,400,000 ms, a timestamp 90,000,000 ms old gives STALE and
					// null. A timestamp in the future gives a negative age, which is stale unless
					// maxAge is zero or less.
					if ((maxAgeMilliseconds <= 0) || ((age >= 0) && (age <= maxAgeMilliseconds))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller broadcasts
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);						
					}
				} else {
					playlist = null;
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFERENCES_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the playlist that ACTION_EXPAND and ACTION_SAVE work on, without a load.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio195607_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveFailed = true;
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader lets onDestroy see this save and leave it alone while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				saveFailed = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// An IOException reaches here too, since saveFailed is cleared only after the saved
		// broadcast.
		if (saveFailed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}

	/**
	 * Updates the field and writes the name with commit, which blocks until stored, so readStatus
	 * in another component sees the change at once.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences sharedPreferences;

		this.status = status;

	    sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	    if (sharedPreferences != null) {
			SharedPreferences.Editor e = sharedPreferences.edit();
			if (e != null) {
				e.putString(PREFERENCES_STATUS, status.name());
				e.commit();
			}
	    }
	}

	/**
	 * Carries the current status so receivers can tell which failure happened; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Radio195607_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Radio195607_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Radio195607_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here because every broadcast below needs it; broadcasts stay within the app
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while a playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status.
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename;
		String expandedPlaylistId;

		if (intent != null) {
			action = intent.getAction();
			
			// LOADING is stored before the extras are checked, so even a missing filename passes
			// briefly through LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 × 60 × 60 × 24 = 86,400,000 ms.
				long defaultRefreshMilliseconds = 1000L * 60L * 60L * 24L; // 1 day
				long refreshMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultRefreshMilliseconds);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, refreshMilliseconds);
					// Success needs all three cancellation signals clear; if any is set the result
					// is reported as CANCELLED_LOADING, even when a playlist was read.
					if ((!cancelled) && ((playlistLoader == null) || (!playlistLoader.isCancelled())) && 
							((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								Radio195607_PlaylistManager.currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							// The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING when the loader was cancelled or failed without an
							// exception.
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(Radio195607_PlaylistManager.EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is reported as a loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String[] files, titles, descriptions;
				String[] trackTypes;
				Resources resources;
				Playlist playlist;
				boolean saveAfterExpanding;

				setStatus(PlaylistStatus.EXPANDING);
				
				// Cleared first so the error broadcasts below send a null id when there is no
				// current playlist.
				expandedPlaylistId = null;
				saveAfterExpanding = false;
				playlist = null;
				if (currentPlaylist != null) {
					expandedPlaylistId = currentPlaylist.id;
					// Missing ids default to 0, for which getStringArray throws
					// Resources.NotFoundException; the catch turns that into ERROR_EXPANDING.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still reads the save flag; savePlaylist then reports
					// ERROR_SAVING for it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								// The expander gets the id and name here; the other metadata is
								// copied from the current playlist below.
								playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
								if (playlistExpander != null) {
									try {
										files = resources.getStringArray(filesResId);
										titles = resources.getStringArray(titlesResId);
										descriptions = resources.getStringArray(descriptionsResId);
										trackTypes = resources.getStringArray(trackTypesResId);
										playlistExpander.creator = currentPlaylist.creator;
										playlistExpander.description = currentPlaylist.description;
										playlistExpander.author = currentPlaylist.author;
										playlistExpander.category = currentPlaylist.category;
										playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
									} catch (Resources.NotFoundException e) {
										// missing track data leaves playlist null, reported as ERROR_EXPANDING
									}
								}
							}
						}
					}
					
					// Don't process any more events if cancelled
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						// A cancel during expansion wins over a built playlist, which is then
						// discarded.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist that was current before expansion;
						// currentPlaylist becomes the expanded one only a few lines below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Radio195607_PlaylistManager.currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Runs after the expanded broadcast on the same thread, so the status
						// moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					// Without a current playlist there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored at once so isSavingOrExpanding is true before savePlaylist
				// checks its arguments.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				;
			}
		}
	}

	/* 
	 * Cancellation is handled here rather than in onHandleIntent, since a load or
	 * expand may already be running on the worker thread when the intent arrives.
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread while the worker may be busy. The flags set here are checked
			// once loadPlaylist or the expansion returns. The cancel intent still goes to super,
			// which queues it for onHandleIntent, where its branch does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
