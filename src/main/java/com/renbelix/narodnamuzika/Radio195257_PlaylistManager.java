/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action
 * string: LOAD goes through loadPlaylist, EXPAND builds a playlist from four string-array
 * resources and may chain into savePlaylist, and SAVE writes the static current playlist. Every
 * step records a PlaylistStatus through setStatus, both in mStatus and in SharedPreferences. The
 * broadcast helpers copy mStatus into their extras, so setStatus has to run before them. CANCEL is
 * caught in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each intent on one worker thread, one at a time. The status is also written
 * to SharedPreferences so other components can read it through readStatus without binding.
 */
public class Radio195257_PlaylistManager extends IntentService {
	/**
	 * Serves as the prefix of request actions and broadcast actions and as the SharedPreferences
	 * file name, so readStatus and setStatus share one store.
	 */
	private static final String NAME = "com.renbelix.narodnamuzika.Radio195257.PlaylistManager";
	// Extras use a prefix without the "Radio195257" part
	private static final String EXTRA = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	
	/**
	 * Static, so it outlives a single service instance; set by the two broadcast helpers and
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist mCurrentPlaylist = null;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	static Playlist getCurrentPlaylist() { return mCurrentPlaylist; };

   /**
    * Shared with onStartCommand and onDestroy on the main thread; savePlaylist replaces it with a
    * loader that wraps the playlist being saved.
    */
   private volatile Playlist.PlaylistLoader mLoader;
   private volatile Playlist.PlaylistExpander mExpander;
   /**
    * Set by CANCEL and never cleared in this class, so any LOAD or EXPAND this instance handles
    * afterwards reports as cancelled.
    */
   private volatile boolean mCancelled;

    private android.support.v4.content.LocalBroadcastManager mBroadcastManager;

    public static String getPrefix() {
    	return NAME + ".";
    };
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * gets the 86400000 ms default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context packageContext, String filename)
    {
        Intent theResult = new Intent(NAME + ".action.LOAD", null, packageContext, Radio195257_PlaylistManager.class);
        theResult.putExtra(EXTRA + "FILENAME", filename);
        theResult.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        return theResult;
    }
    
    /**
     * Returns null on cancel, failure, staleness or an exception, and only the fresh path hands
     * the playlist to AudioService. On cancel or failure no status is set here, so it stays at the
     * LOADING set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist theResult = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null)
        {
            long aLadTime = 0;
            try
            {
                // Taken before load so the age is measured from the start of the load, not its
                // end.
                aLadTime = System.currentTimeMillis();
                mLoader.load(this, filename);

                if (mLoader.isCancelled() || mLoader.hasFailed())
                {
                    theResult = null;
                }
                else
                {
                    long aPlaylistAge = aLadTime - mLoader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a file stamped two days earlier, the
                    // age is 172800000, so the file is stale; a timestamp later than now gives a
                    // negative age and is also stale, and maxAgeMillis 0 never marks anything
                    // stale.
                    boolean aPlaylistIsStale = (maxAgeMillis > 0 && (aPlaylistAge < 0 || aPlaylistAge > maxAgeMillis));
                    if (aPlaylistIsStale)
                    {
                        theResult = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        theResult = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(theResult);
                    }
                }
            }
            catch (FileNotFoundException fex)
            {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                theResult = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                theResult = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return theResult;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; stored values come from setStatus using
     * name(), so valueOf gets a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus theResult = PlaylistStatus.UNKNOWN;
    	SharedPreferences aSP = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    	if (aSP != null && aSP.contains("STATUS"))
    	{
    		theResult = PlaylistStatus.valueOf(aSP.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return theResult;
    }

    static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * EXPANDING counts in both this helper and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
	    PlaylistStatus aStatus = readStatus(context);
	    return (aStatus == PlaylistStatus.LOADING || aStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus aStatus = readStatus(context);
    	return (aStatus == PlaylistStatus.SAVING || aStatus == PlaylistStatus.EXPANDING);
    }
    
    static void setCurrentPlaylist(Playlist value) { Radio195257_PlaylistManager.mCurrentPlaylist = value; };
    
    public Radio195257_PlaylistManager() 
    {
        super("Radio195257_PlaylistManager");
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        // Every broadcast helper dereferences this, so it must be set before any intent is
        // handled.
        mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy ()
    {
        // A loader running a save is left alone so the write finishes; a loading loader is
        // cancelled by setting its state directly.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning()))
        {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning()))
        {
        	mExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null)
        {
            final String anAction = intent.getAction();
            if ((NAME + ".action.LOAD").equals(anAction)) 
            {
            	// Set before anything else so isLoadingOrExpanding reports true for the whole
            	// load.
            	setStatus(PlaylistStatus.LOADING);
            	final String aFileName = intent.getStringExtra(EXTRA + "FILENAME");
                // One day in milliseconds when the extra is absent; createLoadIntent always
                // supplies 0.
                final long aMaxAgeMs = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            	Playlist aPlaylist = null;
                if (aFileName != null && !"".equals(aFileName))
                {
                	aPlaylist = loadPlaylist(aFileName, aMaxAgeMs);;
                }
                else
                {
                	// A null or empty name ends here; broadcastError leaves out the FILENAME extra
                	// when the name is null.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(aFileName, null);
                	return;
                }
                
                // Checked after the load, so a cancel that arrives during loading wins even over a
                // loaded playlist; an expander left from an earlier EXPAND in this instance is
                // also checked.
                if (mCancelled || (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled()))
                {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(aFileName, null);
                }
                else
                	
                if (aPlaylist != null)
                {
                	// Also makes the loaded playlist the static current one.
                	broadcastPlaylistLoaded(aFileName, aPlaylist);
                }
                else
                {
                	// Receivers read the cause from the STATUS extra, for example STALE or
                	// NOT_FOUND, or LOADING when the loader failed without throwing.
                	broadcastPlaylistNotLoaded(aFileName);
                }
            } 
            else if ((NAME + ".action.EXPAND").equals(anAction))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist aCurrent = getCurrentPlaylist();
            	if (aCurrent == null)
            	{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
            	}
            	// Kept for the broadcasts below.
            	final String aPlaylistId = aCurrent.id;
            	Playlist aResult = null;
            	// A missing extra gives id 0, which getStringArray rejects with
            	// Resources.NotFoundException; the catch leaves aResult null, reported as
            	// ERROR_EXPANDING.
            	int aFilesResId = intent.getIntExtra(EXTRA + "FILES_RES_ID", 0);
            	int aTitlesResId = intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0);
            	int aDescrResId = intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0);
            	int aTrackTypesResId = intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0);
            	final String aSaveToFileName = intent.getStringExtra(EXTRA + "FILENAME");
            	// A null filename passes this test, and savePlaylist then reports ERROR_SAVING for
            	// it.
            	final boolean aSaveAfterExpanding = !"".equals(aSaveToFileName) ? 
            			intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false) :
            			false; 
            	
            	// A cancel received before expansion starts reports CANCELLED_EXPANDING without
            	// touching resources.
            	if (!mCancelled)
            	{
            		if (aCurrent != null)
            		{
            			Resources aResources = getResources();
            			if (aResources != null)
            			{
            				// The new playlist keeps the current id and name, and the metadata
            				// below is copied across before expand runs.
            				mExpander = new Playlist.PlaylistExpander(aCurrent.id, aCurrent.name);
            				if (mExpander != null)
            				{
            					try
            					{
            						String[] aFiles = aResources.getStringArray(aFilesResId);
            						String[] aTitles = aResources.getStringArray(aTitlesResId);
            						String[] aDescriptions = aResources.getStringArray(aDescrResId);
            						String[] aTrackTypes = aResources.getStringArray(aTrackTypesResId);;
            						mExpander. description = aCurrent.description;
            						mExpander. author = aCurrent.author;;
            						mExpander. category = aCurrent.category;; 
            						mExpander. creator = aCurrent.creator;
            						aResult = mExpander.expand(aFiles, aTitles, aDescriptions, aTrackTypes).build();
            					}
            					catch (Resources.NotFoundException nfex)
            					{
            						// missing track data leaves aResult null, reported as ERROR_EXPANDING
            					}
            				}
            			}
            		}
            	}
            	else
            	{
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, aCurrent.id);
                    return;
            	}
            	
            	// A cancel during expansion wins over any result it produced.
            	if (mExpander != null && mExpander.isCancelled())
            	{
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, aPlaylistId);
            	}
            	else
            	if (aResult != null)
            	{
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist from before expansion, while the
                    // broadcast carries aResult and makes it the current playlist.
                    AudioService.onPlaylistExpanded(aCurrent);;
                    broadcastPlaylistExpanded(aResult);
                    // The save runs in this same intent, moving the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    if (aSaveAfterExpanding)
                    {
                    	savePlaylist(aResult, aSaveToFileName);
                    }
            	}
            	else if (aResult == null)
            	{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, aPlaylistId);
            	}
            }
            else if ((NAME + ".action.SAVE").equals(anAction))
            {
            	setStatus(PlaylistStatus.SAVING);
            	final String aSaveToFileName = intent.getStringExtra(EXTRA + "FILENAME");
            	// Saves the static current playlist; when there is none, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(mCurrentPlaylist, aSaveToFileName);
            }
            else if ((NAME + ".action.CANCEL").equals(anAction))
            {
            	// Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the job already
     * running instead of waiting behind it.
     */
    @Override
    public int onStartCommand ( Intent intent,
                                int flags,
                                int startId )
    {
        if (intent != null && (NAME + ".action.CANCEL").equals(intent.getAction()))
        {
        	mCancelled = true;
        	if (mLoader != null)
        	{
        		mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	
        	if (mExpander != null)
        	{
        		mExpander.cancel();
        	}
        	
        	stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * Because mStatus is SAVING during the write, onDestroy leaves this loader running, while a
     * CANCEL still sets its state to CANCELLED.
     */
    private void savePlaylist(Playlist playlist, final String saveToFileName)
    {
    	if (playlist == null || saveToFileName == null || "".equals(saveToFileName))
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(saveToFileName, null);
        } 
    	else
    	{
        	setStatus(PlaylistStatus.SAVING);
    		mLoader = new Playlist.PlaylistLoader(playlist);
    		if (mLoader == null) return;
    		
    		try
    		{
    			mLoader.save(this, saveToFileName);
                // Reached only when save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(saveToFileName);
    		}
    		catch (IOException ioex)
    		{
    			ioex.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(saveToFileName, null);
    		}
		}
    }
    
    private void setStatus(PlaylistStatus value)
    {
    	// The broadcast helpers and onDestroy read this field, so it is updated before the
    	// preferences write.
    	mStatus = value;
    	SharedPreferences aSP = getSharedPreferences(NAME, Context.MODE_PRIVATE);
    	if (aSP != null)
    	{
    		SharedPreferences.Editor anEditor = aSP.edit();
    		if (anEditor != null)
    		{
    			anEditor.putString("STATUS", value.name());
    			// commit writes synchronously, so a readStatus call that follows sees the new
    			// value.
    			anEditor.commit();
    		}
    	}
    }
    
    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist)
    {
    	if (playlist != null)
    	{
	    	Intent anIntent = new Intent();
	    	anIntent.setAction(NAME + ".broadcast.PLAYLIST_LOADED");
	    	anIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Stored before sending, so receivers calling getCurrentPlaylist see the new playlist.
	    	mCurrentPlaylist = playlist;
            anIntent.putExtra(EXTRA + "FILENAME", fileName);
            anIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
            mBroadcastManager.sendBroadcast(anIntent);
    	}
    }
    
    private void broadcastPlaylistNotLoaded(final String fileName)
    {
    	Intent anIntent = new Intent();
    	anIntent.setAction(NAME + ".broadcast.PLAYLIST_NOT_LOADED");
    	anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell why loading produced no playlist.
        anIntent.putExtra(EXTRA + "STATUS", mStatus.name());
        anIntent.putExtra(EXTRA + "FILENAME", fileName);
        mBroadcastManager.sendBroadcast(anIntent);
    }
    
    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
    	if (playlist != null)
    	{
	    	Intent anIntent = new Intent();
	    	anIntent.setAction(NAME + ".broadcast.PLAYLIST_EXPANDED");
	    	anIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Replaces the current playlist with the expanded one before receivers are notified.
	    	mCurrentPlaylist = playlist;
            anIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
           	mBroadcastManager.sendBroadcast(anIntent);
    	}
    }

    private void broadcastPlaylistSaved(final String fileName)
    {
    	Intent anIntent = new Intent();
    	anIntent.setAction(NAME + ".broadcast.PLAYLIST_SAVED");
    	anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra(EXTRA + "FILENAME", fileName);
        mBroadcastManager.sendBroadcast(anIntent);
    }
    
    /**
     * STATUS is always sent; FILENAME and PLAYLIST_ID are sent only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
    	Intent anIntent = new Intent();
    	anIntent.setAction(NAME + ".broadcast.ERROR");
    	anIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anIntent.putExtra(EXTRA + "STATUS", mStatus.name());
        if (filename != null) anIntent.putExtra(EXTRA + "FILENAME", filename);
        if (playlistId != null) anIntent.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
        mBroadcastManager.sendBroadcast(anIntent);
    }
    
}
