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
 * An {@link IntentService} that loads, expands and saves playlists in the background and reports
 * the results to the rest of the application through local broadcasts.
 * </p><p>
 * {@link #ACTION_LOAD} loads a Playlist from the file named by {@link #EXTRA_FILENAME} and broadcasts
 * either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter carries the status in {@link #EXTRA_STATUS}.
 * </p><p>
 * {@link #ACTION_EXPAND} expands the current Playlist with the string array resources named by the
 * resource id extras, broadcasts PLAYLIST_EXPANDED and optionally saves the result.
 * </p><p>
 * {@link #ACTION_SAVE} saves the current Playlist to the file named by {@link #EXTRA_FILENAME}.
 * </p><p>
 * {@link #ACTION_CANCEL}, received by {@link #onStartCommand(Intent, int, int)}, cancels any running
 * loading or expansion and stops the service.
 * </p>
 * 
 * @see Intent
 * @see IntentService
 */
public class Radio195621_PlaylistManager extends IntentService {

	/**
	 * Every broadcast action is this prefix plus "broadcast.<NAME>", so receivers must register
	 * with the same prefix.
	 */
	public static String getPrefix() {
		return ("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.");
	}

	
	private static final String ACTION_LOAD = ("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.action.LOAD");
	private static final String ACTION_EXPAND = ("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.action.EXPAND");
	private static final String ACTION_SAVE = ("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.action.SAVE");
	private static final String ACTION_CANCEL = ("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.action.CANCEL");

	// Parameters are passed into the service as intent extras.
	private static final String EXTRA_FILES_RES_ID = ("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = ("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = ("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = ("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID");
	private static final String EXTRA_FILENAME = ("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
	private static final String EXTRA_MAX_AGE_MILLISECS = ("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = ("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING");

	private static final String EXTRA_STATUS = ("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
	private static final String EXTRA_PLAYLIST_ID = ("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID");


	/**
	 * Create an intent that asks a PlaylistManager to load the playlist from the given file, 
	 * without checking its age.
	 * 
	 * @param context the context on whose behalf the intent is created
	 * @param filename the name of the file to load the playlist from
	 * @return an Intent to be passed to Context.startService
	 *  
	 * @see Context
	 * @see Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195621_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns the age check off. Without this extra, onHandleIntent falls back to a one day
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Load a Playlist from a file and hand it to the AudioService.
	 * 
	 * @param filename name of the playlist file
	 * @param maxAgeMillis maximum age of the playlist file in milliseconds; a value of 0 or less 
	 * disables the age check
	 * @return the loaded Playlist or null if not loaded; the status tells the reason
	 * 
	 * @see PlaylistStatus
	 * @see AudioService
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus failureStatus = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// started.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// On cancel or failure neither a playlist nor a new status is set here, so the
				// caller's status stays as it was.
				if (!this.loader.isCancelled() 
						&& !this.loader.hasFailed()) {
					// Example: a file written 2 hours ago gives 7,200,000 ms, which is within the
					// one day default of 86,400,000 ms. A negative age, a file from the future,
					// counts as stale.
					final long ageMillis = (now - this.loader.timestamp);
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the PLAYLIST_LOADED broadcast goes
						// out.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ex) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (failureStatus != null) {
				setStatus(failureStatus);
			}
		}
		return (playlist);
	}


	// The most recently loaded or expanded Playlist, shared between the actions.
	static private Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Remember the status of playlist handling, also in the shared preferences.
	 * 
	 * @see PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError, and the preference lets other components read the status
		// through getStatus.
		this.status = status;
		// Stash it around.
		SharedPreferences sharedPrefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio195621.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so getStatus in another component sees the new
				// value at once.
				editor.commit();
			}
		}
	}


	static PlaylistStatus readStatus(ContextWrapper owner) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = owner.getSharedPreferences("com.renbelix.narodnamuzika.Radio195621.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			// valueOf throws on an unknown name, so renaming a PlaylistStatus constant breaks
			// values that were already stored.
			if (sharedPrefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (status);
	}


	static boolean isLoadingOrExpanding(ContextWrapper owner) {
		PlaylistStatus status = readStatus(owner);
		// Expanding counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isExpanding(ContextWrapper owner) {
		PlaylistStatus status = readStatus(owner);
		return (status == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper owner) {
		PlaylistStatus status = readStatus(owner);
		// Expanding also counts as saving, since an expansion may end in a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/**
	 * Save a Playlist to a file and broadcast the result.
	 * 
	 * @param playlist may represent an un-expanded or expanded Playlist instance
	 * @param filename name of the file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				// Nothing to save with.
			} else {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					// Success returns here. An IOException falls through to the error report
					// below.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * Sends the local broadcasts of this service.
	 */
	private LocalBroadcastManager broadcaster = null;


	// Broadcast the current status as an error, with the filename and the playlist ID if known.
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(getPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read here, so callers must call setStatus before this.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// broadcaster is set only in onCreate.
		broadcaster.sendBroadcast(error);
	}


	// Only the most recent status is of any particular interest here.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;


	public Radio195621_PlaylistManager() {
		super("Radio195621_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so a write in progress is allowed to
		// finish.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning())
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning())
			this.expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * May be used to cancel a running loading or expansion process.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread, because onHandleIntent would not see it
			// until the running intent finishes.
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never reset, so later load and expand intents on this instance
				// report cancellation.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Handles the load, expand and save actions and broadcasts their results.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day in milliseconds.
				long oneDayMillis = 60L * 60L * 24L * 1000L;
				// If the extra is missing, the limit is one day, 86,400,000 ms.
				long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
								oneDayMillis);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and wins over any loaded result.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the loaded Playlist.
								Intent broadcast = new Intent();
								broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist get the new one.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// Report a failure in loading of a Playlist on receipt of ACTION_LOAD.
							Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries the reason set during loading, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					} 
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Radio195621_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					// A missing resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for it, so all four ids must be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still allows it, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = ("".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources == null) {
							// No resources to expand from.
						} else {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander == null) {
								// Nothing to expand with.
							} else {
								try {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
	
									// The expander gets this metadata from the current playlist,
									// because its constructor takes only the id and the source.
									this.expander.description = playlist.description;
									this.expander.author = playlist.author;
									this.expander.category = playlist.category;
									this.expander.creator = playlist.creator;
									expanded =
											this.expander.expand(files, titles, descriptions, trackTypes)
											.build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves expanded null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// Cancellation takes precedence over an expanded result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast.
							setCurrentPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}
	
						// Save the expanded Playlist if asked to.
						if (save) {
							// Saving happens after the broadcast, moving the status on from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Radio195621_PlaylistManager.getCurrentPlaylist();
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current. If none is loaded, the result is
				// ERROR_SAVING.
				savePlaylist(playlist, saveFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

}
