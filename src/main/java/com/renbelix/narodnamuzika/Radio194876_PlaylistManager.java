/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Callers build intents (createLoadIntent for loads) and pass
 * them to startService. onHandleIntent dispatches on the action to loadPlaylist, a
 * PlaylistExpander or savePlaylist. A successful load or expansion becomes the static
 * currentPlaylist, which later EXPAND and SAVE requests work on. Each step records a
 * PlaylistStatus in private SharedPreferences, which the static is...() helpers read from any
 * context. Cancellation arrives through onStartCommand on the main thread, and the worker sees it
 * through volatile fields.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>The <strong>PlaylistManager</strong> service handles playlist operations requested by
 * applications and UI components.</p> 
 * <p>The application creates <b>Intents</b>, fills them with information about the requested
 * operations and passes them to <code>startService()</code>. Operations are then performed in
 * a background worker thread. Upon completion, the application is informed about the results by
 * receiving <strong>broadcast messages</strong> sent by the <strong>PlaylistManager</strong>.</p>  
 *
 */

public class Radio194876_PlaylistManager extends IntentService {

	/** create LOAD intent */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
		// this intent is accepted however old it is; leaving the extra out would apply the one-day
		// default instead.
		Intent intent = new Intent(context, Radio194876_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	// ------- public interface -------

	// names for intent actions and extras
	
	private static final String PREFIX = "com.renbelix.narodnamuzika.Radio194876.PlaylistManager";

	/** prefix of the names of intent extras */
	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager";

	/**
	 * Returns the action prefix with a trailing dot; extras are named with the separate
	 * EXTRA_PREFIX, so this prefix matches action names only.
	 */
	public static String getPrefix() {
		return PREFIX + ".";
	}

	/** INTENT: request to load a playlist */
	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";

	/** INTENT: request to expand currently loaded playlist */
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

	/** INTENT: request to cancel the current operation */
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	
	/** BROADCAST: playlist successfully loaded */
	private static final String ACTION_PLAYLIST_LOADED = PREFIX + 
		".broadcast.PLAYLIST_LOADED";
	
	/** BROADCAST: playlist not loaded (not found, stale or error) */
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + 
	".broadcast.PLAYLIST_NOT_LOADED";
	
	/** INTENT: request to save currently loaded playlist */
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";

	/** BROADCAST: playlist successfully saved */
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + 
		".broadcast.PLAYLIST_SAVED";

	/** BROADCAST: could not load, save or expand playlist */
	private static final String ACTION_ERROR = PREFIX + 
		".broadcast.ERROR";
	
	/** BROADCAST: playlist successfully expanded */
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + 
		".broadcast.PLAYLIST_EXPANDED";

	/** #STRING: full filename (path + filename) of the file to load/save. */	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

	/** #LONG: Max age in milliseconds of the playlist file to be loaded.
	 * If the playlist file is older than this, it is not loaded. 
	 */	
	static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/** #STRING: playlist id */	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + 
		".extra.PLAYLIST_ID";
	/** #BOOLEAN: should the expanded playlist be saved? */	
	private static final String EXTRA_SAVE_AFTER_EXPANDING
	= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	/** #INT(resource id): resource array of audio files names for expand */	
	private static final String EXTRA_AUDIO_FILES_RES_ID = EXTRA_PREFIX + 
		".extra.FILES_RES_ID";
	/** #INT(resource id):resource array of titles for expand  */	
	private static final String EXTRA_AUDIO_TITLES_RES_ID = EXTRA_PREFIX + 
		".extra.TITLES_RES_ID";
	/** #INT(resource id):resource array of descriptions for expand  */	
	private static final String EXTRA_AUDIO_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
		".extra.DESCRIPTIONS_RES_ID";
	/** #INT(resource id):resource array of track types for expand  */	
	private static final String EXTRA_AUDIO_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
		".extra.TRACK_TYPES_RES_ID";

	/** #STRING: playlist status */	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";


	/**
	 * Status is kept under this preference file and key, so readers in other components see the
	 * last state the service set, even after the service has stopped.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = PREFIX;
	private static final String PLAYLIST_MANAGER_STATUS ="STATUS";

	/**
	 * Shared by every service instance and caller; the service replaces it only after a successful
	 * load or expansion, and EXPAND and SAVE use it as their input.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist pl) {
	    Radio194876_PlaylistManager.currentPlaylist = pl;
    }


    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Each of these checks reads the stored status, so the answer reflects the last setStatus
     * call, including one made by an instance that has since been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus stat = readStatus(ctx);
    	return (stat == PlaylistStatus.LOADING	|| stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus stat = readStatus(ctx);
    	return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN while the preference file holds no status; otherwise the stored name is
     * turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name() ));
			}
		}
		return status;
	}

	// ------- implementation -------
	
	private volatile PlaylistStatus status;
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker. The loader and expander fields point at the
	 * operation in progress so that it can be cancelled.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Radio194876_PlaylistManager() {
		super("Radio194876_PlaylistManager");
		// Starting at UNKNOWN keeps status non-null, which broadcastError and the NOT_LOADED
		// broadcast rely on when they call name().
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// With no braces, the SAVING check guards only the loader cancellation, so a save in
		// progress is left to finish, while a pending or running expander is cancelled in any
		// case.
		if (status != PlaylistStatus.SAVING)
		if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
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
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day
				// A null or empty name fails at once with ERROR_LOADING, without creating a
				// loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist new_playlist;
					new_playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, so a playlist that finished
					// loading while a cancel request came in is dropped, not published.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (new_playlist != null) {
						if (new_playlist != null) {
							final Intent new_intent = new Intent();
							new_intent.setAction(ACTION_PLAYLIST_LOADED);
							new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            Radio194876_PlaylistManager.currentPlaylist = new_playlist;
							new_intent.putExtra(EXTRA_FILENAME, filename);
							new_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
							broadcaster.sendBroadcast(new_intent);
						}
					} else {
						// A null result with no cancellation carries the status loadPlaylist left,
						// such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why the
						// load failed.
						final Intent new_intent = new Intent();
						new_intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						new_intent.addCategory(Intent.CATEGORY_DEFAULT);
						new_intent.putExtra(EXTRA_STATUS, status.name());
						new_intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(new_intent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean save = false;
				Playlist new_playlist = null;
				// Expansion always starts from the current playlist; with none loaded, the request
				// ends in ERROR_EXPANDING with no filename or id.
				final Playlist old_playlist = currentPlaylist;
       			if (old_playlist != null) {
					final String old_playlistId = old_playlist.id;
       				// A missing resource id defaults to 0, and getStringArray then throws
       				// NotFoundException, which is caught below and ends in ERROR_EXPANDING.
       				final int files_res_id = intent.getIntExtra(
       						EXTRA_AUDIO_FILES_RES_ID, 0);
       				final int titles_res_id = intent.getIntExtra(
       						EXTRA_AUDIO_TITLES_RES_ID, 0);
       				final int descriptions_res_id = intent.getIntExtra(
       						EXTRA_AUDIO_DESCRIPTIONS_RES_ID, 0);
       				final int track_types_res_id = intent.getIntExtra(
       						EXTRA_AUDIO_TRACK_TYPES_RES_ID, 0);
       				final String filename = intent.getStringExtra(
       						EXTRA_FILENAME);
       				// Saving needs the flag set and a filename other than the empty string;
       				// savePlaylist also turns away a null name with ERROR_SAVING.
       				save = !("".equals(filename)) && 
       					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
       				if (cancelled) {
       					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
       					broadcastError(null, old_playlist.id);
       					return;
       				} else if (old_playlist != null) {
       					Resources res = getResources();
       					if (res != null) {
       						// The expander takes the old playlist's id and name, and below its
       						// creator, description, author and category, so only the track list
       						// changes.
       						playlistExpander = new PlaylistExpander(
       								old_playlist.id, old_playlist.name);
       						if (playlistExpander != null) {
       							try {
       								final String[] files = res.getStringArray(files_res_id);
       								final String[] titles = res.getStringArray(titles_res_id);
       								final String[] descriptions = res.getStringArray(descriptions_res_id);
       								final String[] track_types = res.getStringArray(track_types_res_id);
       								playlistExpander.creator = old_playlist.creator;
       								playlistExpander.description = old_playlist.description;
       								playlistExpander.author = old_playlist.author;
       								playlistExpander.category = old_playlist.category;
        							new_playlist = playlistExpander.expand(files, titles, descriptions, track_types)
       									.build();
       							} catch (Resources.NotFoundException e) {
       								// missing track data leaves new_playlist null, reported as ERROR_EXPANDING
       							}
       						}
       					}
       				}

       				// Cancellation wins: even when expand returned a playlist, a cancelled
       				// expander leads to CANCELLED_EXPANDING and the result is dropped.
       				if (playlistExpander != null && playlistExpander.isCancelled()) {
       					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
       					broadcastError(null, old_playlistId);
       				} else if (new_playlist != null) {
       					setStatus(PlaylistStatus.EXPANDED);
       					// AudioService is told about the old playlist before currentPlaylist is
       					// swapped for the expanded one.
       					AudioService.onPlaylistExpanded(old_playlist);
				 		if (new_playlist != null) {
				 			final Intent new_intent = new Intent();
				 			new_intent.setAction(ACTION_PLAYLIST_EXPANDED);
	 		 				new_intent.addCategory(Intent.CATEGORY_DEFAULT);
	 		 				Radio194876_PlaylistManager.currentPlaylist = new_playlist;
	 		 				new_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
	 		 				broadcaster.sendBroadcast(new_intent);
				 		}
				 		// The save runs after the EXPANDED broadcast, so the status then moves on
				 		// to SAVING and to SAVED or ERROR_SAVING, and each of these outcomes has
				 		// its own broadcast.
				 		if (save) {
	 		 				savePlaylist(new_playlist, filename);
				 		}
				 	} else {
       					setStatus(PlaylistStatus.ERROR_EXPANDING);
       					broadcastError(null, old_playlistId);
				 	}
       			} else {
       				setStatus(PlaylistStatus.ERROR_EXPANDING);
       				broadcastError(null, null);
        		}
    		} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
       			// Saves whatever playlist is current; a null playlist or filename is reported as
       			// ERROR_SAVING.
       			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    		} else if (ACTION_CANCEL.equals(action)) {
		    	// cancellation is handled in onStartCommand
    		}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService handles intents one at a time on its worker, so a CANCEL queued behind
			// a running load would come too late. Catching it here on the main thread lets the
			// flags reach the running operation at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and it reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist p, String filename) {
		// A null or empty argument, or an IOException from save, falls through to the ERROR_SAVING
		// broadcast at the end; success returns early.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is kept in the field so that onStartCommand and onDestroy can see the
			// save in progress.
			playlistLoader = new PlaylistLoader(p);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent new_intent = new Intent();
					new_intent.setAction(ACTION_PLAYLIST_SAVED);
					new_intent.addCategory(Intent.CATEGORY_DEFAULT);
					new_intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(new_intent);
            		return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Unsuccessful
		setStatus(PlaylistStatus.ERROR_SAVING);
        		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist new_playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the age compares the file's timestamp with
				// the moment the request started.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status unchanged.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// Example: with maxAge 86400000 and a file saved two days earlier, age is
					// 172800000, which is more than maxAge, so STALE is set and null returned. A
					// timestamp in the future gives a negative age and is stale too. A maxAge of 0
					// skips this check.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					new_playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(new_playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return new_playlist;
	}

	/**
	 * Set service status and store it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so readStatus on another thread sees the new value as soon
		// as this returns.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString(PLAYLIST_MANAGER_STATUS, status.name());
				prefEdit.commit();
			}
		}			
	}

	private void broadcastError(String filename, String playlistId) {
		// The filename and playlist id are added only when non-null, so receivers must treat both
		// as optional; the status extra is always there.
		final Intent new_intent = new Intent();
		new_intent.setAction(ACTION_ERROR);
		new_intent.addCategory(Intent.CATEGORY_DEFAULT);
		new_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			new_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			new_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(new_intent);
	}

}
