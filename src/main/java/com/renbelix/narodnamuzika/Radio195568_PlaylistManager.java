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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.<br/>
 * <br/>
 * The LOAD action loads a playlist from a file and makes it the current
 * playlist.<br/>
 * <br/>
 * The EXPAND action expands the current compact playlist to full. If the
 * save flag is set in the EXPAND action, the service will also save the
 * expanded playlist to the given file.<br/>
 * <br/>
 * The SAVE action saves the current playlist to the given file, and the
 * CANCEL action stops a running load or expansion.
 */
public class Radio195568_PlaylistManager extends IntentService {
   
	/**
	 * Object for loading and saving a playlist
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Buffer for holding the current playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Object with methods for expanding a playlist
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The current status of this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set to true to stop a running process.
	 */
	private volatile boolean cancelled;
	
	/** 
	 * Creates an intent for asynchronously loading the playlist
	 * in this service.
     * 
     * @param context the context
     * @param fileName the fileName to load as playlist
     * @return the generated Intent
	 */
	static Intent createLoadIntent(Context context, final String fileName) {
		Intent intent = new Intent(
				"com.renbelix.narodnamuzika.Radio195568.PlaylistManager.action.LOAD", null, context,
				Radio195568_PlaylistManager.class);

		intent.putExtra(
				"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
				fileName);

		// An age limit of 0 turns the age check off. Without this extra, a load falls back to the
		// one-day default read in onHandleIntent.
		intent.putExtra(
				"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
				
		return intent;
	}
	
	/**
	 * Loads the specified playlist from a file into memory.<br/>
	 * 
	 * @param playlistFileName the file name of the playlist
	 * @param maxPlaylistAgeMillis the maximum age of the loaded playlist in milliseconds.
	 *                             Set to 0 if you don't want any checks for this parameter. 
	 *                             
	 * @return the loaded playlist object or null
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMillis) 
	{
		Playlist loadedPlaylist = null;
		
		// Load the playlist from the file
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// The time is read before the load, so the time spent reading the file is not counted
			// in the playlist's age.
			long currentMillis = System.currentTimeMillis();

			// Load the playlist from the file
			loader.load(this, playlistFileName);
			
			// Don't use the playlist if loading was cancelled or failed
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			
			long playlistAge = currentMillis - loader.timestamp;
			// The age check runs only when the limit is positive. A timestamp in the future
			// (negative age) also counts as stale. Example: with a limit of 86400000 ms, a
			// playlist saved 90000000 ms ago is rejected.
			if (maxPlaylistAgeMillis > 0 &&
				(playlistAge < 0 || playlistAge > maxPlaylistAgeMillis))
			{
				// Don't use the playlist if it's too old
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// Get the loaded playlist
			loadedPlaylist = loader.getPlaylist(this);
			
			// The status is FRESH before the audio service is notified, so the audio service
			// already sees the final load status.
			setStatus(PlaylistStatus.FRESH);		
			
			AudioService.onPlaylistLoaded(loadedPlaylist);
						
		} catch (FileNotFoundException fnex) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay ahead of
			// the general one or NOT_FOUND is never reported.
			setStatus(PlaylistStatus.NOT_FOUND);

			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
					
			return null;
		}
		
		return loadedPlaylist;
	}

	/**
	 * Return the status of the service.
	 * 
	 * @param context the context wrapper
	 * 
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// The status comes from shared preferences rather than the instance field, so callers
		// outside the service see the last status written, even after the service has stopped.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = 
				context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195568.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// The value stored under STATUS is always an enum name written by setStatus.
				// Renaming a constant would make valueOf throw on a value stored before the
				// rename.
				result = PlaylistStatus.valueOf(sp.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	/**
	 * Return the prefix for broadcast message and intent actions.
	 * 
	 * @return the prefix
	 */
	public static String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195568.PlaylistManager.";
	}

	/**
	 * Set this playlist as the current one.
	 * 
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Get the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Return if the current playlist is being expanded.
	 * 
	 * @param context the context wrapper
	 * 
	 * @return true, if the current playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The status is read from preferences, so every call is a disk-backed lookup, not a field
		// read.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return if the current playlist is being loaded or expanded.
	 * 
	 * @param context the context wrapper
	 * 
	 * @return true, if the current playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		
		// EXPANDING counts as loading here and also as saving in isSaving, because an expansion
		// may save its result.
		return (result == PlaylistStatus.LOADING || 
				result == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return if the current playlist is being saved or expanded.
	 * 
	 * @param context the context wrapper
	 * 
	 * @return true, if the current playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus result = readStatus(context);
		
		return (result == PlaylistStatus.SAVING || 
				result == PlaylistStatus.EXPANDING);
	}

	/*****************************************************************
	 *   Helper Methods
	 *****************************************************************/
	
	/**
	 * Save the current playlist to the specified file name.
	 * 
	 * @param playlist the current playlist
	 * @param playlistFileName the file name to save the current playlist to
	 */
	private void savePlaylist(Playlist playlist,
			               String playlistFileName) 
	{
		// Save the expanded playlist
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName))
		{		
			// Reached only with a non-null playlist and a non-empty file name. Any other input
			// falls through to ERROR_SAVING below.
			setStatus(PlaylistStatus.SAVING);
		
			// Save the expanded playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFileName);
				
				// SAVED is stored before the broadcast, so receivers that call getStatus see the
				// final state.
				setStatus(PlaylistStatus.SAVED);
				
				// Send playlist saved broadcast
				Intent intent = new Intent();
				intent.setAction("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
				
		        broadcastManager.sendBroadcast(intent);
		        
		        return;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		
		// Reached for null or empty input and after an IOException. The error broadcast carries
		// ERROR_SAVING as its status.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Set the new status and store it in the preferences 
	 * to be accessible outside the service.
	 * 
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		
		// Store the new status in the preferences
		SharedPreferences sp = 
				getSharedPreferences("com.renbelix.narodnamuzika.Radio195568.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is stored by the time setStatus
				// returns and getStatus can read it at once.
				ed.commit();
			}
		}
	}

	/**
	 * Broadcast an error message as intent action.
	 * 
	 * @param fileName the file name to broadcast (can be null)
	 * @param playlistId the playlist id to broadcast (can be null)
	 */
	private void broadcastError(String fileName, String playlistId) {

		// Send error broadcast
		Intent intent = new Intent();
		intent.setAction("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the current field value, so callers must call setStatus before
		// broadcastError.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	

	/*****************************************************************
	 *   Override Service Methods
	 *****************************************************************/
	
	/**
	 * Constructor
	 */
	public Radio195568_PlaylistManager() {
		super("Radio195568_PlaylistManager");		
	}

	/**
	 * Create the playlist manager service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast uses this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	/**
	 * Destroy the playlist manager service.
	 */
	@Override
	public void onDestroy() {
		// Signal the loader to cancel the currently loading playlist
		if (status != PlaylistStatus.SAVING && 
			loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Signal the expander to cancel the currently 
		// expanding playlist
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. This method is called on a worker
	 * thread and may take a while. When this method returns, IntentService stops
	 * the service, as appropriate.
	 * 
     * @param intent The Intent object describing the call
     * 
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent == null) {
        	return;
        }
        
        Playlist playlist = null;
        
        String action = intent.getAction();

        //*********************
        // Process Load Action
        //*********************
        if ("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.action.LOAD".equals(action)) {
        	setStatus(PlaylistStatus.LOADING);

        	// Get intent extras
            final String playlistFileName = intent.getStringExtra(
            		"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the limit is 86400000 ms, which is 24 h × 3600 s × 1000
            // ms.
            final long maxPlaylistAgeMillis = intent.getLongExtra(
            		"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            
            // Check for required parameters that are not set
            if (playlistFileName == null || 
            	"".equals(playlistFileName)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);

            	broadcastError(playlistFileName, null);
            	return;
            }

            // Load the playlist
			playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMillis);
			
			// Cancellation is checked before the result, so a cancelled request reports
			// CANCELLED_LOADING even if a playlist was returned.
			if (cancelled || 
				(loader != null && loader.isCancelled()) || 
				(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	broadcastError(playlistFileName, null);
			}
			else if (playlist != null) {
				// Broadcast, that a playlist has been loaded
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(
							"com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Make the loaded playlist available to clients
					currentPlaylist = playlist;
					// Broadcast the needed parameters
					loadedIntent.putExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
					loadedIntent.putExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					
					broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			else {
				// Broadcast, that no playlist has been loaded
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(
						"com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFileName);
				
				broadcastManager.sendBroadcast(notLoadedIntent);
			}

			return;
        }
        
        //*********************
        // Process Expand Action
        //*********************
		else if ("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.action.EXPAND".equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
        	
        	// The static playlist is read once here, so a concurrent setCurrentPlaylist call does
        	// not change the playlist being expanded.
        	Playlist original = currentPlaylist;
        	if (original != null) {
        		playlistId = original.id;
        		
        		// Get intent extras
				final int filenamesResID = 
						intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResID = 
						intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResID = 
						intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResID = 
						intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistFileName = 
						intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A null file name passes this test. The save then fails in savePlaylist with
				// ERROR_SAVING.
				final boolean saveFlag = 
						(!"".equals(playlistFileName) && 
								intent.getBooleanExtra(
										"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, original.id);
					return;
				}
				else if (original != null) {
					Resources res = getResources();
					
					// Create expander
					if (res != null) {
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null) {
							// Get the resource string arrays
							try {
								String[] filenames = 
										res.getStringArray(filenamesResID);
								String[] titles = 
										res.getStringArray(titlesResID);
								String[] descriptions = 
										res.getStringArray(descriptionsResID);
								String[] trackTypes = 
										res.getStringArray(trackTypesResID);
			
								// Set additional parameters
								// that can be null
								expander.author = original.author;
								expander.category = original.category;
								expander.description = original.description;
								expander.creator = original.creator;
							
								// Expand the playlist
								playlist = expander.expand(filenames, 
									titles, descriptions, trackTypes).build();
							} catch (Resources.NotFoundException nfex) {
								// missing track data ends as ERROR_EXPANDING
								playlist = null;
							}
						}
					}
				}    			
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Notify the audio service about the expanded playlist
					AudioService.onPlaylistExpanded(original);
	
					// Broadcast, that a playlist has been expanded
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(
								"com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Make the expanded playlist available to clients
						currentPlaylist = playlist;
						// Broadcast the needed parameters
						expandedIntent.putExtra(
								"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					// Save the expanded playlist
					if (saveFlag) {
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, playlistFileName);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, playlistId);
			}
			
			return;
		}
        
        //*********************
        // Process Save Action
        //*********************
		else if ("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.action.SAVE".equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
			
			// Get intent extras
			final String playlistFileName = 
					intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

			// If no playlist is current, the save ends with ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist, playlistFileName);
			
			return;
          }
        
        
        //*********************
        // Process Cancel Action
        //*********************
		else if ("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
    }

	/**
     * Process an intent that was sent to the service via a call to
     * startService().<br/>
     * 
     * @param intent
     *            the intent that was passed to startService()
     * @param flags
     *            helper information for interpreting the intent
     * @param startId
     *            a unique identifier for each call to startService()
     * 
     * @return how the framework is to continue the service
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            String action = intent.getAction();

            // If a "cancel" action has been sent, immediately 
            // set the corresponding flag and stop loading the playlist
            if ("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.action.CANCEL".equals(
        			action)) {
    			// Cancel must act here because onHandleIntent runs queued intents one at a time. A
    			// cancel handled there would only arrive after the work it should stop had
    			// finished.
    			cancelled = true;

    			// Signal the loader to cancel the currently loading playlist
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		// Signal the expander to cancel the currently 
        		// expanding playlist
        		if (expander != null) {
        			expander.cancel();
        		}    		
        		
        		// stopSelf() without a start ID stops the service even while other intents are
        		// still queued.
        		stopSelf();
    		}
    	}
    	
        // The cancel intent is still passed on and queued, where it reaches the empty CANCEL
        // branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
