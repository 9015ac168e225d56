/*
 * An IntentService that loads a playlist from a file, rebuilds the current playlist from
 * string-array resources, and saves it back, handling one queued intent at a time on a worker
 * thread. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is… helpers. Every
 * outcome is sent as a local broadcast. The last loaded or expanded playlist sits in a static
 * field, so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the running loader or expander
 * before the worker sees the intent.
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

public class Radio195629_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195629.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	static final String BROADCAST_PREFIX = "com.renbelix.narodnamuzika.Radio195629.PlaylistManager.broadcast.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	
	private static final String SHAREDPREFERENCES_ID = "com.renbelix.narodnamuzika.Radio195629.PlaylistManager";
	private static final String STATUS_CONST = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance. It is null until a load or expand succeeds
	 * or setCurrentPlaylist is called. EXPAND and SAVE read it, and only successful LOAD and
	 * EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a CANCEL, it stays true for the rest of this instance's life and is never reset.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Radio195629_PlaylistManager()
    {
        super("Radio195629_PlaylistManager");
    }
    
    public static String getPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio195629_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
    	// accepts a file of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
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
    	// While status is SAVING, the loader field holds a save in progress and is left untouched.
    	// Otherwise a pending or running load is marked cancelled before the service goes away.
    	if (status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isRunning() || loader.isPending()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is absent, the default age limit is 24 hours, which is 86,400,000
            	// ms.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            			24 * 60 * 60 * 1000);
            	
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);            		
            		return;
            	}
            	
            	Playlist playlist = loadPlaylist(filename, maxAge);
            	
        		// A CANCEL can arrive through onStartCommand while loadPlaylist runs, so every
        		// cancel source is checked after it returns. Even a playlist that did load is then
        		// discarded.
        		if (cancelled || (loader != null && loader.isCancelled()) ||
        				(expander != null && expander.isCancelled()))
        		{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
        			return;
        		}
        		
            	if (playlist != null)
            	{
            		if (playlist != null)
            		{            			
            			Intent broadcast = new Intent();
            			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			
            			// The static playlist is replaced only here and after a successful expand.
            			// It is set before the broadcast goes out, so receivers can read it
            			// through getCurrentPlaylist.
            			currentPlaylist = playlist;
            			broadcast.putExtra(EXTRA_FILENAME, filename);
            			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			
            			broadcastManager.sendBroadcast(broadcast);
            		}
            	}
            	else
            	{
            		Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		
            		// The status carried here is whatever loadPlaylist left: NOT_FOUND, STALE or
            		// ERROR_LOADING. It stays LOADING when the loader itself reported cancellation
            		// or failure.
            		broadcast.putExtra(EXTRA_STATUS, status.name());
            		broadcast.putExtra(EXTRA_FILENAME, filename);
            		
            		broadcastManager.sendBroadcast(broadcast);
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
            	Playlist expandedPlaylist = currentPlaylist;
            	
            	if (expandedPlaylist == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	
            	String playlistId = expandedPlaylist.id;
            	
            	// Each resource id defaults to 0 when its extra is missing. getStringArray(0) then
            	// throws Resources.NotFoundException, which the catch below turns into a null
            	// playlist and ERROR_EXPANDING.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// A save follows only when the flag is true and the filename is not empty. A null
            	// filename passes this test, and savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpanding =
            		!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	if (cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, expandedPlaylist.id);
            		return;
            	}
            	else if (expandedPlaylist != null)
            	{
            		Resources resources = getResources();
            		if (resources != null)
            		{
            			expander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.name);
            			if (expander != null)
            			{
            				try
            				{
            					String[] files = resources.getStringArray(filesResId);
            					String[] titles = resources.getStringArray(titlesResId);
            					String[] descriptions = resources.getStringArray(descriptionsResId);
            					String[] trackTypes = resources.getStringArray(trackTypesResId);
            				
                				// Header metadata is copied so the expanded playlist keeps the loaded
                				// one's description, author, category and creator.
                				expander.creator = expandedPlaylist.creator;
                				expander.description = expandedPlaylist.description;
                				expander.author = expandedPlaylist.author;
                				expander.category = expandedPlaylist.category;
                			
                				playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            				}
            				catch (Resources.NotFoundException e)
            				{
            					// missing track data leaves playlist null, reported as ERROR_EXPANDING
            				}
            			}
            		}
            	}
            	
        		// If expand() was cancelled from onStartCommand, the result counts as
        		// CANCELLED_EXPANDING even when build() returned a playlist. The id saved earlier
        		// is reported because currentPlaylist may have changed.
        		if (expander != null && expander.isCancelled())
        		{
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        			return;
        		}
        		
            	if (playlist != null)
            	{            		
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the playlist as it was before expansion.
            		// currentPlaylist is switched to the built one only afterwards.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		
            		if (playlist != null)
            		{            			
            			Intent broadcast = new Intent();
            			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			
            			currentPlaylist = playlist;
            			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			
            			broadcastManager.sendBroadcast(broadcast);
            		}
            		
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
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever the static field holds. A null here makes savePlaylist report
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	/* Cancelling is handled in onStartCommand. */
            }
        }
    }
    
    /**
     * Writes the playlist through a PlaylistLoader that wraps it. The loader is stored in the
     * shared field so a CANCEL and onDestroy can reach it. Success sets SAVED and broadcasts the
     * filename. An IOException falls through to ERROR_SAVING with an error broadcast.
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
    	{
    		return;
    	}
    	
        try
        {
        	loader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
        	
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcast.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(broadcast);
        	
        	return;
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
    	
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Returns null on every path except success. Not-found, stale and I/O failures each set their
     * own status, while a cancelled or failed loader returns early and leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	
    	if (loader == null)
    	{
    		return null;
    	}
    	
    	try
    	{
    		// The current time is taken before the load, so age is measured against when loading
    		// began.
    		long now = System.currentTimeMillis();
    		
    		loader.load(this, filename);
    		
    		if (loader.isCancelled() || loader.hasFailed())
    		{
    			return null;
    		}
    		
    		// Example: maxAge is 86,400,000 and the file's timestamp is 90,000,000 ms before now,
    		// so the age exceeds maxAge and the result is STALE. A timestamp in the future gives a
    		// negative age, which is also treated as stale.
    		long age = now - loader.timestamp;
    		if (maxAge > 0 && (age < 0 || age > maxAge))
    		{
    			setStatus(PlaylistStatus.STALE);
    			return null;
    		}
    		
    		playlist = loader.getPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);
    		
    		// AudioService is told about the playlist before onHandleIntent sends the
    		// PLAYLIST_LOADED broadcast.
    		AudioService.onPlaylistLoaded(playlist);
            return playlist;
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
    	
        return playlist;    	
    }
	
    /**
     * Runs on the main thread as soon as an intent arrives, ahead of the worker queue. This lets
     * CANCEL stop work that onHandleIntent is still doing. The CANCEL intent is then queued as
     * usual, and its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
            String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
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
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * commit() writes synchronously, so readStatus in another component sees the new value once
     * this returns. The in-memory field is what the broadcasts read.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
		SharedPreferences settings = getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(STATUS_CONST, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Carries the current status name so receivers can tell the cause apart. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcast = new Intent();
    	broadcast.setAction(BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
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
     * Returns UNKNOWN when no status has been stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(SHAREDPREFERENCES_ID, Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(STATUS_CONST))
			{
				status = PlaylistStatus.valueOf(settings.getString(STATUS_CONST, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code choose the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio195629_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not the instance field. They report the last value
	 * written by any instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
}
