/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The playlist is held in the static
 * currentPlaylist: a load sets it, an expand reads it and replaces it with the expanded copy, and
 * a save writes whichever playlist it is given. Each phase is also stored as a PlaylistStatus name
 * in private SharedPreferences, so other components can query it through readStatus without
 * binding to the service. A cancel intent is caught in onStartCommand on the main thread, before
 * queuing. It sets a flag and cancels the active loader or expander, which the worker checks after
 * each step.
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

public class Radio195535_PlaylistManager extends IntentService {
	final static private String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195535.PlaylistManager.";
	final static private String EXTRA_PREFIX  = "com.renbelix.narodnamuzika.PlaylistManager.";
	/**
	 * Preferences file holding the single "STATUS" key that setStatus writes and readStatus reads.
	 */
	final static private String PREFS_NAME    = "com.renbelix.narodnamuzika.Radio195535.PlaylistManager";
	
	final static String ACTION_LOAD				 	= ACTION_PREFIX + "action.LOAD"			;
	final static String ACTION_SAVE				 	= ACTION_PREFIX + "action.SAVE"			;
	final static String ACTION_EXPAND 			 	= ACTION_PREFIX + "action.EXPAND"		;
	final static String ACTION_CANCEL 			 	= ACTION_PREFIX + "action.CANCEL"		;
	final static String BROADCAST_PLAYLIST_LOADED 	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"		;
	final static String BROADCAST_PLAYLIST_SAVED  	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"		;
	final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" ;
	final static String BROADCAST_ERROR 		= ACTION_PREFIX + "broadcast.ERROR"			;
	
	final static String EXTRA_FILENAME 						= EXTRA_PREFIX + "extra.FILENAME"						;
	final static String EXTRA_PLAYLIST_ID 					= EXTRA_PREFIX + "extra.PLAYLIST_ID"					;
	final static String EXTRA_FILES_RES_ID 					= EXTRA_PREFIX + "extra.FILES_RES_ID"					;
	final static String EXTRA_TITLES_RES_ID 				= EXTRA_PREFIX + "extra.TITLES_RES_ID"					;
	final static String EXTRA_DESCRIPTIONS_RES_ID 			= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"			;
	final static String EXTRA_TRACK_TYPES_RES_ID 			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"			;
	final static String EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"				;
	final static String EXTRA_SAVE_AFTER_EXPANDING 			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"			;
	final static String EXTRA_STATUS 						= EXTRA_PREFIX + "extra.STATUS"						;
	
	/**
	 * Default maximum age for a load intent without EXTRA_MAX_AGE_MILLISECS: 1000*60*60*24 =
	 * 86,400,000 ms.
	 */
	final static long ONE_DAY_IN_MILLISECONDS = 1000L * 60L * 60L * 24L;
	
	/**
	 * Static so the playlist outlives a single intent and a single service instance; other classes
	 * use the getter and setter.
	 */
	static private Playlist currentPlaylist 				 = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader 							 = null;
	private LocalBroadcastManager broadcastManager 					 = null;
	private volatile Playlist.PlaylistExpander expander       				 = null;
	private volatile PlaylistStatus status								 	 = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled 										 = false;

	public Radio195535_PlaylistManager() {
		super("Radio195535_PlaylistManager");
	}

	//---------------------------------------------------------------------
	// Constants
	//---------------------------------------------------------------------	
	
	public static String getPrefix() { return ACTION_PREFIX; }

	//---------------------------------------------------------------------
	// Getters / wrappers
	//---------------------------------------------------------------------	
	
	static Playlist getCurrentPlaylist() { return currentPlaylist;			   }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p;		   }
	/**
	 * These helpers read the persisted status, not the instance field, so they work from any
	 * ContextWrapper even when the service isn't running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) { PlaylistStatus s = readStatus(ctx); return s == PlaylistStatus.SAVING  || s == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper ctx) { PlaylistStatus s = readStatus(ctx); return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING; }
	static boolean isExpanding(ContextWrapper ctx) { return readStatus(ctx) == PlaylistStatus.EXPANDING; }

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored string that isn't a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", s.name());
			s = PlaylistStatus.valueOf(statusStr);
		}
		
		return s;
	}
	
	//---------------------------------------------------------------------
	// Intent creators
	//---------------------------------------------------------------------	

	static Intent createLoadIntent(Context ctx, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so the saved file is
		// accepted whatever its timestamp.
		Intent ret = new Intent(ACTION_LOAD, null, ctx, Radio195535_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return ret;
	}
	
	//---------------------------------------------------------------------
	// Overridden Service methods
	//---------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write can finish; pending or running loads
		// and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();
			String filename;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is missing; createLoadIntent always sends
				// 0.
				long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECONDS);
				
				// A null or empty name ends with ERROR_LOADING; a null name also leaves the
				// filename extra out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist p = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked after loading and wins over any result, including an
				// expander cancelled by an earlier request.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (p != null) {
					if (p != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = p;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					// Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader failed, and receivers get it
					// in EXTRA_STATUS.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				Playlist p 	   		  	  = currentPlaylist;
				
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String pId = p.id;
					// Missing resource ids default to 0; getStringArray(0) then throws
					// NotFoundException, which is caught below, leaves expandedPlaylist null and
					// ends with ERROR_EXPANDING.
					int filesId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty name reads the save flag; a null name still passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else {
						Resources r = this.getResources();
						if (p != null && r != null) {
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							
							if (expander != null) {
								try {
									String[] files 			= r.getStringArray(filesId);
									String[] titles 		= r.getStringArray(titlesId);
									String[] descriptions	= r.getStringArray(descriptionsId);
									String[] trackTypes 	= r.getStringArray(trackTypesId);
									Playlist.PlaylistExpander activeExpander = expander;
									// The expanded playlist inherits the description, author, category
									// and creator of the current playlist.
									activeExpander.description = p.description;
									activeExpander.author     = p.author;
									activeExpander.category   = p.category;
									activeExpander.creator  = p.creator;
									expandedPlaylist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException nfe) {
									// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					
					// An expander cancelled during expand() wins over any playlist it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is told before currentPlaylist is swapped for the
							// expanded copy.
							AudioService.onPlaylistExpanded(p);
							
							if (expandedPlaylist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							
							// Saving overwrites the EXPANDED status with SAVING and then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, pId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this point; a null playlist or filename
				// ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent workIntent, int flags, int startId)
	{
		// Runs on the main thread for every start, so a cancel takes effect even while the worker
		// is busy with an earlier intent; stopSelf then ends the service.
		if (workIntent != null && ACTION_CANCEL.equals(workIntent.getAction())) {
			cancelled = true;
			
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		// The super call queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(workIntent, flags, startId);
	}
	
	//---------------------------------------------------------------------
	// private methods
	//---------------------------------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist ret = null;
		// A new loader is made on each call, so onStartCommand and onDestroy always cancel the
		// latest one.
		loader       = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before load, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					
					// Example: with max 86,400,000 and a timestamp 90,000,000 ms old, age exceeds
					// max, so the status is STALE and null is returned; a future timestamp
					// (negative age) is stale too.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(ret);
					}
				}
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND	   ); }
			catch (IOException e)			{ e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		
		return ret;
	}
	
	/**
	 * Only a successful save returns early; every other path falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, and onDestroy sees SAVING and leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(p);
			
			if (loader != null) {
				try { 
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					
					return;
				}
				catch (IOException e) { e.printStackTrace(); }
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus p) {
		this.status   		   = p;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", p.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Takes the status from the field, so callers must call setStatus first; null filename or id
	 * extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename   != null) i.putExtra(EXTRA_FILENAME   , filename		   );
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(i);
	}
}
