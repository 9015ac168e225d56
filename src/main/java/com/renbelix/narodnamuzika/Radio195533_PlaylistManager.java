/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file with an age check, expanding the current playlist from string-array resources, and saving
 * it to a file. Each outcome is announced through local broadcasts. Every step records its
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static readStatus helpers. The loaded or expanded playlist is kept in a static field
 * that expand and save read, so those actions need a prior load or setCurrentPlaylist. A cancel
 * intent is acted on in onStartCommand as it arrives, not in the queue, and it flags the running
 * loader and expander.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195533_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195533.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195533.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195533.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195533.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. It applies only when a LOAD intent carries no max-age
	 * extra at all.
	 */
	public static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // ONE DAY
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195533.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195533.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195533.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195533.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Name of the SharedPreferences file that holds the STATUS key; getPrefix returns it with a
	 * trailing dot.
	 */
	private static final String PREFERENCE_PREFIX = "com.renbelix.narodnamuzika.Radio195533.PlaylistManager";
	
	private LocalBroadcastManager broadcastManager;	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; once true, nothing here resets it for this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistStore;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives this service instance, which an IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio195533_PlaylistManager() {
		super("Radio195533_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(final Context context, 
			                       final String filename) {
		Intent result = new Intent(Radio195533_PlaylistManager.ACTION_LOAD, 
				                   null, 
				                   context, 
				                   Radio195533_PlaylistManager.class);
		result.putExtra(Radio195533_PlaylistManager.EXTRA_FILENAME, 
				        filename);
		result.putExtra(Radio195533_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				        0L);				
		
		return result;
	}

	/**
	 * Returns a playlist only when loading was not cancelled, did not fail and the data is young
	 * enough; otherwise it returns null. For example, with the default max age of 86,400,000 and
	 * data 90,000,000 ms old, the status becomes STALE and null is returned. A negative age, a
	 * timestamp ahead of now, is also STALE unless the max age is zero or less.
	 */
	private Playlist loadPlaylist(final String filename, 
			                      final long maxAgeMilliSecs) {
		Playlist result = null;
		playlistStore = new PlaylistLoader();
		if (playlistStore != null) {
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try {
				// Taken before load, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled()) {
					if (!playlistStore.hasFailed()) {
						long ageMilliSecs = now - playlistStore.timestamp;
						// a max age of zero or less accepts a playlist of any age
						if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {				
							result = playlistStore.getPlaylist(this);
							updateStatus(PlaylistStatus.FRESH);
							// AudioService hears only about playlists that passed the age check.
							AudioService.onPlaylistLoaded(result);
						} else {
							updateStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException fnfe) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {				
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} finally {	
				// errorStatus leaves UNKNOWN only when an exception was caught, so a cancelled or
				// failed load without an exception keeps the status it had, LOADING when called
				// from onHandleIntent.
				if (errorStatus != PlaylistStatus.UNKNOWN) {
					updateStatus(errorStatus);
				}
			}
		}
		return result;
	}

	/**
	 * Gives UNKNOWN until some updateStatus call has written the key; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	public static String getPrefix() {
		return PREFERENCE_PREFIX + '.';
	}

	static void setCurrentPlaylist(final Playlist p) {
		Radio195533_PlaylistManager.currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
	 * without touching storage.
	 */
	private void savePlaylist(final Playlist playlistToSave, 
			                  final String filename) {		
		if (playlistToSave == null 
			|| filename == null 
			|| "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			
			playlistStore = new PlaylistLoader(playlistToSave);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(Radio195533_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in other components sees the new value as soon as
	 * this returns; the field is what broadcastError and onDestroy read.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCE_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}		
	}
	
	/**
	 * EXTRA_STATUS carries the current field, so callers set the failure status with updateStatus
	 * before calling this.
	 */
	private void broadcastError(final String filename, 
			                    final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio195533_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio195533_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcast);		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);	
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);	
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);	
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A store that is saving is left to finish; a pending or running load is marked cancelled,
		// and the expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING
			&& this.playlistStore != null) {
			if (this.playlistStore.isPending()
				|| this.playlistStore.isRunning()) {
				this.playlistStore.state = LoaderState.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending()
				|| this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default is used only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio195533_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
					// Any cancellation flag outranks a returned playlist and turns the result into
					// CANCELLED_LOADING.
					if (cancelled
						|| (this.playlistStore != null && this.playlistStore.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null){
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(Radio195533_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							this.currentPlaylist = result;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							this.broadcastManager.sendBroadcast(broadcast);
						}
					} else {						
						// Covers STALE, NOT_FOUND, ERROR_LOADING and loads that failed without an
						// exception; EXTRA_STATUS tells receivers which one.
						Intent broadcast = new Intent();
						broadcast.setAction(Radio195533_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = this.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist result = null;
					
					// A missing id stays 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is caught below and leaves result null.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (this.cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = this.getResources();
						if (r != null) {
							// Only id and name go to the constructor; the other metadata is copied
							// onto the expander just before expand.
							this.expander = new PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								try {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypeNames = r.getStringArray(trackTypesResId);
									this.expander.description = playlist.description;
									this.expander.author = playlist.author;
									this.expander.creator = playlist.creator;
									this.expander.category = playlist.category;
									result = this.expander.expand(files, titles, descriptions, trackTypeNames).build();						
								} catch (Resources.NotFoundException nfe) {
									// missing track data leaves result null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING even if a result was
					// built.
					if (this.expander != null && this.expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else {						
						if (result != null){
							updateStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion; the
							// expanded result replaces currentPlaylist below.
							AudioService.onPlaylistExpanded(playlist);
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(Radio195533_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Making the result current means a later SAVE intent writes the
								// expanded playlist.
								this.currentPlaylist = result;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(result, filename); 
							}
						} else {	
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);						
						}
					}					
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
			}  else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlist = this.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand 
			}
		}
		
	}

	/**
	 * Runs on the main thread for each arriving intent, so a cancel reaches the loader and
	 * expander while onHandleIntent is still busy with earlier work. stopSelf ends the service,
	 * and the cancel intent still goes to super, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
