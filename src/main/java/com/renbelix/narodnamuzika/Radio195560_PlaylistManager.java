/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action. Every step records a PlaylistStatus in the volatile
 * status field and in private SharedPreferences, so other components can poll it through
 * readStatus and its helpers. Each request ends with a local broadcast of its outcome. The loaded
 * or expanded playlist is kept in the static currentPlaylist, which SAVE writes out and EXPAND
 * builds on, so both need an earlier LOAD or setCurrentPlaylist. CANCEL is handled in
 * onStartCommand on the main thread, which flags the loader and expander the worker is using.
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

public class Radio195560_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of the service and by callers of the static getter and setter; this
	 * class replaces it only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a CANCEL intent on the main thread and never cleared, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Hold the worker's current loader and expander so the main thread can cancel them;
	 * savePlaylist also replaces loader with a saving one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Radio195560_PlaylistManager() {
		super("Radio195560_PlaylistManager");
	}

	/**
	 * Actions and broadcast names are built on this prefix, while extras use getExtraPrefix, so a
	 * key such as FILENAME lives in a different namespace from the actions.
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195560.PlaylistManager.";
	}	

	private static String getExtraPrefix() {
		return "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept a saved file of any age; the one-day default in
	 * onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, ctx, Radio195560_PlaylistManager.class);
		
		intent.putExtra(getExtraPrefix() + "FILENAME", filename);

		intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);	// No maximum age
		
		return intent;
	}

	/**
	 * Reads what setStatus last committed, or UNKNOWN when nothing is stored; the stored string
	 * must be a PlaylistStatus constant name, since valueOf throws for any other.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences("com.renbelix.narodnamuzika.Radio195560.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains("STATUS"))
			theStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return theStatus;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		
		final PlaylistStatus theStatus = readStatus(ctx);
		return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		
		final PlaylistStatus theStatus = readStatus(ctx);
		return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper ctx) {

		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// While status is SAVING the loader is the one savePlaylist built, so it is left alone;
		// only a pending or running load is marked CANCELLED.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		// Cancellation is flagged before super.onDestroy stops the worker looper.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
	
		String action, filename, playlistID;
		
		if(intent != null) {
	
			action = intent.getAction();
			
			// LOAD: a null or empty filename fails at once with ERROR_LOADING, without creating a
			// loader.
			if((getPrefix() + "action.LOAD").equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
			
				// The default is 1*24*60*60*1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000L);	// One day !!!
			
				Playlist playlist = null;
				if(filename == null || "".equals(filename)) {
				
					setStatus(PlaylistStatus.ERROR_LOADING);
				
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Any cancel flag wins over the load result, so a playlist read before the
					// cancel arrived is dropped and currentPlaylist keeps its old value.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					
						broadcastError(filename, null);
					}
					else {
						if(playlist != null) {
						
							if(playlist != null) {	// successful
							
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
								// currentPlaylist is replaced before the broadcast goes out, so
								// receivers calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								
								broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
								broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
							
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// loadPlaylist returned null without a cancel; the broadcast carries
							// the status it left, such as NOT_FOUND or STALE.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
							broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
						
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if((getPrefix() + "action.EXPAND").equals(action)) {
				
				// EXPAND builds a new playlist from the current one's id, name and metadata, plus
				// tracks from four string-array resources named by extras.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist oldPlaylist = currentPlaylist;
				if(oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistID = oldPlaylist.id;
				
				Playlist newPlaylist = null;
				// A CANCEL that arrived earlier in this service instance stops the expansion
				// before any resource is read.
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else {
					Resources res = getResources();
					if(res != null) {
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if(expander != null) {
							// Take over the settings of the current playlist
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.category = oldPlaylist.category;
							expander.creator = oldPlaylist.creator;
							
							// The tracks come from string arrays in the resources
							final int filesResID = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
							final int titlesResID = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
							final int descriptionsResID = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
							final int trackTypesResID = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
							
							try {
								final String[] files = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(descriptionsResID);
								final String[] trackTypes = res.getStringArray(trackTypesResID);
							
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							catch(Resources.NotFoundException e) {
								// missing track data ends as ERROR_EXPANDING
								newPlaylist = null;
							}
						}
					}
				}
				// A cancel during expansion takes precedence even when expand produced a playlist.
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told with the old playlist before currentPlaylist switches
					// to the new one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					if(newPlaylist != null) {	// successful
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = newPlaylist;
						
						broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", newPlaylist.id);
																
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// A null FILENAME passes this check and reaches savePlaylist, which reports it
					// as ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false);
					filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
					if(saveAfterExpanding && !"".equals(filename))
						savePlaylist(newPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if((getPrefix() + "action.SAVE").equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
				
				// SAVE writes whatever currentPlaylist holds; with none set it ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if((getPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is done in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns the playlist only when the loader finished and its file timestamp lies within
	 * maxAgeInMillisecs of the start time; otherwise it returns null, with the reason stored
	 * through setStatus. Example: with a maximum of 86,400,000 and a file saved 7,200,000 ms
	 * before startTime, the age is 7,200,000 and the file is accepted; a timestamp later than
	 * startTime gives a negative age and STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {

		Playlist playlist = null;
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {

			try {
				playlist = null;
				
				// Age is measured from before the read, so the time spent loading does not count
				// against it.
				final long startTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Returns with no status change; onHandleIntent then decides between
				// CANCELLED_LOADING and the not-loaded broadcast.
				if(loader.isCancelled() || loader.hasFailed())
					return playlist;
				else {
					long ageInMillisecs = startTime - loader.timestamp;
					if(maxAgeInMillisecs <= 0 || (ageInMillisecs >= 0 && ageInMillisecs <= maxAgeInMillisecs)) {

						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);

						return playlist;
					}
					else {
						errorStatus = PlaylistStatus.STALE;

						// No playlist !!!
						playlist = null;
					}
				}
			}
			catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;

				playlist = null;
			}
			catch (IOException e) {
				e.printStackTrace();

				playlist = null;
			}

			if(playlist == null)
				setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it and broadcasts PLAYLIST_SAVED;
	 * a null playlist, a null or empty filename, or an IOException ends as ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		boolean saved = false;
		
		if(playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			// Keeping the saving loader in the field while status is SAVING is what stops
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
				
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
												
				broadcastManager.sendBroadcast(broadcastIntent);

				saved = true;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		if(intent != null) {
	
			final String action = intent.getAction();
			
			// This runs on the main thread before the intent is queued, so a CANCEL takes effect
			// while the worker is still busy with an earlier intent; the worker later receives the
			// CANCEL too and does nothing with it.
			if((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is set before the preference write, so broadcastError, which reads it, reports the
	 * new value; commit writes synchronously, so a readStatus right afterwards sees it.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio195560.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if(edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * STATUS is always present, but FILENAME and PLAYLIST_ID are added only when known, so
	 * receivers must allow them to be missing.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
		if(filename != null)
			broadcastIntent.putExtra(getExtraPrefix() + "FILENAME", filename);
		if(playlistID != null)
			broadcastIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistID);
										
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
