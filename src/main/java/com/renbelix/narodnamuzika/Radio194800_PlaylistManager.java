/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is kept in two places: the volatile
 * status field and, through setStatus, a private SharedPreferences entry that the static
 * readStatus and is* helpers read from other components. The static currentPlaylist is shared
 * state: a successful load sets it, expand reads it and replaces it with the expanded playlist,
 * and save writes it out, so expand and save only work after a load or a setCurrentPlaylist call.
 * Cancel requests bypass the queue in onStartCommand and mark the loader and expander cancelled.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio194800_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, and every broadcast sent below depends on it.
	 */
	private LocalBroadcastManager broadcaster;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance and can be read through getCurrentPlaylist while
	 * no request is running.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Builds an explicit LOAD request with a max age of 0, which makes loadPlaylist skip the
	 * staleness check.
	 */
	static Intent createLoadIntent(Context starter, String filename)
	{
		Intent ret = new Intent(ACTION_LOAD);
		ret.setClass(starter, Radio194800_PlaylistManager.class);
		ret.putExtra(EXTRAS_FILENAME, filename);
		ret.putExtra(EXTRAS_MAX_AGE_MILLISECS, 0L);
		return ret;
	}
	/**
	 * These three fields are volatile because onStartCommand and onDestroy cancel through them
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Returns the playlist only when the load succeeds and is fresh enough. Otherwise it returns
	 * null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING) or in the loader's
	 * cancelled or failed state, which onHandleIntent checks afterwards.
	 */
	private Playlist loadPlaylist(String filename, long limit)
	{
	    Playlist pl = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null)
	    {
	        try
	        {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                long t  = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                long lastModified = loader.timestamp;
                long elapsed = t - lastModified; 
                // Example: with a limit of 86400000 and a timestamp two days old, elapsed is
                // 172800000, which is over the limit, so the status is STALE and the method
                // returns null. A future timestamp gives a negative elapsed and also counts as
                // stale, and a limit of 0 skips the test.
                if (limit > 0 && (elapsed < 0 || elapsed > limit))
                    setStatus(PlaylistStatus.STALE);
                else
	            {
	                pl = loader.getPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService is told before onHandleIntent sends the LOADED broadcast.
	                AudioService.onPlaylistLoaded(pl);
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
	    return pl;
	}
	static PlaylistStatus readStatus(ContextWrapper ctxt)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// This is the same preferences file that setStatus writes: the prefix without its trailing
		// dot.
		SharedPreferences settings = ctxt.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS))
		{
			String name = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			ret = PlaylistStatus.valueOf(name);
		}
		return ret;
	}
	/**
	 * The prefix ends with a dot so that action names can be appended to it, and callers that need
	 * the bare name drop the last character.
	 */
	public static String getPrefix()
	{
		return "com.renbelix.narodnamuzika.Radio194800.PlaylistManager.";
	}
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

	/**
	 * Extra keys use a different prefix from the action strings, without the Radio194800 part.
	 */
	private static final String EXTRAS_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRAS_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRAS_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRAS_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRAS_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRAS_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRAS_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRAS_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



	private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";	
	private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
	private static final String EXTRAS_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	/**
	 * Key of the status entry inside the preferences file.
	 */
	private static final String STATUS = "STATUS";

	public Radio194800_PlaylistManager() {
		super("Radio194800_PlaylistManager");
	}
	
	//an Activity calls startService(Intent) to ask the service to do something
	//the service calls this method with the Intent as parameter
	//it is then responsibility of the service to decide on other actions to take (such as stopping)
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			// Every branch except CANCEL sets a working status first and ends with a success
			// broadcast or a broadcastError call carrying the final status.
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRAS_FILENAME);
				// 86400000 ms is one day, and it is used only when the intent has no max-age
				// extra.
				long maxAge = intent.getLongExtra(EXTRAS_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAge);
				// A cancel can arrive from onStartCommand while the load is running, so the flag
				// and both workers are checked before any success broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else 
				{
					if (pl != null)
					{
						Intent sent = new Intent();
						sent.setAction(ACTION_PLAYLIST_LOADED);
						sent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						currentPlaylist = pl;
						sent.putExtra(EXTRAS_FILENAME, filename);
						sent.putExtra(EXTRAS_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(sent);
					}
					else if (pl == null)
					{
						Intent sent = new Intent();
						sent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						sent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing was loaded, for example
						// STALE or NOT_FOUND.
						sent.putExtra(EXTRAS_STATUS, status.name());
						sent.putExtra(EXTRAS_FILENAME, filename);
						broadcaster.sendBroadcast(sent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPl = null;
				// Expansion works on whatever the last load, expand or setCurrentPlaylist call
				// left here.
				Playlist pl = currentPlaylist;
				if (pl == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is taken from the source playlist, so every error broadcast names the
				// playlist that was being expanded.
				String expandedId = pl.id;
				// A missing extra gives an id of 0, which getStringArray cannot resolve.
				int filesResId = intent.getIntExtra(EXTRAS_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRAS_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRAS_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRAS_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRAS_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving is requested only with a non-empty filename. A null filename still passes
				// this test and makes savePlaylist report ERROR_SAVING.
				if (!"".equals(filename))
					saveAfterExpanding = intent.getBooleanExtra(EXTRAS_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedId);
					return;
				}
				else if (pl != null)
				{
					Resources r = this.getResources();
					if (r != null)
					{
					    expander = new Playlist.PlaylistExpander(pl.id, pl.name);
					    if (expander != null)
					    {
					        try
					        {
					            String[] files = r.getStringArray(filesResId);
					            String[] titles = r.getStringArray(titlesResId);
					            String[] descriptions = r.getStringArray(descriptionsResId);
					            String[] trackTypes = r.getStringArray(trackTypesResId);
					            // Copied so the expanded playlist keeps the source's description, author,
					            // category and creator.
					            expander.description = pl.description;
					            expander.author = pl.author;
					            expander.category = pl.category;
					            expander.creator = pl.creator;
					            // The built result replaces currentPlaylist below only if no
					            // cancel was seen.
					            expandedPl = expander.expand(files, titles, descriptions, trackTypes).build();
					        }
					        catch (Resources.NotFoundException e)
					        {
					            // missing track data leaves expandedPl null: ERROR_EXPANDING
					        }
					    }
				    }
					else
						expandedPl = null;
				}
				// A cancel takes priority over a finished expansion, so a cancelled run never
				// broadcasts EXPANDED.
				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedId);
				}
				else if (expandedPl != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					if (expandedPl != null)
					{
						Intent sent = new Intent();
						sent.setAction(ACTION_PLAYLIST_EXPANDED);
						sent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPl;
						sent.putExtra(EXTRAS_PLAYLIST_ID, expandedPl.id);
						broadcaster.sendBroadcast(sent);
					}
					// The status then moves on to SAVING and then to SAVED or ERROR_SAVING, and a
					// second broadcast follows the EXPANDED one.
					if (saveAfterExpanding)
						savePlaylist(expandedPl, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// This saves currentPlaylist as it stands; if it is null, the request ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRAS_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
				;
		}
	}
	
	/**
	 * The save goes through the loader field, so a CANCEL in onStartCommand can mark it cancelled,
	 * while onDestroy leaves it alone as long as the status is SAVING.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		boolean ok = false;
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// the ERROR_SAVING broadcast.
		if (pl == null  || filename == null || "".equals(filename))
			ok = false;
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null)
			{
			    try
			    {
			        loader.save(this, filename);
			        ok = true;
			    } catch (IOException e)
			    {
			        e.printStackTrace();
			        ok = false;
			    }

			}
		}
		
		if (ok)
		{
			setStatus(PlaylistStatus.SAVED);
			Intent sent = new Intent();
			sent.setAction(ACTION_PLAYLIST_SAVED);
			sent.addCategory(Intent.CATEGORY_DEFAULT);
			sent.putExtra(EXTRAS_FILENAME, filename);
			broadcaster.sendBroadcast(sent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the in-memory field and the stored copy. commit writes synchronously on the calling
	 * thread, so a readStatus call made right after it sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor  edit =
					settings.edit();
			if (edit != null)
			{
				edit.putString(STATUS, status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * All failures share one error action. Receivers tell them apart by the status extra, and the
	 * filename and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent sent = new Intent();
		sent.setAction(ACTION_ERROR);
		sent.addCategory(Intent.CATEGORY_DEFAULT);
		sent.putExtra(EXTRAS_STATUS, status.name());
		if (filename != null)
			sent.putExtra(EXTRAS_FILENAME, filename);
		if (playlistId != null)
			sent.putExtra(EXTRAS_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(sent);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * These helpers read the stored status, so any context can call them without holding a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper ctxt)
	{
		return (PlaylistStatus.EXPANDING == readStatus(ctxt));
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctxt)
	{
		PlaylistStatus status = readStatus(ctxt);
	    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctxt)
	{
		PlaylistStatus status = readStatus(ctxt);
	    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
    
    @Override
    public void onCreate() {
            super.onCreate();
            broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			// This runs on the main thread before the intent is queued, so a CANCEL takes effect
			// while the worker is still busy. Nothing here resets cancelled, so it stays true for
			// the life of this instance.
			if (intent != null)
			{
				String action = intent.getAction();
				if (ACTION_CANCEL.equals(action))
				{
					cancelled = true;
					if (loader != null)
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					if (expander != null)
						expander.cancel();
					this.stopSelf();
				}
			}
			// The CANCEL intent is still passed on, so it is queued and reaches onHandleIntent,
			// where it does nothing.
			return super.onStartCommand(intent, flags, startId);
	}
}
