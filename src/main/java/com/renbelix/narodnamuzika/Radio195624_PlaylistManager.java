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
 * Performs long-running processes relating to building playlists. This class is a type of
 * <a href="http://developer.android.com/reference/android/app/IntentService.html">IntentService</a>
 * provided by the Android SDK.
 * 
 * <p>Use {@code Intent} properties to instruct this class to either {@link #ACTION_LOAD_PLAYLIST
 * load a playlist} from a file, {@link #ACTION_EXPAND_PLAYLIST expand the already-loaded playlist}
 * or {@link #ACTION_SAVE_PLAYLIST save the playlist to a file}.</p>
 * 
 * <p>Progress is reported through local broadcasts and the status kept in
 * {@code SharedPreferences}.</p>
 * 
 * @see       Playlist.PlaylistLoader
 * @see       Playlist.PlaylistExpander
 */
public class Radio195624_PlaylistManager extends IntentService
{
	/** Broadcast notification that a playlist has been loaded */
	private static final String BROADCAST_PLAYLIST_LOADED      =
		getPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Broadcast notification that a playlist has NOT been loaded */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  =
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast notification that unrecoverable processing error took place */
	private static final String BROADCAST_ERROR                =
		getPrefix() + "broadcast.ERROR";
	/** Broadcast notification that a playlist has been saved */
	private static final String BROADCAST_PLAYLIST_SAVED       =
		getPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Broadcast notification that a playlist has been expanded */
	private static final String BROADCAST_PLAYLIST_EXPANDED    =
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/** Data Extra: name of the playlist file */
	private static final String EXTRA_FILENAME                 =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	/** Data Extra: ID of the playlist */
	private static final String EXTRA_PLAYLIST_ID              =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	/** Data Extra: resource ID for the list of files (array&lt;String&gt;) */
	private static final String EXTRA_FILES_RES_ID             =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	/** Data Extra: resource ID for the list of track titles (array&lt;String&gt;) */
	private static final String EXTRA_TITLES_RES_ID            =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	/** Data Extra: resource ID for the list of corresponding descriptions
	 * (array&lt;String&gt;) */
	private static final String EXTRA_DESCRIPTIONS_RES_ID      =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Data Extra: resource ID for the list of corresponding track types
	 * (array&lt;String&gt;) */
	private static final String EXTRA_TRACK_TYPES_RES_ID       =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Data Extra: whether to save the playlist to the given file after expanding (boolean) */
	private static final String EXTRA_SAVE_AFTER_EXPANDING     =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Data Extra: maximum age in milliseconds of the playlist file we will load */
	private static final String EXTRA_MAX_AGE_MILLISECS        =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Data Extra: current status of playlist expanding/loading/saving */
	private static final String EXTRA_STATUS                   =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	
	/** Action: load a playlist from a file */
	private static final String ACTION_LOAD_PLAYLIST          =
		getPrefix() + "action.LOAD";
	/** Action: save the loaded playlist to a file */
	private static final String ACTION_SAVE_PLAYLIST          =
		getPrefix() + "action.SAVE";
	/** Action: expand the loaded playlist */
	private static final String ACTION_EXPAND_PLAYLIST        =
		getPrefix() + "action.EXPAND";
	/** Action: cancel loading or expanding */
	private static final String ACTION_CANCEL_EXPAND_OR_LOAD  =
		getPrefix() + "action.CANCEL";
	
	/** Name of the preferences file holding the status */
	private static final String PREFS_NAME                    =
		"com.renbelix.narodnamuzika.Radio195624.PlaylistManager";
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Creates an <code>Intent</code> that loads the given playlist file regardless of its age */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The intent is explicit, so it always reaches this service. The action string only
		// selects the branch in onHandleIntent.
		final Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
			Radio195624_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	/* non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent) */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A null intent leaves the action null, so no branch below matches and the call does
		// nothing.
		String action = null;
		
		if (intent != null)
		{
			action = intent.getAction();
		}
		
		Playlist newPlaylist = null;
		if (ACTION_LOAD_PLAYLIST.equals(action))
		{
			this.setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without this extra, files older than one day are rejected: 24 * 60 * 60 * 1000 =
			// 86,400,000 ms, which fits in an int before widening to long.
			final long maxAgeMillis =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			// Status is always set before broadcastError, because broadcastError copies the
			// current status into EXTRA_STATUS.
			if (filename == null || "".equals(filename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			newPlaylist = this.loadPlaylist(filename, maxAgeMillis);
			
			// A cancel that arrived during the load discards the result even when a playlist was
			// built. In that case loadedPlaylist is left unchanged.
			if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
				playlistExpander != null && playlistExpander.isCancelled())
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			
			if (newPlaylist != null)
			{
				if (newPlaylist != null)
				{
					// Notify listeners via local broadcast
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is static, so the result outlives this service instance and
					// later expand and save requests can read it.
					loadedPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					this.localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// Notify listeners via local broadcast
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is the one loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
				// or still LOADING when the loader was running.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				this.localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action))
		{
			// EXPANDING is set before the null check below, so a missing playlist moves the status
			// straight to ERROR_EXPANDING.
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding rebuilds the loaded playlist from string-array resources
			final Playlist localPlaylist = this.getCurrentPlaylist();
			String playlistId = null;
			
			if (localPlaylist != null)
			{
				playlistId = localPlaylist.id;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// All four resource IDs are required. A missing extra defaults to 0, and
			// getStringArray rejects that with Resources.NotFoundException.
			final int filesResId =
				intent.getIntExtra(Radio195624_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
				intent.getIntExtra(Radio195624_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
				intent.getIntExtra(Radio195624_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
				intent.getIntExtra(Radio195624_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename turns saving off. A null filename keeps it on, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean savePlaylist = "".equals(filename) ? false :
				intent.getBooleanExtra(Radio195624_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist;
			
			if (cancelled)
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				expandedPlaylist = null;
				return;
			}
			else if (localPlaylist != null)
			{
				final Resources res = getResources();
				
				if (res != null)
				{
					// Each request creates a new expander in the field, so a cancel from
					// onStartCommand reaches the current one.
					playlistExpander = new Playlist.PlaylistExpander(
						localPlaylist.id, localPlaylist.name);
					if (playlistExpander != null)
					{
						try
						{
							final String[] fileUrls = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							playlistExpander.description    = localPlaylist.description;
							playlistExpander.author     = localPlaylist.author;
							playlistExpander.category  = localPlaylist.category;
							playlistExpander.creator    = localPlaylist.creator;
							expandedPlaylist   = playlistExpander.expand(fileUrls, titles, descriptions,
								trackTypes).build();
						}
						catch (Resources.NotFoundException e)
						{
							// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				else
				{
					expandedPlaylist = null;
				}
			}
			else
			{
				expandedPlaylist = null;
			}
			
			// This is checked after expand returns, so a cancel that arrived mid-expansion drops
			// the result even when one was built.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null)
			{
				this.setStatus(PlaylistStatus.EXPANDED);
				
				// The playlist loaded earlier is passed here. loadedPlaylist is replaced with the
				// expanded one only below.
				AudioService.onPlaylistExpanded(localPlaylist);
				
				if (expandedPlaylist != null)
				{
					// Notify listeners via local broadcast
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					this.localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs after the EXPANDED broadcast. It moves the status on to SAVING, then
				// to SAVED or ERROR_SAVING.
				if (savePlaylist)
				{
					this.savePlaylist(expandedPlaylist, filename);
				}
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			Playlist localPlaylist = this.getCurrentPlaylist();
			// With no loaded playlist or no filename, savePlaylist ends in ERROR_SAVING.
			this.savePlaylist(localPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL_EXPAND_OR_LOAD.equals(action))
		{
			// No action. Cancelling is handled in onStartCommand().
		}
	}

	
	/**
	 * Cancelling happens here on the main thread. onHandleIntent handles one request at a time on
	 * the worker thread, so a cancel there would run only after the current work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel any loading or expanding in progress
		if (intent != null && ACTION_CANCEL_EXPAND_OR_LOAD.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistStore != null)
			{
				// These flags are what the checks after loading and expanding in onHandleIntent
				// look at.
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			
			// stopSelf() without a start ID stops the service regardless of queued requests, so
			// onDestroy runs its own cancellation too.
			Radio195624_PlaylistManager.this.stopSelf();
		}
		// The cancel intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		// The loader is kept in a field so that onStartCommand and onDestroy can mark it
		// cancelled.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				playlistStore .load(Radio195624_PlaylistManager.this, filename);
				
				// A loader that reports complete or running builds nothing. The method then
				// returns null and leaves the status unchanged.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					// A negative delta (modification time in the future) is rejected. With a
					// maximum of 86,400,000, a file modified 90,000,000 ms ago is STALE.
					final long modifDelta = now - playlistStore.timestamp;
					// A positive maximum age rejects files that are too old
					if (maxAgeMillis <= 0 || modifDelta >= 0 && modifDelta <= maxAgeMillis)
					{
						final Playlist newPlaylist = playlistStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is notified here, before onHandleIntent runs its
						// cancellation check.
						AudioService.onPlaylistLoaded(newPlaylist);
						return newPlaylist;
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Static, so other components can read the status without a service instance. Returns UNKNOWN
	 * when no status was ever stored. A stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences perfs = contextWrapper
			.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (perfs != null && perfs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(perfs.getString("STATUS", status.name()));
		}
		return status;
	}
	
	
	/**
	 * Every action and broadcast name starts with this prefix. Changing it changes all of them,
	 * and receivers must match.
	 */
	public static String getPrefix()
	{
		return "com.renbelix.narodnamuzika.Radio195624.PlaylistManager.";
	}
	
	
	static void setCurrentPlaylist(final Playlist loadedPlaylist)
	{
		Radio195624_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	
	private void savePlaylist(final Playlist localPlaylist, final String filename)
	{
		if (localPlaylist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// Replaces any loader left from a load in this instance, so onDestroy checks the save
		// instead.
		playlistStore = new Playlist.PlaylistLoader(localPlaylist);
		if (playlistStore == null)
		{
			return;
		}
		
		try
		{
			// SAVED is set only if save returns without an IOException.
			playlistStore.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			// Notify listeners via local broadcast
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			this.localBroadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Update <code>SharedPreferences</code> for this component so we have a managed variable that
	 * can be referenced directly from all other classes.
	 * 
	 * @param  status  the new status to set
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field serves broadcastError and onDestroy. The preference serves other classes, and
		// commit() writes it synchronously before returning.
		this.status = status;
		
		final SharedPreferences perfs =
			this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (perfs != null)
		{
			SharedPreferences.Editor editor = perfs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio195624_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(Radio195624_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(Radio195624_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(Radio195624_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}
	
	
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus localStatus = readStatus(contextWrapper);
		return localStatus == PlaylistStatus.LOADING || localStatus == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus localStatus = readStatus(contextWrapper);
		return localStatus == PlaylistStatus.SAVING || localStatus == PlaylistStatus.EXPANDING;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances and readable without one.
	 */
	private static Playlist loadedPlaylist = null;
	
	private LocalBroadcastManager localBroadcastManager;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** The name is used for the worker thread of the <code>IntentService</code> */
	public Radio195624_PlaylistManager()
	{
		super("Radio195624_PlaylistManager");
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set in onCreate, before any onHandleIntent call can broadcast.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// Cancel loading unless a save is in progress
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null &&
			(this.playlistStore.isPending() || this.playlistStore.isRunning()))
		{
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel any expanding in progress
		if (this.playlistExpander != null &&
			(playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
} // Radio195624_PlaylistManager
