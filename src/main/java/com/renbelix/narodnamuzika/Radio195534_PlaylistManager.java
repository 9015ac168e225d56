/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are acted on at once in onStartCommand on the main thread. A load reads a file
 * through Playlist.PlaylistLoader, may reject it as too old, and on success stores it in the
 * static currentPlaylist; an expand builds a new playlist from four string-array resources plus
 * the current playlist's metadata; a save writes currentPlaylist through a loader. Each outcome is
 * recorded by setStatus and announced with a local broadcast, and the loader, expander and
 * cancelled flag are volatile because both threads touch them.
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
 * Handles one intent at a time on a worker thread; each status change is also saved to shared
 * preferences, so other components can read it through the static readStatus.
 */
public class Radio195534_PlaylistManager extends IntentService
{
	private static final String PACKAGE_NAME_PREFIX = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.";

	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.action.CANCEL";

	private static final String ACTION_BROADCAST_LOADED = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_EXPANDED = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_SAVED = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_NAME = "com.renbelix.narodnamuzika.Radio195534.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Holds the loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED
	 * from the main thread while the worker thread may be running it.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Set by an expand request and kept afterwards; a cancel intent and onDestroy call its cancel
	 * method.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read
	 * this field rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand and tested by the load and expand branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by every instance of the service and by other components through
	 * getCurrentPlaylist and setCurrentPlaylist; the service replaces it only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;

	public Radio195534_PlaylistManager()
	{
		super("Radio195534_PlaylistManager");
	}
	

	/**
	 * Sends a max age of 0, which makes loadPlaylist skip the age check, so any readable file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195534_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the task is cancelled or failed, or when the file is too old, missing or
	 * unreadable; the last three cases also set STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		fileTask = new Playlist.PlaylistLoader();		
		if (fileTask != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
					
				if (fileTask.isCancelled() || fileTask.hasFailed())		// task was cancelled or failed
					return playlist;

				// Example: with maxAgeMilliseconds 86400000 and a file stamped two days before the
				// load began, fileAge is 172800000, which exceeds the limit, so the status becomes
				// STALE and null is returned; a timestamp in the future gives a negative age and
				// is STALE too.
				long fileAge = now - fileTask.timestamp;
				
				// If the playlist is older than the max age, don't load it.
				if ((maxAgeMilliseconds > 0) && (fileAge < 0 || fileAge > maxAgeMilliseconds))
					setStatus(PlaylistStatus.STALE);
				else
				{
					playlist = fileTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent checks for cancellation or
					// sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnf)
			{
				// A missing file gets its own status so receivers can tell NOT_FOUND apart from
				// other read errors.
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

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads what setStatus last committed, so any component can check progress without a
		// reference to the service; with no stored value the result is UNKNOWN, and a stored
		// string that names no PlaylistStatus makes valueOf throw IllegalArgumentException.
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getPrefix()
		{ return PACKAGE_NAME_PREFIX; }
	
	static void setCurrentPlaylist(Playlist playlist)
		{ Radio195534_PlaylistManager.currentPlaylist = playlist; }
	
	/**
	 * Invalid input reports ERROR_SAVING with the filename, which may be null, and returns before
	 * any loader is made. Success sends PLAYLIST_SAVED with the filename; an IOException ends in
	 * ERROR_SAVING and the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
			{ setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return; }
		
		// SAVING is set before writing, so onDestroy leaves this loader running and
		// isSavingOrExpanding reports true.
		setStatus(PlaylistStatus.SAVING);
		// Replaces fileTask, so a cancel that arrives during the save reaches this loader and not
		// an older one.
		fileTask = new Playlist.PlaylistLoader(playlist);
		Playlist.PlaylistLoader loader = fileTask;
		if (loader == null) return;
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Saved successfully.
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_BROADCAST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this already sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, so broadcastError sees the new value even when the preferences
		// step returns early.
		this.status = status;
		SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref == null) return;
		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) return;
		editor.putString(PREF_STATUS, status.name());
		editor.commit();
	}
	
	/**
	 * Copies the status field into the broadcast, so callers must call setStatus with the failure
	 * status first; a null filename or playlist id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist()
		{ return Radio195534_PlaylistManager.currentPlaylist; }

	/**
	 * These checks read the committed status, so they report the last step the service recorded,
	 * even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
		{ return readStatus(context) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
		{ PlaylistStatus status = readStatus(context); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

	static boolean isSavingOrExpanding(ContextWrapper context)
		{ PlaylistStatus status = readStatus(context); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained here because every broadcast sent while handling later intents goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader that is running or pending is marked CANCELLED unless the status is SAVING; an
	 * expander that is pending or running is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		// Don't interrupt a save in progress.
		if (status != PlaylistStatus.SAVING)
			if (fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is committed before the filename is checked, so isLoadingOrExpanding
				// reports true from the start; a null or empty filename then ends in
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets a one-day limit.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename))
					{ setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return;}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

				// Cancellation takes priority over the result: even a loaded playlist is dropped,
				// currentPlaylist stays unchanged and CANCELLED_LOADING goes out as an error
				// broadcast.
				if (cancelled || (fileTask != null && fileTask.isCancelled() || (expander != null && expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null)
				{	// NOT LOADED
					// Failed to load.  (NOT FOUND, STALE, ERROR_LOADING)
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_BROADCAST_NOT_LOADED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				else if (playlist != null)
				{	// LOADED
					// Send a Broadcast that the playlist loaded
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_LOADED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	// currentPlaylist is set before sending, so receivers that call
				    	// getCurrentPlaylist already find the new playlist.
				    	Radio195534_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}			
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				String playlistId = null;
				// Expansion starts from the playlist kept by the last load, expand or
				// setCurrentPlaylist; if there is none, it fails at once with ERROR_EXPANDING.
				Playlist oldPlaylist = Radio195534_PlaylistManager.currentPlaylist;
				if (oldPlaylist == null)
					{ setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
				playlistId = oldPlaylist.id;
				
				// A missing resource id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException, which is caught below and ends as ERROR_EXPANDING.
				final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test when the flag is set, and savePlaylist
				// then reports ERROR_SAVING; an empty filename turns saving off.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled)
					{ setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); return; }
				else if (oldPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null)
						{
							try
							{
								String[] files = res.getStringArray(filesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descriptions = res.getStringArray(descriptionsRes);
								String[] trackTypes = res.getStringArray(trackTypesRes);
								// The old playlist's category, description, author and creator are
								// copied over, and its id and name go in through the constructor,
								// so the expanded playlist keeps the same identity.
								expander.category = oldPlaylist.category;
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.creator = oldPlaylist.creator;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							catch (Resources.NotFoundException e)
							{
								// missing track data leaves playlist null, reported as ERROR_EXPANDING
							}
						}
					}
				}

				// A cancel during expand() takes priority over any playlist that was built.
				if (expander != null && expander.isCancelled())
					{ setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); }
				else if (playlist != null)
				{
					// The optional save runs within this same request, so the status ends as SAVED
					// or ERROR_SAVING and the saved broadcast follows the expanded one.
					setStatus(PlaylistStatus.EXPANDED);
				
					AudioService.onPlaylistExpanded(oldPlaylist);
				
					// Send a Broadcast that the playlist was expanded
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_EXPANDED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	Radio195534_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
			
					// Save the expanded playlist if requested
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				}
				else
					{ setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId); }
			}
		
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when
				// currentPlaylist or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio195534_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action))
			{	// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService handles intents in order, so a cancel is acted on here on the main thread
		// to reach the task already running; super.onStartCommand still queues the intent, and
		// onHandleIntent then does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
	    	stopSelf();
		}

        return super.onStartCommand(intent, flags, startId);
	}
}
