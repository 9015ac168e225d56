/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. Load
 * reads a file through a PlaylistLoader and, if it is fresh enough, makes it the static current
 * playlist. Expand rebuilds the current playlist from four string-array resources with a
 * PlaylistExpander and can save the result. Save writes the current playlist through a loader.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through readStatus. Cancel is intercepted in onStartCommand on the main
 * thread, so it can reach a loader or expander that is already running.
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

// This class processes the following intents:
// 1. Load Playlist with given filename
//    (resulting intent broadcast indicates if playlist loaded properly
//     AND is set to current playlist)
// 2. Save Playlist with given filename
//    (resulting intent broadcast indicates if playlist saved properly)
// 3. Expand Playlist based on given filename and resource IDs of string
//    arrays with file URLs, playlist item titles, playlist item
//    descriptions and track types. This writes over the current playlist.
// 4. Cancel

public class Radio195622_PlaylistManager extends IntentService
{
	/**
	 * Millisecond units. DAYS is 86,400,000, the maximum age a load uses when its intent carries
	 * no max-age extra.
	 */
	private static final long SECS = 1000;
	private static final long MINS = SECS * 60;
	private static final long HRS  = MINS * 60;
	private static final long DAYS = HRS  * 24;
	
	private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195622.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.";

	private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195622.PlaylistManager";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Broadcast names are built on ACTION_PREFIX, so the value getPrefix returns also prefixes
	 * every broadcast action.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; 
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. Only a successful load or expand replaces it
	 * here.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only the cancel path sets this to true, and nothing here resets it, so every later load or
	 * expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Radio195622_PlaylistManager() {
		super(Radio195622_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(
			final Context context,
			final String loadFilename)
	{
		Intent loadIntent = new Intent(Radio195622_PlaylistManager.ACTION_LOAD, null, context, Radio195622_PlaylistManager.class);
		loadIntent.putExtra(Radio195622_PlaylistManager.EXTRA_FILENAME, loadFilename);
		
		// A max age of 0 disables the staleness check in loadPlaylist, so any successfully read
		// file counts as fresh whatever its timestamp.
		loadIntent.putExtra(Radio195622_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

    /**
     * Returns a playlist only on the fresh path, which also sets FRESH and notifies AudioService.
     * A stale, missing, unreadable, cancelled or failed load returns null. When the loader is
     * cancelled or fails without throwing, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// load the playlist from the given file
				final long beforeLoadMillis = System.currentTimeMillis();
				loader.load(
						this,
						filename
					);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long playlistAgeMillis = beforeLoadMillis - loader.timestamp;
					// Example with a one-day limit of 86,400,000 ms: a timestamp 90,000,000 ms
					// older than the start of the load gives an age over the limit, so the result
					// is STALE. A timestamp in the future gives a negative age and is also treated
					// as stale.
					if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this); 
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
     * Reads the persisted status, so it works from any context, even when no service instance
     * exists. A missing key gives UNKNOWN. A stored string that matches no enum name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
    {
		currentPlaylist = playlist;
    }

	/**
	 * A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a new loader, which replaces the loader
	 * field, and is written to the file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
       	if (playlist == null || filename == null || "".equals(filename))
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
 
    	loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) 
			return;
		try
		{
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent rIntent = new Intent();
			rIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			rIntent.addCategory(Intent.CATEGORY_DEFAULT);
			rIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(rIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}

	/**
	 * The current status name goes in as the reason for the error. Filename and playlist id are
	 * added only when they are non-null.
	 */
	private void broadcastError(
			String filename,
			String playlistId)
	{
		Intent rIntent = new Intent();
		rIntent.setAction(BROADCAST_ERROR);
		rIntent.addCategory(Intent.CATEGORY_DEFAULT);
		rIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			rIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			rIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(rIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
    {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast below relies on this being created before the first onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is left running while the status is SAVING, so destroying the service does not
		// cancel a save that is in progress.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
        		// LOADING is recorded before the filename is checked, so anyone polling sees the
        		// request as soon as it starts.
        		setStatus(PlaylistStatus.LOADING);
        		
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAYS);
       			Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                {
                	playlist = loadPlaylist(filename, maxAgeMillis);
                } else
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                	return;
                }
                
                // Cancellation is checked after loading and takes precedence: a playlist that
                // loaded successfully is still reported as CANCELLED_LOADING.
                if (cancelled 
                	|| (loader != null && loader.isCancelled()) 
                	|| (expander != null && expander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
                	return;
                }

    			if (playlist != null) // if it is fresh enough
    			{
    				Intent rIntent = new Intent();
    				rIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    				rIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The current playlist is replaced before the broadcast goes out, so receivers
    				// that call getCurrentPlaylist get the new one.
    				currentPlaylist = playlist;
    				rIntent.putExtra(EXTRA_FILENAME, filename);
    				rIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    				broadcaster.sendBroadcast(rIntent);
    			}
    			else
    			{
    				Intent rIntent = new Intent();
    				rIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				rIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				// The status in this broadcast tells receivers why nothing was loaded, for
    				// example STALE or NOT_FOUND.
    				rIntent.putExtra(EXTRA_STATUS, status.name());
    				rIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcaster.sendBroadcast(rIntent);
    			}
    			return;
            }
            if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// The source is taken once, so the expansion and the metadata copy below work on
            	// the same playlist.
            	final Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	final String playlistId = sourcePlaylist.id;
            	// A missing id defaults to 0, which is not a valid resource id. getStringArray
            	// then throws Resources.NotFoundException, and that ends as ERROR_EXPANDING.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns saving off. A null filename passes this check, and
            	// savePlaylist then rejects it with ERROR_SAVING.
            	final boolean saveAfterExpanding = !"".equals(filename)
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist playlist = null;
            	if (cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, sourcePlaylist.id);
            		return;
            	}
            	else
            	{
            		Resources resources = getResources();
            		if (resources != null)
            		{
            			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            			if (expander != null)
            			{
            				try
            				{
            					String[] files = resources.getStringArray(filesResId);
            					String[] titles = resources.getStringArray(titlesResId);
            					String[] descriptions = resources.getStringArray(descriptionsResId);
            					String[] trackTypes = resources.getStringArray(trackTypesResId);
            					Playlist.PlaylistExpander currentExpander = expander;
            					// The id and name go to the constructor and the remaining metadata
            					// is copied here, so the expanded playlist keeps the source's
            					// author, category, description and creator.
            					currentExpander.author = sourcePlaylist.author;
            					currentExpander.category = sourcePlaylist.category;
            					currentExpander.description = sourcePlaylist.description;
            					currentExpander.creator = sourcePlaylist.creator;
            					playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
            				}
            				catch (Resources.NotFoundException e)
            				{
            					// missing track data leaves playlist null, reported as ERROR_EXPANDING
            				}
            			}
            		}
            	}
            	
            	// A cancel that arrives during expansion discards any playlist that was built.
            	if (expander != null && expander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	
            	if (playlist != null)
            	{
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(sourcePlaylist);
            		
            		Intent rIntent = new Intent();
            		rIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		rIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// The current playlist is replaced before the broadcast and before the
            		// optional save, so the save writes the expanded playlist.
            		currentPlaylist = playlist;
            		rIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcaster.sendBroadcast(rIntent);
            		
            		if (saveAfterExpanding)
            		{
            			savePlaylist(playlist, filename);
            		}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            	return;
            }
            if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// The playlist is whatever is current when this intent runs, for example the
            	// result of a load or expand handled just before it.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// cancel is handled here so it takes effect while another intent is being handled
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// This runs before the base class queues the intent. The cancel intent itself matches
			// no branch in onHandleIntent, so it does nothing when it is handled.
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
