/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome in two ways: as a local broadcast and as a status saved in shared preferences.
 * onHandleIntent picks the work from the intent's action. Loads go through loadPlaylist, expands
 * build a new playlist from the current one plus four resource string arrays, and saves go through
 * savePlaylist. The playlist in use lives in a static field, so expand and save act on whatever
 * the last successful load or expand, or setCurrentPlaylist, left there. Cancel intents are acted
 * on in onStartCommand, which flags the current loader and expander while the worker is still
 * busy.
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
 * IntentService runs one intent at a time on a worker thread. Results go out as local broadcasts,
 * and the status is persisted so that readStatus can read it from any context.
 */
public class Radio194806_PlaylistManager extends IntentService {

	/**
	 * Shared root for the action names, the broadcast names and the preference file name;
	 * getPrefix adds the "PlaylistManager." segment that every action and broadcast name here also
	 * uses.
	 */
	public static final String BROADCAST_PREFIX = "com.renbelix.narodnamuzika.Radio194806.";
	
	public static final String ACTION_LOAD_PLAYLIST = BROADCAST_PREFIX + "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = BROADCAST_PREFIX + "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = BROADCAST_PREFIX + "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = BROADCAST_PREFIX + "PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use their own package-based root, not BROADCAST_PREFIX, so receivers must use
	 * these constants rather than build keys from getPrefix.
	 */
	public static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The status is stored in this private preference file under PREF_STATUS as the enum
	 * constant's name; readStatus turns it back with valueOf.
	 */
	public static final String PREF_FILE = BROADCAST_PREFIX + "PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * it, so the failure status must be set before either runs.
	 */
	private volatile PlaylistStatus status; 
	/**
	 * Volatile because onStartCommand and onDestroy read or cancel these from the main thread
	 * while onHandleIntent uses them on the worker; each request replaces them with a fresh
	 * object.
	 */
	private volatile Playlist.PlaylistLoader store; 
	private volatile Playlist.PlaylistExpander expander; 
	
	private LocalBroadcastManager broadcastManager; 

	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist; it
	 * is replaced only after a successful load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist loadedPlaylist; 
	
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by this
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio194806_PlaylistManager() {
		super("Radio194806_PlaylistManager");

		// Only the in-memory status starts as UNKNOWN; the persisted value is left alone until
		// setStatus first runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Sets the max age to 0, which loadPlaylist treats as no age limit; an intent without this
	 * extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = 
				new Intent(
						ACTION_LOAD_PLAYLIST,
						null, context, Radio194806_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Returns the stored playlist, or null when the data is too old (STALE), the file is missing
	 * (NOT_FOUND) or reading throws (ERROR_LOADING); a cancelled or failed load returns null and
	 * leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist result = null;
		
		PlaylistStatus onErrorStatus = PlaylistStatus.ERROR_LOADING;
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long loadTimestamp = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.hasFailed()) {
					return result;
				}
				// With the 24-hour default of 86,400,000 ms, data stored 90,000,000 ms before the
				// load starts is STALE and data stored 3,600,000 ms before passes; a stored
				// timestamp later than now gives a negative age and is also STALE.
				long age = loadTimestamp - store.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// we need a fresh playlist...
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService hears of the playlist before the caller stores it in loadedPlaylist
				// and broadcasts it.
				AudioService.onPlaylistLoaded(result);
				return result;
			}
			catch (FileNotFoundException e) {
				onErrorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only through the catch blocks, which leave NOT_FOUND for a missing file or
			// ERROR_LOADING for any other I/O error.
			setStatus(onErrorStatus);
		}

		return result;
	}

	/**
	 * Gives UNKNOWN if no status was ever persisted; otherwise gives the last status any instance
	 * committed, even one from a service that has since stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String name = prefs.getString(PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;		
	}
	
	public static String getPrefix() {
		return BROADCAST_PREFIX + "PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once; otherwise the playlist is wrapped
	 * in a new loader, which becomes store, and written out, ending in SAVED plus a saved
	 * broadcast or, on IOException, ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;			
		}
		
		// With SAVING set, onDestroy will not mark this loader cancelled while the write is under
		// way.
		setStatus(PlaylistStatus.SAVING);

		store = new Playlist.PlaylistLoader(p);
		if (store == null) {
			return;
		}
		try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so later readers of readStatus see this value.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;

		// Persist the status so it can be read via readStatus()
		SharedPreferences prefs = getSharedPreferences(PREF_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS,
						stat.name());
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the failure status first. The filename is added
	 * only when non-null, as in load and save errors, and the playlist id likewise, as in expand
	 * errors.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any context
	 * and after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
    	PlaylistStatus loaderStatus = readStatus(ctx);
    	
    	return (loaderStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus loaderStatus = readStatus(ctx);
    	
    	return (loaderStatus == PlaylistStatus.LOADING)
    			|| (loaderStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus loaderStatus = readStatus(ctx);
    	
    	return (loaderStatus == PlaylistStatus.SAVING)
    			|| (loaderStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before any intent is handled, because every result broadcast goes through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is in progress, so a save
		// already started is not abandoned; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING 
				&& store != null 
				&& (store.isPending() || store.isRunning())) {
			// Try cancel any loading in progress
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation wins over a result: a playlist loaded just before the cancel is
                // dropped and loadedPlaylist keeps its old value. An expander still cancelled from
                // an earlier request also counts.
                if (cancelled
                		|| (store != null && store.isCancelled()) 
                		|| (expander != null && expander.isCancelled())) {
                	// cancelled
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                // the loader reported failure without throwing.
                if (newPlaylist == null) {
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                	if (newPlaylist != null) {
	                	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	// Indicate we now have a valid playlist
	                	loadedPlaylist = newPlaylist;
	                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                	broadcastManager.sendBroadcast(broadcastIntent);
                	}
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPANDING is set even with no current playlist; that case ends in
                // ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist p = loadedPlaylist;
                if (p != null) {
                	String oldPlaylistId = p.id;
                	// A missing extra gives id 0; getStringArray then throws NotFoundException,
                	// which leaves newPlaylist null and ends in ERROR_EXPANDING.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Needs the flag and a filename that isn't empty; a null filename still passes
                	// this test, and savePlaylist then reports ERROR_SAVING.
                	boolean saveAfter = 
                			(!"".equals(filename) 
                			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                	// A cancel that arrived before this request started stops it here, before any
                	// resources are read.
                	if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, p.id);
                    	newPlaylist = null;
                    	return;
                	}
                	else if (p == null) {
                		// No currently loaded playlist to expand
                		newPlaylist = null;
                	}
                	else {
                		Resources res = getResources();
                		if (res != null) {
                			// Kept in the field so onStartCommand or onDestroy can cancel it
                			// mid-expansion.
                			expander = new Playlist.PlaylistExpander(
                					p.id, 
                					p.name);
                			if (expander != null) {
                				try {
                					String[] filenames = res.getStringArray(filesResId);
                					String[] titles = res.getStringArray(titlesResId);
                					String[] descriptions = res.getStringArray(descsResId);
                					String[] types = res.getStringArray(typesResId);

                					// Copies the current metadata so the expanded playlist keeps its
                					// description, author, category and creator.
                					Playlist.PlaylistExpander activeExpander = expander;
                					activeExpander.author = p.author;
                					activeExpander.category = p.category;
                					activeExpander.description = p.description;
                					activeExpander.creator = p.creator;
                					newPlaylist = activeExpander
                							.expand(filenames, titles, descriptions, types)
                							.build();
                				}
                				catch (Resources.NotFoundException ex) {
                					// missing track data leaves newPlaylist null: ERROR_EXPANDING
                				}
                			}
                		}
                	}
                	// A cancel during expansion discards any result, leaving loadedPlaylist
                	// unchanged.
                	if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, oldPlaylistId);
                    	return;
                	}
                	if (newPlaylist != null) {
                		// EXPANDED is set and AudioService is given p, the playlist as it was
                		// before expanding; only then is loadedPlaylist replaced and the new id
                		// broadcast.
                		setStatus(PlaylistStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(p);
                		if (newPlaylist != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			loadedPlaylist = newPlaylist;
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                			broadcastManager.sendBroadcast(broadcastIntent);
                		}
                		// The save runs on the same worker right after the expanded broadcast, so
                		// the status then moves on to SAVING and to SAVED or ERROR_SAVING.
                		if (saveAfter) {
                			savePlaylist(newPlaylist, filename);
                		}
                	}
                	else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, oldPlaylistId);
                	}
                }
                else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds now; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches a load or expand
		// already running on the worker. The cancel intent is still queued by super and reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
