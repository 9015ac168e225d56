package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} handles long running tasks related to playlists
 * in the background.
 */
public class Radio194871_PlaylistManager extends IntentService {
	
	/**
	 * Every ACTION_ and BROADCAST_ string begins with this prefix plus a dot; the EXTRA_ keys use
	 * a different prefix and do not.
	 */
	private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager";
	
	static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_LOADED = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio194871.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * For getting the current playlist object.
	 */
	private static Playlist currentPlaylist;
	
	// For loading and saving playlists.
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// For expanding playlists.
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// For sending broadcast intents.
	private LocalBroadcastManager broadcastManager;
	
	// For canceling long-running jobs.
	private volatile boolean cancelled;	
		
	/**
	 * The current status of the possible tasks this service does.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio194871_PlaylistManager() {
		super("Radio194871_PlaylistManager");
	}
	
	/**
	 * Creates the intent that begins loading a playlist.
	 */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio194871_PlaylistManager.class);
    	// Set the file to load and how old it is allowed to be.
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the age check in loadPlaylist, so any saved copy is accepted
    	// however old it is.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
		
	/**
	 * May take a while so we run it in the {@link #onHandleIntent} method.
	 */
	private Playlist loadPlaylist(String filepath, long maxAge) {
		// Stored in the field so onStartCommand and onDestroy on the main thread can mark this
		// loader cancelled while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist p = null;
		Playlist.PlaylistLoader loader = playlistLoader;
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filepath);
				// A cancelled or failed load returns null without changing the status, so it stays
				// at whatever the caller set (LOADING from onHandleIntent).
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timestamp = loader.timestamp;
					long timeElapsed = now - timestamp;
					// A timestamp later than now counts as stale too. For example, with maxAge
					// 86,400,000 a file saved 90,000,000 ms ago is STALE and no playlist is
					// returned.
					if (maxAge > 0L && (timeElapsed < 0 || timeElapsed > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;		
	}

	/**
	 * For getting the status of the PlaylistManager.
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// The status is read from preferences, not from the field, so callers without a service
    	// instance see the last status written.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;    	 
    	SharedPreferences settings = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null && settings.contains(PREFS_STATUS)) {
	    	String s = settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
	    	// valueOf needs an exact PlaylistStatus name; setStatus only ever writes
	    	// status.name().
	    	status = PlaylistStatus.valueOf(s);
    	}
    	return status;
    }

    /**
     * The prefix for the actions of the service.
     */
    public static String getPrefix() {
    	return ACTION_PREFIX + '.';
    }
    
    /**
     * For accessing the current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }

	/**
	 * A null or empty filename, or a null playlist, ends in ERROR_SAVING plus an error broadcast,
	 * and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save the playlist.
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from a load. While the status is SAVING, onDestroy
			// leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			boolean success = true;
			try {
				playlistLoader.save(this, filename);
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				// Broadcast the broadcast intent.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit is synchronous, so readStatus from another component sees the new value as soon as
	 * this returns. This blocks the worker thread, not the UI.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the status to shared preferences.
    	SharedPreferences settings = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(PREFS_STATUS, status.name());
    			editor.commit();
    		}
    	}		
	}

	/**
	 * Send an error broadcast with extras signifying which file or playlist
	 * was being worked on when the error occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast the broadcast intent.
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status already set by the caller tells receivers which kind of failure this was, so
	    // setStatus must come first.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
		    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
    
    /**
     * Get the current playlist object.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * True when the current status is
     * {@link PlaylistStatus.EXPANDING}
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == 
    		PlaylistStatus.EXPANDING;
    }

    /**
     * True when the current status is
     * {@link PlaylistStatus.LOADING} or
     * {@link PlaylistStatus.EXPANDING}
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus _status = readStatus(context);
    	return 
    		_status == PlaylistStatus.LOADING ||
			_status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True when the current status is
     * {@link PlaylistStatus.SAVING} or
     * {@link PlaylistStatus.EXPANDING}
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus _status = readStatus(context);
    	return 
    		_status == PlaylistStatus.SAVING ||
			_status == PlaylistStatus.EXPANDING;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = 
			LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is never cancelled on destroy. Only loads and expansions are
		// stopped.
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader.
			if (playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
				// Attempt to stop an in-progress load.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel the expander.
		if (playlistExpander != null && 
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			// Attempt to stop an in-progress expand.
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle the intent depending on which action it was given.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService runs these one at a time on a single worker thread. Cancellation comes in
		// through onStartCommand on the main thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the given playlist is more than a day old then get a newer one.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAge);
					// This is checked even when a playlist came back, so a cancelled load never
					// replaces currentPlaylist. The flag stays set for the rest of this instance's
					// life.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						// Exit gracefully if the loading was cancelled.
						return;
					}
					if (p != null) {
						// Store the playlist in a static variable for sharing.
						if (p != null) {
							// Broadcast the broadcast intent.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Assigned before sending, so receivers that call getCurrentPlaylist
						    // get the new playlist.
						    currentPlaylist = p;
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast the broadcast intent.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers use this to tell NOT_FOUND, STALE, ERROR_LOADING, or a status
						// left at LOADING apart.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				Playlist inputPlaylist = currentPlaylist;
				String playlistId = null;
				if (inputPlaylist != null) {
					playlistId = inputPlaylist.id;
					// Get expansion data resource ids.
					int filesID = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean alsoSavePlaylist = false;
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then turns it into
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						alsoSavePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else {
						if (inputPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so a CANCEL arriving during expand can reach
								// it.
								playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
								if (playlistExpander != null) {
									try {
										String[] files = res.getStringArray(filesID); 
										String[] titles = res.getStringArray(titlesID); 
										String[] descriptions = res.getStringArray(descriptionsID); 
										String[] types = res.getStringArray(trackTypesID); 
										Playlist.PlaylistExpander expander = playlistExpander;
										expander.category = inputPlaylist.category;
										expander.author = inputPlaylist.author;
										expander.description = inputPlaylist.description;
										expander.creator = inputPlaylist.creator;
										p = expander.expand(files, titles, descriptions, types).build();
									} catch (Resources.NotFoundException e) {
										// missing track data leaves p null, reported as ERROR_EXPANDING
									}
								}
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Exit gracefully if the expanding was cancelled.
						return;
					}					
					if (p != null) {
						if (p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(inputPlaylist);
							// Broadcast the broadcast intent.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Assigned before the broadcast so receivers read the expanded
						    // playlist.
						    currentPlaylist = p;
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status goes from
						// EXPANDED to SAVING to SAVED or ERROR_SAVING.
						if (alsoSavePlaylist) {
							savePlaylist(p, intent.getStringExtra(EXTRA_FILENAME));
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well, so a null currentPlaylist still goes through SAVING to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist (currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can stop work already
		// running. The queued CANCEL intent itself does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				// Attempt to stop an in-progress load.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
			if (playlistExpander != null) {
				// Attempt to stop an in-progress expand.
				playlistExpander.cancel();	
			}
			// The current job finishes or notices the flags first. The service then stops with its
			// queue.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
