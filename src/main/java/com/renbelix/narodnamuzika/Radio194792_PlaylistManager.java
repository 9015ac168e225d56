/*
 * Background worker that loads, expands and saves playlists one request at a time and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so other components can query progress through the static readStatus
 * helpers. The last loaded or expanded playlist is kept in the static currentPlaylist, which the
 * expand and save actions read as their input. Cancellation arrives on the main thread through
 * onStartCommand and reaches the worker through the volatile cancelled flag and the loader and
 * expander states.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194792_PlaylistManager extends IntentService {

	/**
	 * Single key under which setStatus persists the latest status name and readStatus looks it up.
	 */
	private static final String PREFERENCES_KEY_PLAYLIST_LOAD_STATUS = "STATUS";
	private static final String PREFERENCES_NAME = "com.renbelix.narodnamuzika.Radio194792.PlaylistManager";
	private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194792.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and onDestroy and read on the worker thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static so a loaded or expanded playlist outlives this service instance and can be read or
	 * replaced through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Radio194792_PlaylistManager() 
	{
		super("Radio194792_PlaylistManager");
	}		
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
		if(intent != null)
		{
			final String action = intent.getAction();
			// IntentService queues intents for its worker thread, so a cancel is acted on here,
			// before queueing, to reach a load or expand already in progress; the queued copy is
			// later ignored by onHandleIntent.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null) 
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				
				if(expander != null) 
					expander.cancel();
				
				// Stopping leads to onDestroy, which cancels anything still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() 
	{
		// A loader used for saving is left alone so a save in progress is not cut short; the
		// expander is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null 
					&& (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(expander != null 
		&& (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			Playlist playlist;
			
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day
				
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if(filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					
					// A cancel by flag, loader or expander turns the result into CANCELLED_LOADING
					// even if loading had finished.
					if(!cancelled
					&& (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled()))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							// A null playlist is reported as not loaded, carrying whatever status
							// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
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
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist already held in currentPlaylist; without one it
				// ends in ERROR_EXPANDING with no playlist id.
				final Playlist current = getCurrentPlaylist();
				String playlistId = null;
				
				if(current != null)
				{
					playlistId = current.id;
										
					// A missing extra leaves an id of 0, which names no resource, so
					// getStringArray throws and the catch below leads to ERROR_EXPANDING.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					playlist = null;
					
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if(current != null)
					{
						final Resources resources = getResources();
						if(resources != null)
						{
							// The expander is kept in a field so a cancel from onStartCommand or
							// onDestroy can reach it while expand runs.
							this.expander = new PlaylistExpander(current.id, current.name);
							
							if(expander != null)
							{
								try
								{
									final String[] filenames = resources.getStringArray(filesResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] types = resources.getStringArray(trackTypesResourceId);

									// The expanded playlist keeps the current playlist's metadata;
									// only the track arrays come from resources.
									expander.author = current.author;
									expander.category = current.category;
									expander.description = current.description;
									expander.creator = current.creator;
									playlist = expander.expand(filenames, titles, descriptions, types).build();
								}
								catch (Resources.NotFoundException e)
								{
									// missing track data leaves playlist null: ERROR_EXPANDING
								}
							}
						}
					}
					
					// Checked before the result so a cancel wins even when expand produced a
					// playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);
						
						if(playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later save
							// action writes this one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Saving runs in this same worker call, after the expanded broadcast has
						// gone out.
						if(saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Save writes whatever currentPlaylist holds at this moment; a null one ends in
				// ERROR_SAVING.
				playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Reads the status persisted by setStatus, possibly by an earlier service instance, and
	 * returns UNKNOWN when none was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null)
		{
			if(preferences.contains(PREFERENCES_KEY_PLAYLIST_LOAD_STATUS))
			{
				String name = preferences.getString(PREFERENCES_KEY_PLAYLIST_LOAD_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		
		return status;
	}
	
	/**
	 * Updates the in-memory status and persists its name synchronously with commit, so a
	 * readStatus call right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(preferences != null) 
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) 
			{
				editor.putString(PREFERENCES_KEY_PLAYLIST_LOAD_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name, so callers set the status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Runs a PlaylistLoader synchronously and checks the stored playlist's timestamp against
	 * maxAgeMillis. Example: with a max age of 86400000 and a timestamp two days old, age is
	 * 172800000, so the result is STALE and null; a timestamp in the future gives a negative age
	 * and is also STALE. A cancelled or failed loader returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) 
	{
		loader = new PlaylistLoader();
		
		Playlist playlist = null;
		
		if(loader != null) 
		{
			try 
			{
				// The clock is read before loading, so the time spent loading does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				
				loader.load(Radio194792_PlaylistManager.this, filename);
				
				if(loader.isCancelled() || loader.hasFailed())
					return null;
				
				long age = now - loader.timestamp;
				
				// a non-positive max age accepts a playlist of any age
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
				else 
				{
					// Only a fresh playlist is returned and announced to AudioService.
					playlist = loader.getPlaylist(this); 
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
	 * Wraps the playlist in a new PlaylistLoader and writes it to filename. The new loader
	 * replaces the field while status is SAVING, which keeps onDestroy from cancelling it. A null
	 * playlist, a null or empty filename, or an IOException each end in ERROR_SAVING with an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		boolean saved = false;
		
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			
			if(loader != null)
			{
				try 
				{
					loader.save(Radio194792_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e) 
				{ 
					e.printStackTrace();
				}
			}
		}
		
		if(!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Exposes the prefix shared by every action and broadcast name of this service.
	 */
	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * These checks read the persisted status, so they reflect the last setStatus call rather than
	 * whether the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = Radio194792_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		Radio194792_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Radio194792_PlaylistManager.currentPlaylist;
	}

	/**
	 * Builds a load request with max age 0, which loadPlaylist treats as accepting a stored
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194792_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
}
