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
 * An {@link IntentService} subclass that loads, expands and saves Playlists
 * in a background thread. Work is requested with Intents using ACTION_LOAD,
 * ACTION_EXPAND and ACTION_SAVE; ACTION_CANCEL cancels running work.
 * 
 * Results are reported to clients with local broadcasts, and the current
 * status of the manager is kept in shared preferences so that it can be read
 * with the static helper methods of this class.
 */
public class Radio194812_PlaylistManager extends IntentService {

	// Key of the playlist ID extra in broadcasts.
	private static final String EXTRA_PLAYLIST_ID = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	// Defines intent action to use to cause a loading task to begin.
	/**
	 * Loads a playlist from the file named in EXTRA_FILENAME. When done,
	 * ACTION_PLAYLIST_LOADED or ACTION_PLAYLIST_NOT_LOADED is broadcast.
	 */
	public static final String ACTION_LOAD = 
			getPrefix() + "action.LOAD";

	// Defines intent action to use to cause expanding of the current playlist to begin.
	/**
	 * Expands the current playlist with the tracks described by the string array
	 * resources given in EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
	 * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID. If
	 * EXTRA_SAVE_AFTER_EXPANDING is set, the result is saved to EXTRA_FILENAME.
	 */
	public static final String ACTION_EXPAND = 
			getPrefix() + "action.EXPAND";

	// Defines intent action to use to cause saving to start.
	/**
	 * Saves the current Playlist to the filename specified in EXTRA_FILENAME.
	 */
	public static final String ACTION_SAVE = 
			getPrefix() + "action.SAVE";

	// Defines intent action to use to cause a cancel of running playlist operations.
	/**
	 * Cancels a running load or expansion and stops the service.
	 */
	public static final String ACTION_CANCEL = 
			getPrefix() + "action.CANCEL";

	// Defines key used to specify the name of the playlist file to be loaded or saved in an Intent extra.
	/**
	 * Key used in an Intent to specify the name of the playlist file.
	 */
	public static final String EXTRA_FILENAME = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	
	/**
	 * A Long Intent Extra giving the maximum age, in milliseconds, of the playlist
	 * file. If the file was last modified longer ago than this, it is reported as
	 * stale and not loaded. A value of zero or less disables the check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * An int Intent Extra giving the resource ID of the String array
	 * containing the list of track files.
	 */
	public static final String EXTRA_FILES_RES_ID = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An int Intent Extra giving the resource ID of the String array
	 * containing the list of titles used for the tracks.
	 */
	public static final String EXTRA_TITLES_RES_ID = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An int Intent Extra giving the resource ID of the String array
	 * containing the list of descriptions used for the tracks.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An int Intent Extra giving the resource ID of the String array
	 * containing the list of track types used for the tracks.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Defines key used to specify whether a playlist should be saved after it is expanded.
	/**
	 * A boolean Intent Extra; if true, the expanded playlist is saved to the
	 * file named in EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A String Intent Extra that holds the name of the current PlaylistStatus
	 * of the playlist manager.
	 */
	public static final String EXTRA_STATUS = 
			"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	
	/**
	 * Broadcast when a playlist has been loaded; includes EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID.
	 */
	public static final String ACTION_PLAYLIST_LOADED = 
			getPrefix() + "broadcast.PLAYLIST_LOADED";

	// Defines string id of message received when playlist did not load successfully.
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast when the current playlist has been expanded; includes EXTRA_PLAYLIST_ID.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = 
			getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast when an operation fails or is cancelled. Includes EXTRA_STATUS, and
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID where they are known.
	 */
	public static final String ACTION_ERROR = 
			getPrefix() + "broadcast.ERROR";
	
	/**
	 * Broadcast when a playlist has been saved; includes EXTRA_FILENAME.
	 */
	public static final String ACTION_PLAYLIST_SAVED = 
			getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	
	/*
	 * Used internally to send callbacks on playlist manager state.
	 */
	private LocalBroadcastManager broadcaster;
	
	// loader for use in loading and saving; kept so that it can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	// expander for use in expanding; kept so that it can be cancelled
	private volatile Playlist.PlaylistExpander expander;
	// set when a cancel request has been received
	private volatile boolean cancelled;
	
	/**
	 * Current status of the manager, such as loading or expanding. It is also
	 * stored in shared preferences and sent in error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Builds a load request with a max age of 0, which turns off the staleness check. An intent
	 * without that extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =	new Intent(ACTION_LOAD, null, context, Radio194812_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds a stale file or throws.
	 */
	private Playlist  loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist loaded = null;
		if(loader != null) {
			try {
				// Taken before open(), so time spent opening does not add to the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					// if load is cancelled or cannot be done, just return
					return loaded;
				}
				// if max age is specified, see how long since it was last modified
				// and do not load it if it is too old.
				if(maxAgeMillis > 0) {
					long modifiedAge = now - loader.timestamp;	
					// A negative age means the modification time is later than now, and that
					// counts as stale too. Example: with maxAgeMillis 86400000, a file modified
					// 90000000 ms ago is stale.
					if(modifiedAge < 0 || modifiedAge > maxAgeMillis) {
						// it was found but it is too old to load.
						updateStatus(PlaylistStatus.STALE);
						return loaded;
					}
				}
				// FRESH is stored only after load() returns. An IOException from load() leaves
				// ERROR_LOADING instead.
				loaded = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				// given it was loaded successfully, pass it
				// to the audio service
				AudioService.onPlaylistLoaded(loaded);
			} catch(FileNotFoundException fnfe) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return loaded;
	}
	
	/**
	 * Reads the status stored by updateStatus, so the preferences name and "STATUS" key must match
	 * there. Returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// the status is kept in shared preferences, so that it can be read by callers of this service.
		SharedPreferences sharedPreferences =
			contextWrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio194812.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusString  = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The enum name() is stored, so renaming a PlaylistStatus constant stops an old stored
			// value from being read.
			result = PlaylistStatus.valueOf(statusString);
		}
		
		return result;
	}
	
	// return the common prefix of the action and broadcast names.
	public static String getPrefix() {
		// Action names come out as, for example,
		// "com.renbelix.narodnamuzika.Radio194812.PlaylistManager.action.LOAD". Extras use the
		// different prefix "com.renbelix.narodnamuzika.PlaylistManager.extra.".
		return "com.renbelix.narodnamuzika" + ".Radio194812.PlaylistManager.";
	}
	
	// access to current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		Radio194812_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Sends ACTION_PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException ends in ERROR_SAVING and ACTION_ERROR.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		if(playlistToSave != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			// the loader also writes playlists to files.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					updateStatus(PlaylistStatus.SAVED);
					// notify anyone interested.
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);// for local broadcast to work.
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if(!saved) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves this service's own threads. The preferences copy is what the static helpers
	 * read from other components.
	 */
	private void updateStatus(PlaylistStatus status) {
		// update instance variable which can be read in the thread itself.
		this.status = status;
		// update SharedPreferences which can be read by any other component
		// of the application.
		SharedPreferences sharedPreferences =
			getSharedPreferences("com.renbelix.narodnamuzika.Radio194812.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// we want that written now, before any read might be done.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);// for local broadcast to work.
		// The current status goes into the extra, so callers must call updateStatus before
		// broadcastError.
		errorIntent.putExtra(Radio194812_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null) {
			errorIntent.putExtra(
					Radio194812_PlaylistManager.EXTRA_FILENAME, filename);
		}
		// if we have the playlist ID, set it as the extra.
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	
	/**
	 * Returns the playlist last loaded or expanded by this manager.
	 * @return the current playlist, or null if there is none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @return true if the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * @return true if the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * @return true if the stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}


	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Radio194812_PlaylistManager() {
		super("Radio194812_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, and every broadcast below goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if it isn't saving, cancel a load that is still running.
		if(status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning()) ) {
			// Only an opening or loading loader is marked cancelled here, and not while the status
			// is SAVING.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			// cancel a running expander as well.
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order. A cancel set by
	 * onStartCommand takes effect only at the checks below.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 86400 s × 1000 = 86400000 ms.
				// createLoadIntent passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000);
				if(filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, so a playlist loaded while a cancel arrived is dropped
				// and does not become current.
				if(cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(loaded != null) {
					Intent notify = new Intent();
					notify.setAction(ACTION_PLAYLIST_LOADED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);// for local broadcast to work.
					// the loaded playlist becomes the current one
					Radio194812_PlaylistManager.setCurrentPlaylist(loaded);
					notify.putExtra(EXTRA_FILENAME, filename);
					notify.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
					broadcaster.sendBroadcast(notify);
				} else {
					Intent notify = new Intent();
					notify.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);// for local broadcast to work.
					// Carries why the load gave nothing, such as STALE or NOT_FOUND.
					notify.putExtra(EXTRA_STATUS, status.name());
					notify.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notify);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				updateStatus(PlaylistStatus.EXPANDING);
				// Read once, so the expansion keeps using this reference even if the current
				// playlist is replaced meanwhile.
				Playlist playlistToExpand = Radio194812_PlaylistManager.currentPlaylist;
				// there is nothing to expand without a current playlist.
				if(playlistToExpand == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				Playlist expanded = null;
				
				// get the expansion parameters from the intent extras as res Ids
				final int filesResId = intent.getIntExtra(Radio194812_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Radio194812_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Radio194812_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(Radio194812_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				
				// get the name of the file to save to after expanding, if any
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// determine if we should save after expanding.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio194812_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				// if thread was cancelled before initiating expanding, don't do it.
				if(cancelled) {
					expanded = null;
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					final Resources resources = getResources();
					if(resources != null) {
						// create a new expander for the current playlist.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if(expander != null) {
							// read the string arrays describing the tracks to add.
							try {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] typesArray = resources.getStringArray(typesResId);
							
								// copy the settings of the current playlist to the expander.
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								expander.creator = playlistToExpand.creator;

								// compose the expanded playlist from the arrays.
								expanded = expander.expand(filesArray, titlesArray, 
										descriptionsArray, typesArray).build();
							} catch (Resources.NotFoundException e) {
								// missing track data leaves expanded null: ERROR_EXPANDING
							}
						}
					}
				}
				// A cancel seen by the expander wins over any result it returned.
				if(expander != null && expander.isCancelled()) {
					
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
				} else {
					if(expanded != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// pass the playlist to the audio service
						AudioService.onPlaylistExpanded(playlistToExpand);
						// now, let interested components know
						if(expanded != null) {
							Intent notify = new Intent();
							notify.setAction(ACTION_PLAYLIST_EXPANDED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);// for local broadcast to work.
							// the expanded playlist becomes the current one
							Radio194812_PlaylistManager.setCurrentPlaylist(expanded);
							notify.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(notify);
						}

						// see if the client requested that we save the resulting playlist
						if(saveAfterExpanding) {
							// The final status is then set by savePlaylist, as SAVED or
							// ERROR_SAVING, not EXPANDED.
							savePlaylist(expanded, filename);
							return;
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist stores SAVING itself only when its arguments are valid. Setting it
				// here means an invalid request still goes from SAVING to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				// savePlaylist updates the status and sends the broadcasts.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	// Cancel requests are handled here, on the main thread, so that a load or
	// expansion running in onHandleIntent can see them.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent !=  null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never cleared, so any load or expand still queued in this service instance is
				// treated as cancelled.
				cancelled = true;
				// if there is a loader, let it know you want out.
				if(loader !=  null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				
				// stopSelf() with no start ID stops the service even while other intents are still
				// queued.
				stopSelf();				
			}
		}
		
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
