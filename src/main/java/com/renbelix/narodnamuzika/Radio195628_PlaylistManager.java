/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a larger playlist from the currently loaded one plus four string-array resources, and SAVE
 * writes the loaded playlist to a file. Each step records a PlaylistStatus both in the volatile
 * field and in private shared preferences, so static helpers such as isExpanding can query
 * progress from any Context. Results go out as local broadcasts whose actions and extras use the
 * prefixes at the end of the class. The loaded playlist lives in a static field shared by all
 * instances, and CANCEL is acted on in onStartCommand rather than in the queue.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio195628_PlaylistManager extends IntentService {
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance; LOAD and EXPAND set it before broadcasting, and
	 * EXPAND and SAVE read it as their source.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and checked between the steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	
	
	public Radio195628_PlaylistManager() {
		super("Radio195628_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; an intent lacking the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String fname) {
		Intent service = new Intent(actionPrefix + "LOAD", null, context, Radio195628_PlaylistManager.class);
		service.putExtra(extra_prefix + "FILENAME", fname);
		service.putExtra(extra_prefix + "MAX_AGE_MILLISECS", 0L);
		return service;
	}	
	
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file; only the stale and exception
	 * paths change the status, so a cancelled or failed load leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String fname, long max_age) {
		PlaylistStatus playlistStatus;
		Playlist playlist = null;
		
		try {
			playlistLoader = new Playlist.PlaylistLoader();
			if (playlistLoader != null) {
				// Taken before load, so time spent reading is not counted in the playlist's age.
				final long now = System.currentTimeMillis();
				
				playlistLoader.load(this, fname);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					return null;
				}
				
				final long age = now - playlistLoader.timestamp;
				// Example: a max_age of 86,400,000 and a timestamp two days before now give an age
				// of 172,800,000, so the playlist is STALE; a timestamp later than now gives a
				// negative age and is treated as stale too.
				if (max_age > 0) {
					if (age < 0 || age > max_age) {
						playlistStatus = PlaylistStatus.STALE;
						setStatus(playlistStatus);		
						return null;
					}
				}
				
				playlist = playlistLoader.getPlaylist(this);
				playlistStatus = PlaylistStatus.FRESH;
				setStatus(playlistStatus);
				
				// AudioService is told before the caller publishes the playlist and broadcasts.
				com.renbelix.narodnamuzika.AudioService.onPlaylistLoaded(playlist);
			}
			
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must stay first to
			// report NOT_FOUND instead of ERROR_LOADING.
			playlistStatus = PlaylistStatus.NOT_FOUND;
			setStatus(playlistStatus);
			
		} catch (IOException e) {
			e.printStackTrace();
			playlistStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(playlistStatus);			
		}
				
		return playlist;
	}
	
	/**
	 * Reads the status last stored by setStatus, giving UNKNOWN if none was ever written; a stored
	 * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus (ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences("com.renbelix.narodnamuzika.Radio195628.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;		
	}
	
	/**
	 * Keeps the field and the stored copy in step; commit writes synchronously, so the static
	 * readers see the new value as soon as this returns.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio195628.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}	
	
	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so that an in-progress save is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// Read once into a local because the main thread and the worker thread may both touch the
		// field.
		final Playlist.PlaylistExpander expander = playlistExpander;
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one intent at a time in arrival order.
		if (intent == null) return;
		final String action = intent.getAction();
		
		if ((actionPrefix + "LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(extra_prefix + "FILENAME");
			final long maxAgeMillisecs = intent.getLongExtra(extra_prefix + "MAX_AGE_MILLISECS", 1 * 1 * 24*60*60*1000); // 1 day
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
								
				// Cancellation wins over any result, even a playlist that finished loading.
				if (cancelled 
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				
				} else if (playlist == null) {
					// The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader reported failure without an exception.
					final Intent broadcast = new Intent();
					broadcast.setAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(extra_prefix + "STATUS", status.name());
					broadcast.putExtra(extra_prefix + "FILENAME", filename);					
					broadcastManager.sendBroadcast(broadcast);
				
				} else if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(broadcastPrefix + "PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Published before the broadcast so receivers can fetch it with
					// getCurrentPlaylist.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(extra_prefix + "FILENAME", filename);	
					broadcast.putExtra(extra_prefix + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			
		} else if ((actionPrefix + "EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist srcPlaylist = loadedPlaylist;
			if (srcPlaylist != null) {
				String playlistId = srcPlaylist.id;
				Playlist expPlaylist = null;
				// A missing id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, ending in ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(extra_prefix + "FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(extra_prefix + "TITLES_RES_ID", 0);
				final int descrResId = intent.getIntExtra(extra_prefix + "DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra(extra_prefix + "TRACK_TYPES_RES_ID", 0);
				final String newFName = intent.getStringExtra(extra_prefix + "FILENAME");
				// Saving happens only when the caller asks for it and the new name is not empty.
				final boolean saveAfterExpanding = !"".equals(newFName) && intent.getBooleanExtra(extra_prefix + "SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				} else 
					if (srcPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
						if (playlistExpander != null) {
							try {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descr = res.getStringArray(descrResId);
								final String[] types = res.getStringArray(typesResId);
							
								// The local copy keeps this block on one expander even if the
								// field is reassigned.
								final Playlist.PlaylistExpander myExpander = playlistExpander;
								myExpander.description = srcPlaylist.description;
								myExpander.author = srcPlaylist.author;
								myExpander.category = srcPlaylist.category;
								myExpander.creator = srcPlaylist.creator;
								expPlaylist = myExpander.expand(files, titles, descr, types).build();
							} catch (Resources.NotFoundException e) {
								// missing track data leaves expPlaylist null, reported as ERROR_EXPANDING
							}
						}
					}
				}
				// the expander may have been cancelled while it was running
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expPlaylist != null) {		
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(srcPlaylist);
					final Intent broadcast = new Intent();
					broadcast.setAction(broadcastPrefix + "PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expPlaylist);
					broadcast.putExtra(extra_prefix + "PLAYLIST_ID", expPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
					// Saves after the EXPANDED broadcast, so the status then moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expPlaylist, newFName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);						
				}
			} else {
				// There is no loaded playlist to expand from.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((actionPrefix + "SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE always writes the static loaded playlist; a null one ends in ERROR_SAVING.
			final Playlist srcPlaylist = loadedPlaylist;
			final String filename = intent.getStringExtra(extra_prefix + "FILENAME");
			savePlaylist(srcPlaylist, filename);		
			
		} else if ((actionPrefix + "CANCEL").equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// The labelled block lets success break past the error tail; null or empty input and
		// IOException all fall through to ERROR_SAVING.
		If: {
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces playlistLoader, so onDestroy now sees this saving loader, which it
				// skips while the status is SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null) {
					return;
				}
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(broadcastPrefix + "PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(extra_prefix + "FILENAME", filename);						
					broadcastManager.sendBroadcast(broadcast);
					break If;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * These helpers read the stored status, not the instance field, so they work from any
	 * ContextWrapper without a service instance.
	 */
	static boolean isSavingOrExpanding (ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}
	
	static boolean isExpanding (ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		if (status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Carries the current status so receivers can tell which step failed; the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(broadcastPrefix + "ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extra_prefix + "STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra(extra_prefix + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(extra_prefix + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	public static String getPrefix() {
		return prefix;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((actionPrefix + "CANCEL").equals(intent.getAction())) {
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
		
		// Passing CANCEL to super queues it like any other intent; onHandleIntent does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Actions and broadcasts share prefix, but extras use a different namespace; senders and
	 * receivers must use these exact strings.
	 */
	private static final String prefix = "com.renbelix.narodnamuzika.Radio195628.PlaylistManager.";
	private static final String actionPrefix = prefix + "action.";
	private static final String extra_prefix = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	private static final String broadcastPrefix = prefix + "broadcast.";
}
