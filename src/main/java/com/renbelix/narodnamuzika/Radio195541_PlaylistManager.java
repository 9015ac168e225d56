/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the outcome as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * the static helpers can read it without a service instance. LOAD reads a file through
 * Playlist.PlaylistLoader and makes the result the static currentPlaylist. EXPAND rebuilds
 * currentPlaylist from four string-array resources through Playlist.PlaylistExpander and can then
 * save it, and SAVE writes currentPlaylist to a file. Each outcome goes out as a
 * LocalBroadcastManager intent, and a CANCEL intent is acted on in onStartCommand before it is
 * queued.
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
 * {@link IntentService} subclass for loading, expanding and saving playlists asynchronously.
 */
public class Radio195541_PlaylistManager extends IntentService {

	/**
	 * Android creates services through this no-argument constructor; the name passed up names the
	 * worker thread.
	 */
	public Radio195541_PlaylistManager() {
		super("Radio195541_PlaylistManager");
	}

	/**
	 * Builds a LOAD request for startService with a max age of 0, which loadPlaylist treats as no
	 * age limit, so the 86400000 ms default in onHandleIntent applies only to LOAD intents that
	 * lack this extra.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName){
		Intent createIntent = new Intent("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.action.LOAD", null, context, Radio195541_PlaylistManager.class);
		createIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
		createIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return createIntent;
	}
	
	/**
	 * Loads the playlist stored in the given file, unless it is older than maxAge.
	 * Expects to be run from an asynchronous thread and will not return a playlist until it has been read.
	 * 
	 * @param filename the filename of the playlist to load.
	 * @param maxAge the maximum age the playlist can be, in milliseconds; 0 or less for no limit.
	 * @return the loaded playlist, or null if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		Playlist playlist = null;
		
		// A new loader replaces the field on each call, so onStartCommand and onDestroy can reach
		// the one now running to cancel it.
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null){
			try{
				// The clock is read before loading, so time spent reading does not count toward
				// the playlist's age.
				long curTime = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				// Cancelled or failed loads return null without setting a status, so LOADING stays
				// in place unless onHandleIntent then detects cancellation.
				if(playlistStore.isCancelled() || playlistStore.hasFailed()){
					return playlist;
				}

				// Example: curTime 90000000 and timestamp 1000000 give 89000000 ms, which is over
				// an 86400000 limit, so STALE; a negative gap, with the timestamp after now, is
				// also STALE, and with maxAge 0 neither check runs.
				long timeElapsed = (curTime - playlistStore.timestamp);
				if(maxAge > 0 && (timeElapsed < 0 || timeElapsed > maxAge)){
					setStatus(PlaylistStatus.STALE);
					return null;
				}else{
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is notified here, before onHandleIntent makes this the current
					// playlist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);

					return playlist;
				}
			}
			catch(FileNotFoundException e){
				// A missing file is reported as NOT_FOUND, apart from other read errors, which
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistManager = contextWrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio195541.PlaylistManager", Context.MODE_PRIVATE);
		if(playlistManager != null && playlistManager.contains("STATUS")){
			status = PlaylistStatus.valueOf(playlistManager.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * The action and broadcast names in this class share this prefix; the extra keys use a shorter
	 * prefix without Radio195541.
	 */
	public static String getPrefix(){
		return "com.renbelix.narodnamuzika.Radio195541.PlaylistManager.";
	}
	
	/**
	 * EXPAND and SAVE both act on this static playlist, so it must be set here or by a LOAD before
	 * either request is sent.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist){
		Radio195541_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Saves the specified playlist to the specified file.
	 * Expects to be run from an asynchronous thread and will not return until the playlist has been written.
	 * 
	 * @param playlist the playlist to save.
	 * @param filename the filename of the file to save the playlist contents to.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// with an error broadcast, as does an IOException from save.
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore != null){
				try{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intentSaved = new Intent();
					intentSaved.setAction("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentSaved.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intentSaved);
					
					// Returning here keeps the success path from reaching the ERROR_SAVING steps
					// below.
					return;
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first because broadcastError reads it for its STATUS extra, and commit
	 * writes synchronously, so static readers see the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		
		SharedPreferences playlistStore = getSharedPreferences("com.renbelix.narodnamuzika.Radio195541.PlaylistManager", Context.MODE_PRIVATE);
		if(playlistStore != null){
			SharedPreferences.Editor editStore = playlistStore.edit();
			if(editStore != null){
				editStore.putString("STATUS", status.name());
				editStore.commit();
			}
		}
	}

	/**
	 * Callers must set the status first, since the STATUS extra comes from the field; the filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId){		
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
		
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than a live service, so the value last stored
	 * before the service stopped is reported as it is.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Obtained here, before any intent reaches onHandleIntent, because every broadcast path
		// uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
		// While saving, the loader's state is left untouched so a save in progress is not marked
		// cancelled; a pending or running expander is cancelled either way.
		if(status != PlaylistStatus.SAVING){
			if(playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())){
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if(expander != null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if(intent != null){
			final String action = intent.getAction();

			if ("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so an empty or null filename
				// moves straight on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename != null && !"".equals(filename)){
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation, seen through the flag set in onStartCommand or through either
					// worker's state, takes precedence over any loaded result.
					if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())){
						//Interrupted loading due to cancellation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}else{
						if(playlist != null){
							if(playlist != null){
								Intent intentLoaded = new Intent();
								intentLoaded.setAction("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The static current playlist is replaced only on a successful
								// load.
								currentPlaylist = playlist;
								intentLoaded.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
								intentLoaded.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(intentLoaded);
							}
							return;
						}else{
							// The STATUS extra carries whatever loadPlaylist left: STALE,
							// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
							// throwing.
							Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							intentNotLoaded.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
							intentNotLoaded.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(intentNotLoaded);
							return;
						}
					}
				}else{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static currentPlaylist; with none set, control falls
				// through to ERROR_EXPANDING with neither filename nor id.
				Playlist playlistToExpand = currentPlaylist;
				if(playlistToExpand != null){
					String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist;

					// Missing resource id extras default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, which ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the save flag set it
					// reaches savePlaylist and ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if(cancelled){
						//Interrupted expansion due to cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						expandedPlaylist = null;
						return;
					}else{
						final Resources res = getResources();
						if(res != null){
							// The expander takes the id and name here and the remaining metadata
							// below, before expand builds the new playlist from the four arrays.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if(expander != null){
								try{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
								
									expander.description = playlistToExpand.description;
									expander.author = playlistToExpand.author;
									expander.category = playlistToExpand.category;
									expander.creator = playlistToExpand.creator;
								
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}catch(Resources.NotFoundException e){
									// missing track data ends as ERROR_EXPANDING
									expandedPlaylist = null;
								}
							}else{
								expandedPlaylist = null;
							}
						}else{
							expandedPlaylist = null;
						}
					}
					
					// Cancellation during expand is checked after it returns and overrides any
					// playlist that was built.
					if((expander != null && expander.isCancelled())){
						//Interrupted expansion due to cancellation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if(expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion;
						// currentPlaylist is swapped only in the block below.
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						if(expandedPlaylist != null){
							Intent intentExpanded = new Intent();
							intentExpanded.setAction("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intentExpanded.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentExpanded);
						}
						
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVED or ERROR_SAVING.
						if(saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if ("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.action.CANCEL".equals(action)) {
				//Handled by onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null){
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches a load or expansion already running on the worker.
			if ("com.renbelix.narodnamuzika.Radio195541.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which again cancels any pending or
				// running expander.
				stopSelf();
			}
		}
		
		// The superclass still queues the CANCEL intent, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while the
	 * worker thread reads them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared in this class, so it lasts for the life of the
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
}
