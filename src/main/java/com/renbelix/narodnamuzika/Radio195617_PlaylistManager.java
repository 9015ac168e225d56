/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the shared current
 * playlist from string-array resources, and saving it. Each outcome is reported to the app through
 * local broadcasts, and progress is recorded as a PlaylistStatus persisted in private shared
 * preferences, so other components can query it through the static is* helpers without binding to
 * the service. Queued intents are handled one at a time in onHandleIntent, and a loaded or
 * expanded playlist is published in a static field read through getCurrentPlaylist. A cancel
 * intent is acted on in onStartCommand on the main thread, so it can reach work already running,
 * and it then stops the service.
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

public class Radio195617_PlaylistManager extends IntentService {
	
	/**
	 * Besides tagging, this string names the shared preferences file that holds the status and
	 * forms the prefix of every action string below.
	 */
	private static final String LOGTAG = "com.renbelix.narodnamuzika.Radio195617.PlaylistManager";
	/**
	 * Calling getPrefix inside a static initializer works because LOGTAG is a compile-time
	 * constant, already set when these fields are initialized.
	 */
	private static final String ACTION_LOAD = getPrefix().concat("action.LOAD");
	private static final String ACTION_EXPAND = getPrefix().concat("action.EXPAND");
	private static final String ACTION_SAVE = getPrefix().concat("action.SAVE");
	public static final String ACTION_CANCEL = getPrefix().concat("action.CANCEL");
	private static final String ACTION_PLAYLIST_LOADED = getPrefix().concat("broadcast.PLAYLIST_LOADED");
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix().concat("broadcast.PLAYLIST_NOT_LOADED");
	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix().concat("broadcast.PLAYLIST_EXPANDED");
	private static final String ACTION_PLAYLIST_SAVED = getPrefix().concat("broadcast.PLAYLIST_SAVED");
	private static final String ACTION_ERROR = getPrefix().concat("broadcast.ERROR");
	static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Milliseconds in 24 hours (24*60*60*1000); the maximum playlist age when a load intent
	 * carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DAY = 86400000L;
	/**
	 * The playlist shared with the rest of the application; replaced whenever a playlist is loaded or expanded.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The worker thread writes these fields while onStartCommand and onDestroy read them on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never cleared in this instance, so any later load or expand
	 * handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status; setStatus also persists it for readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio195617_PlaylistManager() {
		super("Radio195617_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195617_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist with status FRESH, or null with status STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled or failed loader also returns null but leaves the status as the
	 * caller set it. Example: with maxAge DAY and a file stamped 25 hours ago, age is 90,000,000
	 * ms, above 86,400,000, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
				
			PlaylistStatus exceptionStatus = null;
				try {
				
					// The time is read before loading, so the age is measured from when the load
					// began.
					long currentTime = System.currentTimeMillis();
					playlistLoader.load(this, filename);
					if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
						long age = currentTime - playlistLoader.timestamp;
						// a positive maxAge rejects playlists older than it (or dated in the future)
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						} else {
							Playlist playlist = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told before onHandleIntent publishes the playlist as
							// currentPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							return playlist;
						}
					} else {
						// The caller checks the loader's cancelled flag to tell a cancel from a
						// failure.
						return null;
					}
				}  catch (FileNotFoundException e) {
					exceptionStatus = PlaylistStatus.NOT_FOUND;
				} catch (IOException e) {
					e.printStackTrace();
					exceptionStatus = PlaylistStatus.ERROR_LOADING;
				}
				if (exceptionStatus != null)
					setStatus(exceptionStatus);
		}
		
		return null;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name must match a
	 * PlaylistStatus constant, because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(LOGTAG, MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS"))
				playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getPrefix() {
		return LOGTAG.concat(".");
	}

	/**
	 * Lets other code replace the shared playlist without going through the service.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist  = playlist;		
	}

	/**
	 * On success, sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static helpers called from other components see the new
	 * status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(LOGTAG, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancel happened; the
	 * filename and id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result path broadcasts through this manager, so it has to exist before any intent
		// is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// While saving, the loader is left alone so the file write can complete; the expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) // lets a running save finish
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.playlistExpander != null) { 
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
				this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread; each branch sets a status first and ends in exactly one
	 * broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// results are reported to the UI through local broadcasts
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String filename = intent.getStringExtra(Radio195617_PlaylistManager.EXTRA_FILENAME);
				// A missing extra means a playlist older than one day is rejected as STALE.
				long maxAge = intent.getLongExtra(Radio195617_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DAY);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a cancel that arrives mid-load overrides whatever
					// loadPlaylist returned.
					if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {						
						if (playlist == null) { // status tells why the playlist was not loaded
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);		
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
						else {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist; 
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot of the shared playlist, so the expansion works on one consistent object
				// even if currentPlaylist is replaced meanwhile.
				Playlist tempPlaylist = currentPlaylist;
				if (tempPlaylist != null) {
					String tempPlaylistId = tempPlaylist.id; // kept locally in case currentPlaylist is replaced meanwhile
					// An absent id stays 0, which no resource has, so getStringArray throws
					// NotFoundException and the expansion ends as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME); // optional; used when saving after expanding
					boolean saveAfterExpanding = false;
					// An empty filename turns saving off; savePlaylist separately rejects a null
					// or empty name with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point skips the expansion entirely.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylistId);
						return;
					} else {
						if (playlist != null || tempPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expanded playlist keeps the old playlist's id and name.
								this.playlistExpander = new Playlist.PlaylistExpander(tempPlaylistId, tempPlaylist.name);
								if (this.playlistExpander != null) {
									try {
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
										// carry the fields of the old playlist over to the expanded one
										this.playlistExpander.author = tempPlaylist.author;
										this.playlistExpander.category = tempPlaylist.category;
										this.playlistExpander.description = tempPlaylist.description;
										this.playlistExpander.creator = tempPlaylist.creator;
										playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes)
												.build();
									} catch (Resources.NotFoundException e) {
										// missing track data leaves playlist null, reported as ERROR_EXPANDING
									}
								}
							}
						}
					}
					
					// Checked even after a successful build, so a cancel during expansion discards
					// the result.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(tempPlaylist);
							if (playlist != null) {						
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, so receivers read the expanded
								// playlist.
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(expandedIntent);	
							}
							// The status then moves on from EXPANDED to SAVING, and finally to
							// SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename); // broadcasts if OK or not
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, tempPlaylistId); 
						}
					}
				} else {
					// Nothing to expand, so neither a filename nor an id is sent with the error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// broadcasts if OK or not
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
		
	}

	/**
	 * Runs on the main thread while the worker may be busy, so the cancel reaches running work at
	 * once; the intent is still queued through super, where it does nothing.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled  = true;
			
			if (this.playlistLoader  != null)
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.playlistExpander != null)
				playlistExpander.cancel();
			// Stopping triggers onDestroy, which cancels any loader or expander still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
