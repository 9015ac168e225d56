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
 * Runs each load, expand and save request in turn on the IntentService worker thread, records
 * progress as a PlaylistStatus in shared preferences and reports results as local broadcasts.
 * Cancel requests are handled in onStartCommand() instead, so they take effect while work is still
 * running.
 */
public class Radio195576_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.renbelix.narodnamuzika.Radio195576.PlaylistManager.";
	/**
	 * Extras use this shorter prefix, not PREFIX, so extra keys lack the "Radio195576" part that
	 * broadcast actions have.
	 */
	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195576.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the selected playlist is shared with other components and outlives any single
	 * service instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand() and
	 * onDestroy() read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset, so once a cancel arrives, this instance treats every later request as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	
	/**
	 * Creates the service, named after this IntentService-extending class.
	 */
	public Radio195576_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Radio195576_PlaylistManager.class.getSimpleName());
	}

	
	/**
	 * Creates an intent for loading a playlist.
	 * 
	 * @param context The context to use for creating the intent.
	 * @param filename The name of the file to load.
	 * @return The new Intent object.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195576_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check. The one-day default applies only when this extra is
		// missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	
	/**
	 * Loads a playlist from a file into memory.
	 * 
	 * @param filename The name of the file to load.
	 * @param maxAgeMilliSecs The maximum allowable age of the file (zero or less for no limit).
	 * @return The loaded playlist object, or null if the load failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
            try
            {
                // Time is captured before the read, so the read's own duration doesn't count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled or failed read returns null without changing the status.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                	long fileAge = currentTime - playlistFile.timestamp;
                	
                	// A timestamp in the future counts as stale. Example: limit 86400000 with a
                	// file written 90000000 ms ago gives STALE.
                	if (maxAgeMilliSecs > 0L && (fileAge < 0 || fileAge > maxAgeMilliSecs))
                	{
                		setStatus(PlaylistStatus.STALE);
                	}
                	else
                	{
	                    playlist = playlistFile.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
                	}
                }
            }
            catch (FileNotFoundException e)
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}

        return playlist;
	}

	
	/**
	 * Returns a string identifying this class, for use as the first part of the
	 * key in broadcasts and extras sent to/from this class.
	 * 
	 * @return The prefix string.
	 */
	public static String getPrefix()
	{
		// Returns the same string as PREFIX. Receivers build broadcast actions as getPrefix() plus
		// the broadcast name.
		return "com.renbelix.narodnamuzika.Radio195576.PlaylistManager.";
	}

	
	/**
	 * Reads the current status of this class from shared preferences.
	 * 
	 * @param context The context object where the current status was stored.
	 * @return The current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
		{
			String statusName = sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf() throws for a name that isn't a constant, so renaming a PlaylistStatus
			// constant breaks reading previously stored values.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	
	/**
	 * Sets the currently-selected playlist to the specified value.
	 * 
	 * @param playlist The new selected playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	
	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist The Playlist instance to save.
	 * @param filename The name of the file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		
		// A null playlist, or a null or empty filename, falls through to the ERROR_SAVING path
		// below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
            try
            {
                setStatus(PlaylistStatus.SAVING);
        		playlistFile = new Playlist.PlaylistLoader(playlist);
                if (playlistFile != null)
                {
                    playlistFile.save(this, filename);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    
					Intent broadcast = new Intent();
					broadcast.setAction(PREFIX + BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
                }
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }
		}
		
		// Every failure, including an IOException from write(), ends here with ERROR_SAVING and an
		// error broadcast.
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	

	/**
	 * Stores the current playlist-management status and writes it to shared preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit() is synchronous, so readStatus() called from elsewhere sees the new
				// value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an error message based on the status last set by
	 * the setStatus() method.
	 * 
	 * @param filename The filename of the playlist that was being accessed
	 * when the error occurred (optional, may be null).
	 * @param playlistId The id of the playlist that was being expanded (optional,
	 * may be null).
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PREFIX + BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus() before this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	
	/**
	 * Returns a reference to the playlist currently selected by the user.
	 * 
	 * @return The Playlist instance for the current playlist (may be null).
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	
	/**
	 * Returns a boolean indicating whether a playlist is currently being expanded.
	 *
	 * @param context The context to use for retrieving the persisted status value.
	 * 
	 * @return True if a playlist is currently being expanded, false if not.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Returns a boolean indicating whether a playlist is currently being loaded
	 * or expanded.
	 *
	 * @param context The context to use for retrieving the persisted status value.
	 * 
	 * @return True if a playlist is currently being loaded or expanded, false if not.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * Returns a boolean indicating whether a playlist is currently being saved
	 * or expanded.
	 *
	 * @param context The context to use for retrieving the persisted status value.
	 * 
	 * @return True if a playlist is currently being saved or expanded, false if not.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so its write can finish while the service shuts
		// down.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation can be recorded in the flag, the loader state or the expander,
					// so all three are checked.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(PREFIX + BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only on a load that succeeded and was
								// not cancelled.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the current playlist; it is not read from the intent.
				playlist = currentPlaylist;
				if (playlist != null)
				{
					// Captured before the playlist is replaced, so error broadcasts carry the
					// original id.
					String playlistId = playlist.id;
					
					// All four ids must be supplied. getStringArray() throws
					// Resources.NotFoundException for an id that doesn't exist, such as the
					// default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename with the flag set still
					// tries to save, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so onStartCommand() and onDestroy() can cancel it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								try
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.creator = playlist.creator;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									// missing track data ends as ERROR_EXPANDING
									playlist = null;
								}
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}

					// A cancelled expander takes priority over a null result when choosing which
					// status to report.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(PREFIX + BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving happens only after the EXPANDED broadcast, so listeners learn of
						// the expansion before the save starts.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread, outside the worker queue, so a cancel reaches the loader and
		// expander while they are still running.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stops the service; onDestroy() then cancels any pending or running loader or
				// expander.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
