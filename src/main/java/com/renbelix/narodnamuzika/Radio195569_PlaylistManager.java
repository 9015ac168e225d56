/*
 * Runs playlist loading, expansion and saving as queued background work: the intent's action picks
 * a branch of onHandleIntent, and results go back as local broadcasts carrying the filename, the
 * playlist id or a status name. Each status change goes through setStatus, which keeps it in a
 * volatile field and also commits it to private shared preferences, so the static readStatus
 * helpers can check progress from any ContextWrapper. A loaded or expanded playlist is kept in the
 * static currentPlaylist, and the expand and save actions read their input from it unless
 * setCurrentPlaylist has set it. A cancel intent is handled in onStartCommand, before queued work
 * runs, and flags the running loader or expander.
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

public class Radio195569_PlaylistManager 
	extends IntentService
{
	/**
	 * Extra keys below use EXTRA_PREFIX, which differs from this prefix, so senders and receivers
	 * must use these constants rather than build the strings themselves.
	 */
	private static final String PACKAGE_PREFIX = "com.renbelix.narodnamuzika.Radio195569.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.renbelix.narodnamuzika.Radio195569.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	
	/**
	 * Assigned in onCreate; all results go through it, so only receivers in this process
	 * registered with LocalBroadcastManager see them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/* Intent actions handled by this service */
	static final String ACTION_LOAD_PLAYLIST = PACKAGE_PREFIX + "action.LOAD";
	static final String ACTION_SAVE_PLAYLIST = PACKAGE_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND_PLAYLIST = 
		PACKAGE_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	/* Broadcast actions sent by this service */
	static final String BROADCAST_PLAYLIST_LOADED = 
		PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = 
		PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = 
		PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = 
		PACKAGE_PREFIX + "broadcast.ERROR";
	
	/* Intent extra keys */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * 1000 * 24 * 60 * 60 = 86,400,000 ms; used as the maximum age when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long ONE_DAY_MILLISECS = 1000L * 24L * 60L * 60L;
	
	/**
	 * Static, so it outlives each service instance and is shared across intents; written by
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public static String getPrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * The max age of 0 turns off the staleness check, because loadPlaylist applies it only when
	 * maxAgeMillisecs > 0, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD_PLAYLIST, null, context, Radio195569_PlaylistManager.class
		);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		
		return intent;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	/**
	 * Returns UNKNOWN when nothing is stored; the stored string is always written by setStatus as
	 * an enum name(), so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			PREFERENCES_NAME, Context.MODE_PRIVATE
		);
		
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", status.name())
			);
	
		return status;
	}
	
	/* Is this playlist manager expanding tracks from a loaded playlist? */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/* Is this playlist manager loading a playlist from a playlist file?
	 * Or is it busy with track expansion?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Per-instance copy of the last status; broadcastError and broadcastPlaylistNotLoaded put its
	 * name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread in onStartCommand and read on the IntentService worker thread in
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
		
	public Radio195569_PlaylistManager() {
		super("Radio195569_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone; the expander is cancelled in any
		// status.
		if(status != PlaylistStatus.SAVING) {
			if((playlistLoader != null)) {
				if(playlistLoader.isPending() || playlistLoader.isRunning())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if((playlistExpander != null)) {
			if(playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/* User can cancel either by stopping the service
	 * or by starting a CANCEL intent.
	 * 
	 */
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();			
			// onStartCommand runs on the main thread while a queued intent may still be running,
			// so setting these flags here lets the running load or expand see the cancel; the
			// cancel intent is still queued by super.onStartCommand and then ignored.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if((playlistLoader != null))
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if((playlistExpander != null))
					playlistExpander.cancel();
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
	 * an error broadcast; an IOException from save falls through to the same end.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field rather than a local so onDestroy and a cancel intent can reach
			// it.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if(playlistLoader == null)
				return;
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);			
		broadcastError(filename, null);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();		
			
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the one-day default applies; createLoadIntent always
				// sends 0, which turns the check off.
				long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS
				);
				
				if((filename != null) && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel that arrives during loadPlaylist makes this false, so a playlist
					// that did load is dropped and CANCELLED_LOADING is reported instead.
					if(!cancelled
					&& ((playlistLoader == null) || !playlistLoader.isCancelled())
					&& ((playlistExpander == null) || !playlistExpander.isCancelled())) {
						if(p != null)
							broadcastPlaylistLoaded(filename, p);												
						else
							broadcastPlaylistNotLoaded(filename);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);							
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);							
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
								
				Playlist inputPlaylist = currentPlaylist;
				Playlist outputPlaylist = null;
				String inputPlaylistId = null;
				String outputFilename = null;
				
				boolean saveAfterExpanding = false;
				
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
					
				if(inputPlaylist != null) {
					inputPlaylistId = inputPlaylist.id;
					
					// A missing id defaults to 0, which is not a valid resource, so getStringArray
					// throws NotFoundException and the expand ends as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					outputFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(outputFilename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {
						Resources res = null;
	
						if(inputPlaylist != null) {
							res = getResources();
							if(res != null) {
								playlistExpander = new Playlist.PlaylistExpander(
										inputPlaylist.id, inputPlaylist.name
								);
								if(playlistExpander != null) {		
									try {
										files = res.getStringArray(filesResId);
										titles = res.getStringArray(titlesResId);
										descriptions = res.getStringArray(descriptionsResId);
										trackTypes = res.getStringArray(trackTypesResId);
									
										/* Carry the input playlist's properties over to the expanded one */
										playlistExpander.author = inputPlaylist.author;
										playlistExpander.creator = inputPlaylist.creator;
										playlistExpander.description = inputPlaylist.description;
										playlistExpander.category = inputPlaylist.category;
										outputPlaylist = playlistExpander
											.expand(files, titles, descriptions, trackTypes)
											.build();
									} catch (Resources.NotFoundException e) {
										// missing track data ends as ERROR_EXPANDING
										outputPlaylist = null;
									}
								}
							}
						}
					}
					
					// A cancel can land while expand runs, so the result is checked here and
					// discarded if the expander was cancelled.
					if((playlistExpander != null)
					&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);							
						broadcastError(null, inputPlaylistId);
						return;				
					}
				
					if(outputPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);							
						
						// AudioService is given the input playlist, not the expanded one.
						AudioService.onPlaylistExpanded(inputPlaylist);
						
						// This also replaces currentPlaylist with the expanded playlist, so a
						// later save or expand acts on it.
						broadcastPlaylistExpanded(outputPlaylist);
						
						// Saving runs after the expanded broadcast, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(outputPlaylist, outputFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);							
						broadcastError(null, inputPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);							
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);				
			} else if(ACTION_CANCEL.equals(action)) {
				/* Cancelling will actually happen in onStartCommand,
				 * because it is called before onHandleIntent is called
				 * 
				 */
			}
		}
	}
	
	/**
	 * The clock is read before load, so the time spent loading counts toward the age. Example:
	 * with max age 86,400,000 and a file timestamp 90,000,000 ms before now, the age exceeds the
	 * limit, so the status becomes STALE and null is returned; a timestamp later than now also
	 * counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null)
			return null;
		
		Playlist p = null;
		try {
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return null;			
			long lastModifiedMillisecs = playlistLoader.timestamp;
			
			long ageMillisecs = now - lastModifiedMillisecs;
			if((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// Only a fresh playlist reaches AudioService; currentPlaylist is set later, in
			// broadcastPlaylistLoaded.
			p = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return p;
	}
		
	
	private void broadcastPlaylistLoaded(String filename,
			Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
			
	        // Set before sending, so a receiver that calls getCurrentPlaylist sees this playlist.
	        currentPlaylist = playlist;
	        
	        intent.putExtra(
	        	 EXTRA_FILENAME, filename
	        );
			intent.putExtra(
	        	 EXTRA_PLAYLIST_ID, playlist.id
	         );
	        
			broadcastManager.sendBroadcast(intent);
		}
	}
	

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		
        intent.putExtra(
        	 EXTRA_FILENAME, filename
        );
        
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status name tells receivers which step failed or was cancelled; the filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(
        	EXTRA_STATUS, status.name()
        );
        
        if(filename != null) {
        	intent.putExtra(
            	EXTRA_FILENAME, filename
            );
        }
        
        if(playlistId != null) {
        	intent.putExtra(
            	EXTRA_PLAYLIST_ID, playlistId
            );
        }
        
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * The status extra carries what loadPlaylist set, such as STALE or NOT_FOUND.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		
        intent.putExtra(
        	EXTRA_STATUS, status.name()
        );
        
        intent.putExtra(
        	EXTRA_FILENAME, filename
        );
        
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist p) {
		if(p != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        currentPlaylist = p;
	        
	        intent.putExtra(
	        	 EXTRA_PLAYLIST_ID, p.id
	        );
	        
			broadcastManager.sendBroadcast(intent);
		}
	}

	
	/**
	 * commit() writes synchronously, so readStatus on another thread sees the new value once this
	 * returns; the "STATUS" key must match readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if(prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}
}
