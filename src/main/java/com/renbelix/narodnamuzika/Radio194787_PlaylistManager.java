/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a playlist through
 * Playlist.PlaylistLoader, rejects it if it is older than the requested age, and stores it in the
 * static loadedPlaylist. EXPAND builds a new playlist from four string-array resources plus the
 * stored playlist's metadata, and SAVE writes loadedPlaylist back through a new loader. LOAD,
 * EXPAND and SAVE record a PlaylistStatus both in memory and in SharedPreferences, which the
 * static readStatus helpers read from any component. A CANCEL intent is acted on in onStartCommand
 * on the main thread, setting flags and loader state that the worker checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * To load a playlist, start the service with the intent built by the static method 
 * {@link #createLoadIntent(Context, String)}.
 */
public class Radio194787_PlaylistManager extends IntentService {

	/**
	 * The loader of the current load or save, replaced by each loadPlaylist or savePlaylist call;
	 * volatile because onStartCommand and onDestroy mark it CANCELLED from the main thread while
	 * the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Set by EXPAND and read on the main thread by onStartCommand and onDestroy to cancel a
	 * running expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, so every broadcast in this class relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The in-memory copy; setStatus also persists it so other components can read it through
	 * readStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives each service instance: EXPAND and SAVE read what an earlier LOAD or
	 * setCurrentPlaylist() left here, and null makes them report an error.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set by a CANCEL intent in onStartCommand on the main thread; LOAD and EXPAND read it on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	public Radio194787_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio194787_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Do not cancel save operations
		if (status != PlaylistStatus.SAVING && storage != null) {
			if(storage.isPending() || storage.isRunning()) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always puts 0,
				// which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				// A missing or empty filename fails at once with ERROR_LOADING, before any loader
				// is created.
				if ( filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A CANCEL that arrived during loading wins over any result: the playlist is
					// dropped and CANCELLED_LOADING is reported. A cancelled expander counts as
					// well.
					if(!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if(playlist != null) {
							if(playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the intent is handed on, so getCurrentPlaylist()
								// already returns it.
								loadedPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
								playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// A null playlist without cancellation means loadPlaylist left
							// NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the loader
							// failed without an exception; that status travels in EXTRA_STATUS.
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
						return;
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist.PlaylistExpander expander = null;
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String originalPlaylistId = null;
				if(playlist != null) {
					originalPlaylistId = playlist.id;
					// Missing resource ids default to 0, which getStringArray rejects with
					// NotFoundException, so the request ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs SAVE_AFTER_EXPANDING and a filename other than empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							// Also stored in the field so that onStartCommand or onDestroy can
							// cancel this expansion from the main thread.
							this.expander = expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								try {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] tracktypes = res.getStringArray(tracktypesResId);
									// The new playlist takes its id and name through the
									// constructor and these four metadata fields from the loaded
									// one; its entries come from the four arrays passed to expand.
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.creator = playlist.creator;
									expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
								} catch (Resources.NotFoundException e) {
									// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
								}
							}
						}
					}
					// Cancellation is checked before success, so a cancelled expander reports
					// CANCELLED_EXPANDING even if a playlist was built, and loadedPlaylist keeps
					// its old value.
					if(this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion;
						// loadedPlaylist is replaced just below, before the broadcast, so
						// receivers calling getCurrentPlaylist get the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if(expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// The save runs on this worker thread after the EXPANDED broadcast and
						// sets its own SAVING, then SAVED or ERROR_SAVING status.
						if(savePlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);	
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if(ACTION_SAVE.equals(action)) {
				// SAVING is set first so that onDestroy leaves the loader running; a null
				// loadedPlaylist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			} else if(ACTION_CANCEL.equals(action)) {
				// Does nothing here, the cancellation is handled in the onStartCommand().
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as each intent arrives, even while an earlier
			// intent is still being handled on the worker, so CANCEL reaches a running load or
			// expansion at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopSelf, onDestroy cancels again anything still pending or running. The
				// CANCEL intent is still handed to super below, which queues it like any other
				// intent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the
	 * playlist is fresh. Every other path returns null, with the status saying why, or with
	 * LOADING left unchanged after a cancel or a failure that throws nothing.
	 */
	private Playlist loadPlaylist(String location,long maxAgeMillis) {
		Playlist playlist = null;
		this.storage = new Playlist.PlaylistLoader();
		if(this.storage != null){
			try {
				// now is taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				this.storage.load(this, location);
				if(!this.storage.isCancelled() && !this.storage.hasFailed()){
					long millisAgo = (now - this.storage.timestamp);
					// A maxAgeMillis of 0 or less skips the age test. Example: now 10,000,
					// timestamp 4,000 and max 5,000 give millisAgo 6,000 > 5,000, so STALE; a
					// timestamp later than now gives a negative age and is also STALE.
					if(maxAgeMillis > 0 && (millisAgo < 0 || millisAgo > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = this.storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					    AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException, of which it is a subclass, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and writes it. Success sends PLAYLIST_SAVED with the
	 * filename; a null playlist, a null or empty location or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist,String location) {
		if(playlist != null && location != null && !"".equals(location)){
			setStatus(PlaylistStatus.SAVING);
			// While status is SAVING, onDestroy leaves this saving loader alone, but a CANCEL
			// still sets its state.
			this.storage = new Playlist.PlaylistLoader(playlist);
			if(this.storage == null) {
				return;
			}
			try {
				this.storage.save(this, location);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, location);
				broadcastManager.sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(location, null);
	}

	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field, so callers set the status before broadcasting an error.
		this.status = status;
		// commit() writes synchronously, so a readStatus() call right after sees the new value.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(PLAYLIST_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, and each caller calls setStatus first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String location, String playlistId) {
		final Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if(location != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, location);
		}
		if(playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(playlistErrorIntent);
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int and widens to long as the
	 * getLongExtra default.
	 */
	private static final int ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String PACKAGE = "com.renbelix.narodnamuzika.Radio194787";
	private static final String PREFS_NAME = PACKAGE + ".PlaylistManager"; 
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE + ".PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PACKAGE = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PACKAGE + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PACKAGE + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + "SAVE_AFTER_EXPANDING";

	/**
	 * Returns the common start of every ACTION_ and BROADCAST_ name; extra keys use EXTRA_PACKAGE,
	 * which lacks the Radio194787 part, so they do not start with it.
	 */
	public static String getPrefix() {
		return PACKAGE + ".PlaylistManager.";
	}

	/**
	 * Other components read the static field directly; the worker thread replaces it after a
	 * successful LOAD or EXPAND.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Radio194787_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Builds an explicit LOAD intent; max age 0 disables the staleness test in loadPlaylist, so
	 * any playlist that loads without error is accepted as FRESH.
	 */
	static Intent createLoadIntent(Context context,String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio194787_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status last written by setStatus and gives UNKNOWN when the key is missing; the
	 * stored values are enum names, so valueOf turns them back into constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null && settings.contains(PLAYLIST_STATUS_KEY)) {
			result = PlaylistStatus.valueOf(settings.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * These helpers go through readStatus, so they see the persisted status rather than any
	 * service instance's field.
	 */
	static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.EXPANDING;
		
	}

	/**
	 * LOADING and EXPANDING are set when those requests start and stay until the request records
	 * its outcome.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
	}

}
