/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is written to shared
 * preferences, so the static query methods can read progress from any component without binding to
 * the service. The current playlist lives in a static field: load and expand replace it, and
 * expand and save read it as their input. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running loader or expander while the worker is still busy with them.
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

public class Radio195612_PlaylistManager extends IntentService {

	// Radio195612 therefore custom actions
	
	public static final String ACTION_LOAD 				= "com.renbelix.narodnamuzika.Radio195612.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND 			= "com.renbelix.narodnamuzika.Radio195612.PlaylistManager.action.EXPAND";	
	public static final String ACTION_SAVE 				= "com.renbelix.narodnamuzika.Radio195612.PlaylistManager.action.SAVE";
	
	/**
	 * Error broadcasts always carry the STATUS extra and may also carry FILENAME or PLAYLIST_ID,
	 * depending on the failing job.
	 */
	public static final String BROADCAST_ERROR			= "com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.ERROR";	
	public static final String BROADCAST_PLAYLIST_LOADED 	= "com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 	= "com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 	= "com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";		
	public static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195612.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	
	public static final String ACTION_CANCEL 			= "com.renbelix.narodnamuzika.Radio195612.PlaylistManager.action.CANCEL";	
	
	///////////////////////////////////////////////////////////////////
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so every instance and every caller of getCurrentPlaylist shares it; the worker sets
	 * it before sending the loaded or expanded broadcast.
	 */
	private static Playlist playlist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request in onStartCommand; the load and expand branches check it to
	 * choose the cancelled outcome.
	 */
	private volatile boolean cancelled;
	
	public Radio195612_PlaylistManager() {
		super("Radio195612_PlaylistManager");
	}
	
	/**
	 * Creates an intent for starting Radio195612 playlist loading.
	 * @param context 	the application's context
	 * @param filename 	the playlist XML file name
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		final Intent intent = new Intent(Radio195612_PlaylistManager.ACTION_LOAD, null, context, Radio195612_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		
		// A maximum age of 0 turns off the staleness check in loadPlaylist; if this extra were
		// absent, onHandleIntent would fall back to one day (86400000 ms).
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);		
		
		return intent;
	}
	
	/**
	 * Loads the playlist from the given file. The maximum age of the file is used to
	 * determine if the file should be loaded or not. Leave the maximum file age to
	 * 0 for the file to be loaded regardless of its creation date.
	 * 
	 * @param filename			the playlist .xml file
	 * @param maxAgeMillis 		if non-zero, the maximum age of the .xml (in milliseconds,
	 * 							relative to current system time)
	 * @return 					a loaded complete playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;
		
		// Kept in a field rather than a local so that a cancel or onDestroy can reach the loader
		// while load() runs.
		this.loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			
			try {
				
				// Time is taken before loading, so the time spent reading the file does not add to
				// the file's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				
				// A cancelled or failed load leaves result null and the status unchanged, so it
				// stays LOADING as set by onHandleIntent.
				if(!this.loader.isCancelled()
						&& !this.loader.hasFailed()) {

					// Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
					// an age above the limit, so the status is STALE and null is returned; a
					// timestamp in the future gives a negative age and is also STALE.
					final long fileAgeMillis = now - this.loader.timestamp;
					if((maxAgeMillis > 0)
							&& ((fileAgeMillis < 0)
									|| (fileAgeMillis > maxAgeMillis))) {

						setStatus(PlaylistStatus.STALE);
					}
					else {
						
						result = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before onHandleIntent stores it
						// in the static field and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch(FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}			
			catch (IOException ioe){
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		
		return result;
	}

	/**
	 * Returns the status last persisted by setStatus, or UNKNOWN if none has been stored yet; it
	 * uses the same preferences name as setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio195612.PlaylistManager", Context.MODE_PRIVATE);
        if((prefs != null) && (prefs.contains("STATUS"))) {
        	
        	// valueOf expects an enum constant name, which holds because setStatus stores
        	// status.name().
        	result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
	}
	
	public static String getPrefix() {		
		return "com.renbelix.narodnamuzika.Radio195612.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio195612_PlaylistManager.playlist = playlist;
	}

	/**
	 * Sets SAVED and sends the saved broadcast on success; a null playlist, a null or empty
	 * filename, or an IOException instead gives ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	
		boolean ok = true;
		
		if((playlist == null)
				|| (filename == null)
				|| "".equals(filename)) {
			
			ok = false;
		}
		else {
			
			setStatus(PlaylistStatus.SAVING);
			
			// The loader wraps the given playlist for writing; onDestroy leaves it alone while the
			// status is SAVING, so a write in progress is not flagged cancelled.
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Send the broadcast that the playlist has successfully been saved					
	            	final Intent broadcastIntent = new Intent();
	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	            	
	            	broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
	            	                
	            	broadcastManager.sendBroadcast(broadcastIntent);
	            	
					// Returning here skips the error reporting below, which only runs when ok is
					// false.
					return;
				}
				catch (IOException ioe){
					ioe.printStackTrace();
					ok = false;
				}				
			}
		}		
		
		if(!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);					
			broadcastError(filename, null);
		}		
	}

	/**
	 * Updates the in-memory status and persists it; commit() writes synchronously, so readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio195612.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
		        editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is read from the field at send time, so every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);

    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
    	
    	if(filename != null) {
    		broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
    	}
    	
    	if(playlistId != null) {
    		broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(broadcastIntent);
	}	
	
	static Playlist getCurrentPlaylist() {
		return playlist;
	}
	
	/**
     * Whether or not a playlist is currently being expanded (created).
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if a playlist is currently being loaded or expanded.
     * @param contextWrapper the context
     * @return true if currently being loaded or expanded
     */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = readStatus(contextWrapper);
		return
				(status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}	
	
	/**
     * Checks if a playlist is currently being saved or expanded.
     * @param contextWrapper the context
     * @return true if currently being saved or expanded
     */	
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		final PlaylistStatus status = readStatus(contextWrapper);
		return
				(status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// All broadcasts go through this manager; onCreate runs before onStartCommand and
		// onHandleIntent, so it is set before any job needs it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		
		// While saving, the loader is not flagged cancelled, so a running save is left to finish.
		if((this.status != PlaylistStatus.SAVING)
				&& (this.loader != null)) {
			
			if(loader.isRunning()
					|| loader.isPending()) {
				
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whenever it is running or pending, whatever the current
		// status.
		if((this.expander != null)
				&& (this.expander.isRunning()
						|| this.expander.isPending())) {

			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process. 
	 * Only one Intent is processed at a time, but the processing happens on a 
	 * worker thread that runs independently from other application logic. 
	 * So, if this code takes a long time, it will hold up other requests 
	 * to the same IntentService, but it will not hold up anything else. 
	 * When all requests have been handled, the IntentService stops itself, 
	 * so you should not call {@link #stopSelf()}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always supplies 0.
				final long maxFileAgeMillis = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A missing or empty filename is reported as ERROR_LOADING without trying to load
				// anything.
				if((filename == null) || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					
					final Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);
					// Any of the three cancellation signals wins over the result: the job ends as
					// CANCELLED_LOADING even if a playlist was returned.
					if(!cancelled
							&& ((this.loader == null)
									|| !this.loader.isCancelled())
							&& ((this.expander == null)
									|| !this.expander.isCancelled())) {
						
						if(playlist != null) {

							if(playlist != null) {
								
			                	final Intent broadcastIntent = new Intent();
			                	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                	
			                	// The static playlist is replaced before the broadcast, so
			                	// receivers that call getCurrentPlaylist get the new one.
			                	Radio195612_PlaylistManager.playlist = playlist;
				        		broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			                	broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                	
			                	broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							
			            	// Sent when loading was not cancelled but gave no playlist; STATUS
			            	// tells why, e.g. STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
			            	// when the loader failed without an exception.
			            	final Intent broadcastIntent = new Intent();
			            	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	            	
			            	broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
			            	broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);	            	
			            	                
			            	broadcastManager.sendBroadcast(broadcastIntent);						
						}
					}
					else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Expansion takes the current static playlist as its input; without one, the job
				// ends as ERROR_EXPANDING with no playlist id.
				final Playlist incompletePlaylist = Radio195612_PlaylistManager.playlist;
				
				String playlistId = null;
				
				if(incompletePlaylist != null) {
					
					playlistId = incompletePlaylist.id;
					
					// Each id defaults to 0 when absent; looking up a missing array throws
					// Resources.NotFoundException, which is caught below and ends as
					// ERROR_EXPANDING.
					final int filesId 					= intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId 					= intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId 			= intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId 				= intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					
					// An empty filename turns saving off, but a null filename passes this test and
					// later makes savePlaylist report ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(filename)
							? intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
							: false;
					
					// A cancel that arrived before the expander exists ends the job here, before
					// any resources are read.
					if(cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null /* filename not applicable here */, incompletePlaylist.id);
						return;
					}
					else {
						
						if(incompletePlaylist != null) {
							
							final Resources resources = getResources();
							if(resources != null) {

								// Stored in the field before expanding so a cancel request or
								// onDestroy can call cancel() on it.
								this.expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
								if(expander != null) {
									
									try {
										final String[] files 		= resources.getStringArray(filesId);
										final String[] titles 		= resources.getStringArray(titlesId);
										final String[] descriptions = resources.getStringArray(descriptionsId);
										final String[] trackTypes 	= resources.getStringArray(trackTypesId);
									
										// The expanded playlist inherits the metadata fields
										// from the incomplete one.
										expander.folder 		= incompletePlaylist.folder;
										expander.description 		= incompletePlaylist.description;
										expander.author 		= incompletePlaylist.author;
										expander.category 		= incompletePlaylist.category;
										// The four arrays are passed in the same order as their
										// resource ids; expand() fills the tracks and build()
										// produces the finished playlist.
										playlist = expander.expand(files, titles, descriptions, trackTypes).build();
									}
									catch(Resources.NotFoundException e) {
										// missing track data leaves playlist null, reported as ERROR_EXPANDING
									}
								}
							}
						}
					}
					
					// Cancellation of the expander takes precedence, even if a playlist was built.
					if((this.expander != null)
							&& this.expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null /*  filename not applicable here */, playlistId);
					}
					else if(playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the incomplete input playlist, and this happens
						// before the static field is replaced by the expanded one.
						AudioService.onPlaylistExpanded(incompletePlaylist);
						
						if(playlist != null) {
							
		                	final Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	
		                	Radio195612_PlaylistManager.playlist = playlist;
		                	broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                	
		                	broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast; savePlaylist then moves the
						// status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if(saveExpandedPlaylist) {
						
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null /*  filename not applicable here */, playlistId);
					}				
				}
				else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null /* filename not applicable here */, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				
				// Save writes whichever playlist the last load or expand stored; if none was
				// stored, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Radio195612_PlaylistManager.playlist;
				
				final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);				
			}
			else if (ACTION_CANCEL.equals(action)) {
		
				// Handled in onStartCommand instead
			}
			
			// Do nothing
		}
	}

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	
    	// onStartCommand runs on the main thread, so a cancel takes effect while the worker is
    	// still busy instead of waiting behind the running job.
    	if((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    		
    		this.cancelled = true;
    		
    		if(this.loader != null) {
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		
    		if(this.expander != null) {
    			this.expander.cancel();
    		}
    		
    		// Stopping the service leads to onDestroy, which checks the loader and expander again.
    		stopSelf();
    	}
    	
    	// super still queues the cancel intent for the worker, where the ACTION_CANCEL branch
    	// ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }	
}
