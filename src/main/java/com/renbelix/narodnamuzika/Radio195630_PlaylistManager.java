/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a playlist
 * file and may reject it as stale. EXPAND builds a fuller playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts. Each step's PlaylistStatus is kept in a volatile field and in SharedPreferences, so
 * the static is* helpers can read it without a service instance. The static currentPlaylist links
 * the actions: a successful LOAD or EXPAND sets it, and EXPAND and SAVE read it. CANCEL is caught
 * in onStartCommand before it is queued, and it flags the loader and expander the worker is using.
 */
package com.renbelix.narodnamuzika;

import static com.renbelix.narodnamuzika.PlaylistStatus.*;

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

public class Radio195630_PlaylistManager extends IntentService {
	
	private static String sPrefix = "com.renbelix.narodnamuzika.Radio195630.PlaylistManager.";
	private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195630.PlaylistManager",
			KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD = sPrefix + "action.LOAD",
			ACTION_EXPAND = sPrefix + "action.EXPAND",
			ACTION_SAVE = sPrefix + "action.SAVE",
			ACTION_CANCEL = sPrefix + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = sPrefix + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = sPrefix + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = sPrefix + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = sPrefix + "broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = sPrefix + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public Radio195630_PlaylistManager() {
		super("Radio195630_PlaylistManager");
	}
	
	// Helper to create an intent for ACTION_LOAD.
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio195630_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * These are set on the worker thread but read from onStartCommand and onDestroy on the main
	 * thread, hence volatile. Each new operation replaces them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	// True if CANCEL has been requested.
	private volatile boolean cancelled;
	
	// A reference to the LocalBroadcastManager, for sending status broadcasts.
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE operate on whatever it holds.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
	 * them.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	
	/**
	 * Returns null on cancel, load failure, staleness or file errors. A cancel or a failure leaves
	 * the status unchanged, so it is still LOADING from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if(loader != null) {
			try {
				// now is taken before loading, so the time spent loading isn't counted in the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				long fileAge = now - loader.timestamp;
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
				// fileAge is too large and the result is STALE. A timestamp after now gives a
				// negative age, which is also STALE.
				if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(FRESH);
				
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch(FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so any component with a Context can query it. A missing key
	 * gives UNKNOWN, and a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return sPrefix;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success sends SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String saveToFilename) {
		if(playlist != null && saveToFilename != null && !"".equals(saveToFilename)) {
			setStatus(SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader == null) return;
			try {
				loader.save(this, saveToFilename);
				
				setStatus(SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, saveToFilename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(saveToFilename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status; // For use by other threads.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit() writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status field, so callers set the failure status first. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == LOADING || status == EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == SAVING || status == EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress; saving is left alone.
		if(status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = LoaderState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86,400,000 ms, which is 24 hours. createLoadIntent
				// always passes 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24/*hours*/ * 60/*mins*/ * 60/*secs*/ * 1000/*millisecs*/);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel signal overrides a loaded result: the CANCEL flag, the loader's
					// state, or an expander cancelled earlier in this instance.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn the reason from the status, such as STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING left by a failed load.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// A null or empty filename is rejected without touching the loader.
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// With no current playlist, the result is ERROR_EXPANDING with neither filename
				// nor id.
				Playlist basePlaylist = currentPlaylist;
				if(basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					Playlist expandedPlaylist = null;
					// A missing id defaults to 0, which is never a valid resource. getStringArray
					// then throws NotFoundException, and the expand is reported as
					// ERROR_EXPANDING.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), typeIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so save can be true. savePlaylist then
					// rejects the null name with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before building an expander, so a CANCEL that arrived earlier stops
					// the work up front.
					if(cancelled) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if(basePlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							// Get the items in the playlist.
							expander = new PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if(expander != null) {
								try {
									String[] files = res.getStringArray(filesId), titles = res.getStringArray(titlesId), descriptions = res.getStringArray(descriptionsId), types = res.getStringArray(typeIds);
									expander.author = basePlaylist.author; expander.category = basePlaylist.category; expander.description = basePlaylist.description; expander.creator = basePlaylist.creator;
									expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
								} catch(Resources.NotFoundException e) {
									// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					// If expanding was cancelled, report it and return.
					if(expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					if(expandedPlaylist != null) {
						setStatus(EXPANDED);
						// AudioService gets the base playlist. Then currentPlaylist switches to
						// the expanded one before the EXPANDED broadcast.
						AudioService.onPlaylistExpanded(basePlaylist);
						
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving runs right away on this same worker thread, and its SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if(save) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else {
						setStatus(ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker, so the
		// cancel flags take effect at once instead of waiting in the queue. The intent is still
		// passed to super, and onHandleIntent ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) loader.state = LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
