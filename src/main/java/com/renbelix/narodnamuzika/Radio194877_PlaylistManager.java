/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and a status is recorded in private shared
 * preferences so other components can query it through readStatus and the is... helpers. The
 * static currentPlaylist is shared across requests: a successful load or expansion replaces it,
 * and EXPAND and SAVE read it, so a LOAD has to come first. CANCEL is handled in onStartCommand on
 * the main thread, where it flags the running loader or expander and stops the service; its queued
 * intent then does nothing.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio194877_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names share the prefix from getPrefix(); extra names use a
	 * different prefix without the Radio194877 segment.
	 */
	static final String
		LOAD = "com.renbelix.narodnamuzika.Radio194877.PlaylistManager.action.LOAD",
		SAVE = "com.renbelix.narodnamuzika.Radio194877.PlaylistManager.action.SAVE",
		EXPAND = "com.renbelix.narodnamuzika.Radio194877.PlaylistManager.action.EXPAND",
        CANCEL = "com.renbelix.narodnamuzika.Radio194877.PlaylistManager.action.CANCEL",
		PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_LOADED",
		PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.PLAYLIST_SAVED",
        ERROR = "com.renbelix.narodnamuzika.Radio194877.PlaylistManager.broadcast.ERROR",
		FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
		FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
		TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
		DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
		PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
		MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
		SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used when a LOAD intent has no MAX_AGE_MILLISECS extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 24 hours
	
	/**
	 * Name of the SharedPreferences file that holds the persisted status; setStatus writes it and
	 * readStatus reads it.
	 */
	private static final String KEY = "com.renbelix.narodnamuzika.Radio194877.PlaylistManager";
	private static final String STATUS2 = "STATUS";
	/**
	 * Shared by every request and readable through getCurrentPlaylist; a successful LOAD or EXPAND
	 * replaces it.
	 */
	private static Playlist currentPlaylist = null;
	

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL arrives it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled= false;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns a playlist only if the loader succeeds, is not cancelled and the file is young
	 * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the
	 * status left unchanged when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
			try
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled())
				{
					return null;
				}
				if (!loader.hasFailed())
				{
					long fileAge = currentTime - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, the file is STALE;
					// a timestamp in the future also counts as stale. A maxAge of 0 or less skips
					// the check.
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				errorStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			// errorStatus stays UNKNOWN unless an exception was caught, so only a caught exception
			// overwrites the status set above.
			if (PlaylistStatus.UNKNOWN != errorStatus) setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Static, so any component with a context can read the last status written by setStatus;
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
	    if (prefs != null)
	    {
	    	if (prefs.contains(STATUS2))
	    	{
	    		newStatus = PlaylistStatus.valueOf(prefs.getString(STATUS2, PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return newStatus;
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(LOAD, null, context, Radio194877_PlaylistManager.class);
		intent.putExtra(Radio194877_PlaylistManager.FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		intent.putExtra(Radio194877_PlaylistManager.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getPrefix()
	{
		// Matches the prefix of the action and broadcast constants, not that of the extra names.
		return "com.renbelix.narodnamuzika.Radio194877.PlaylistManager.";
	}
	
	public Radio194877_PlaylistManager()
	{
		super("Radio194877_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, not the instance field, so they need no running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Writes through a PlaylistLoader that wraps the playlist. A null playlist, or a null or empty
	 * name, skips the write and ends as ERROR_SAVING with an ERROR broadcast. errorStatus is
	 * cleared only after the save and the PLAYLIST_SAVED broadcast both succeed.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		PlaylistStatus errorStatus = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing it in the field lets onDestroy see it; onDestroy leaves the loader alone
			// while status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(Radio194877_PlaylistManager.PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Radio194877_PlaylistManager.FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);
					errorStatus = PlaylistStatus.UNKNOWN;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else return;
		}
		if (PlaylistStatus.UNKNOWN != errorStatus)
		{
			setStatus(errorStatus);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Keeps the field and the stored copy in step. commit writes synchronously, so readStatus sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
	    SharedPreferences prefs = getSharedPreferences(KEY, Context.MODE_PRIVATE);
	    if(prefs != null)
	    {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
	        	editor.putString(STATUS2, newStatus.name());
	        	editor.commit();
	        }
	    }
	}
	
	/**
	 * The broadcast carries the current status name, so every caller sets the status first.
	 */
	private void broadcastError(String fileName, String playListId)
	{
	    Intent intent = new Intent();
	    intent.setAction(Radio194877_PlaylistManager.ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(Radio194877_PlaylistManager.STATUS, status.name());
	    if (fileName != null) intent.putExtra(FILENAME, fileName);
	    if (playListId != null) intent.putExtra(PLAYLIST_ID, playListId);
	    broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every result is sent through this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish when the service is destroyed; a load is cancelled
		// by setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (null != loader && (loader.isRunning() || loader.isPending()))
			{
				loader.state = LoaderState.CANCELLED;
			}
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
			final String action = intent.getAction();
			if (LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME);
				// A missing extra falls back to 24 hours; createLoadIntent sends 0.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName != null && !"".equals(fileName))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a CANCEL is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent reply = new Intent();
						    reply.setAction(Radio194877_PlaylistManager.PLAYLIST_LOADED);
						    reply.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = playlist;
						    reply.putExtra(FILENAME, fileName);
						    reply.putExtra(PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(reply);
						}
					}
					else
					{
						Intent reply = new Intent();
					    reply.setAction(Radio194877_PlaylistManager.PLAYLIST_NOT_LOADED);
					    reply.addCategory(Intent.CATEGORY_DEFAULT);
					    // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
					    // ERROR_LOADING, or still LOADING if the loader failed without an
					    // exception.
					    reply.putExtra(STATUS, status.name());
					    reply.putExtra(FILENAME, fileName);
					    broadcastManager.sendBroadcast(reply);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// process the expansion request
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final Playlist originalPlaylist = playlist;
					String playlistID = playlist.id;
					// Missing ids default to 0, for which getStringArray throws NotFoundException;
					// that is caught below and ends as ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(FILENAME);
					// An empty name disables saving. A null name does not, and savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName)
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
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
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							// Storing it in the field lets a CANCEL handled in onStartCommand
							// reach this expander while it runs.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								try
								{
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									// carry the current playlist's state over to the expander
									PlaylistExpander activeExpander = expander;
									// Copies the metadata so the expanded playlist keeps the current
									// playlist's description, author, category and creator.
									activeExpander.description = playlist.description;
									activeExpander.author = playlist.author;
									activeExpander.category = playlist.category;
									activeExpander.creator = playlist.creator;
									// Builds the new playlist from four parallel string arrays,
									// replacing the local reference.
									playlist = activeExpander
										.expand(files, titles, descriptions, trackTypes)
										.build();
								}
								catch (Resources.NotFoundException e)
								{
									// missing track data ends as ERROR_EXPANDING
									playlist = null;
								}
							}
							else playlist = null;
						}
						else playlist = null;
					}
					// Cancellation takes priority over a successful or failed expansion.
					if (expander != null && expander.isCancelled())
					{
						// the expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else
					{
						boolean errorOccurred = playlist == null;
						if (!errorOccurred)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist as it was before expansion, while
							// currentPlaylist becomes the expanded one.
							AudioService.onPlaylistExpanded(originalPlaylist);
							if (playlist != null)
							{
								Intent reply = new Intent();
							    reply.setAction(Radio194877_PlaylistManager.PLAYLIST_EXPANDED);
							    reply.addCategory(Intent.CATEGORY_DEFAULT);
							    currentPlaylist = playlist;
							    reply.putExtra(PLAYLIST_ID, playlist.id);
							    broadcastManager.sendBroadcast(reply);
							}
							if (saveAfterExpanding)
							{
								// The save runs inside this request, so the status moves from
								// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
								savePlaylist(playlist, fileName);					
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, fileName);
			}
			else if (CANCEL.equals(action))
			{
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL reaches the
		// current work at once instead of waiting behind it. Passing it to super still queues it,
		// and onHandleIntent ignores it there.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
