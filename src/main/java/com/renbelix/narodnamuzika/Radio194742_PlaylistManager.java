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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on from the main thread in onStartCommand.
 */
public class Radio194742_PlaylistManager extends IntentService
{
	// Prefix for the names used by the PlaylistManager intent service
	public static String getPrefix()
	{
		// Action and broadcast names start with this prefix. Extra keys use the shorter
		// "com.renbelix.narodnamuzika.PlaylistManager.extra." prefix.
		return "com.renbelix.narodnamuzika.Radio194742" + ".PlaylistManager"
				+ ".";
	}

	// Constructor
	public Radio194742_PlaylistManager()
	{
		super("Radio194742_PlaylistManager");
	}

	// Method for creating a load command intent
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent("com.renbelix.narodnamuzika.Radio194742.PlaylistManager.action.LOAD", null, context,
				Radio194742_PlaylistManager.class);
		result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		// 0 overrides the one-day default read in onHandleIntent, so loads started this way are
		// never reported as STALE.
		result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 => never stale
		return result;
	}
	
	// Method for getting the current status for an IntentService (read from the
	// shared preferences)
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio194742.PlaylistManager", Context.MODE_PRIVATE);
		// A missing key leaves UNKNOWN. A stored name that is not a PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		if ((prefs != null) && (prefs.contains("STATUS")))
			result = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	// Static helper method for determining if a given context wrapper is
	// expanding a playlist
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	// Static helper method for determining if a given context wrapper is
	// loading or expanding a playlist
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// Static helper method for determining if a given context wrapper is
	// saving or expanding a playlist
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	// Internal helper method for loading a playlist
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Prep result
		Playlist result = null;

		// Create a loader to do the real work
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// Load the requested playlist
			try
			{
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed()))
				{
					// With the default maxAge of 86400000 ms, a playlist stamped 25 hours earlier
					// has age 90000000 and is STALE. A timestamp in the future gives a negative
					// age, which is also STALE unless maxAge <= 0.
					long age = (now - loader.timestamp);
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
					{
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one. FileNotFoundException is a
				// subclass, and Java rejects it after the broader catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	// Static member access for context wrappers who need access to the last
	// expanded and/or loaded playlist
	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}
	
	// Internal helper function for saving a playlist
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Validate
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			// Set status
			setStatus(PlaylistStatus.SAVING);

			// Create a loader to do the real work
			loader = new Playlist.PlaylistLoader(playlist);
			// This early return skips the ERROR_SAVING report below.
			if (loader == null)
				return;

			// Save the requested playlist
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast result
				Intent intent = new Intent();
				intent.setAction("com.renbelix.narodnamuzika.Radio194742.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				// Returning here keeps the error status and broadcast below for invalid input or
				// an IOException only.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Overrides
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Initialize private data
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * An in-progress save is never cancelled here, because SAVING is excluded. A load or expand
	 * still pending or running is.
	 */
	@Override
	public void onDestroy()
	{
		// Stop any current operation (unless saving) by calling cancel on the 
		// respective objects.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * onHandleIntent sets the status before any broadcast. broadcastError and the not-loaded
	 * broadcast both send the current status.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Get action and parameters and handle it
			String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194742.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				// For load: Determine filename
				String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

				// Do actual loading work

				// - Get how old a playlist can be and still be used.  If it's
				// too old consider it stale and thus do not use.  (0 => can
				// never be old.)  Defaults to one day.
				long maxAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns and wins over any playlist
					// that was loaded.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Set next status and announce to activity
						if (playlist != null)
						{
							Intent myIntent = new Intent();
							myIntent.setAction("com.renbelix.narodnamuzika.Radio194742.PlaylistManager.broadcast.PLAYLIST_LOADED");
							myIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Send loaded file back
							loadedPlaylist = playlist;
							// loadedPlaylist is assigned before the broadcast, so a receiver
							// calling getCurrentPlaylist sees the new playlist.
							myIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							myIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(myIntent);
						}
					}
					else
					{
						// A loader that was cancelled or failed without throwing leaves the status
						// at LOADING, and that is the STATUS sent here.
						Intent myIntent = new Intent();
						myIntent.setAction("com.renbelix.narodnamuzika.Radio194742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						myIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Send back what we tried to load
						// (we didn't load any real playlist)
						myIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						myIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(myIntent);
					}
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio194742.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// For expand: Use the previously loaded playlist
				Playlist sourcePlaylist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (sourcePlaylist != null)
				{
					// The id is kept for the error broadcasts below.
					String playlistID = sourcePlaylist.id;

					// Each resource id must name a string array. The default 0 is never a valid
					// resource id.
					int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					// Determine filename and whether or not to use it
					String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = 
						(!"".equals(filename))
							&& (intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Do actual expanding work
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (expander != null)
							{
								// Create the list of tracks
								try
								{
									String[] filenames = resources
											.getStringArray(filesResId);
									String[] titleList = resources
											.getStringArray(titlesResId);
									String[] descriptionList = resources
											.getStringArray(descriptionsResId);
									String[] trackTypeList = resources
											.getStringArray(trackTypesResId);
								
									// Copy the metadata of the source playlist
									expander.description = sourcePlaylist.description;
									// The metadata is copied before expand so the expander works
									// from the same metadata as the source.
									expander.author = sourcePlaylist.author;
									expander.category = sourcePlaylist.category;
									expander.creator = sourcePlaylist.creator;

									// Add the tracks via the expander
									expandedPlaylist = expander
											.expand(
													filenames,
													titleList,
													descriptionList,
													trackTypeList).build();
								}
								catch (Resources.NotFoundException e)
								{
									// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
								}
							}
						}
					}
	
					// Set next status and handle what expand returned
					if ((expander != null) && (expander.isCancelled()))
					{
						
						// An expander cancelled part-way takes precedence over whatever it
						// returned.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Tell the audio service about the expanded playlist
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						// Set next status and announce to activity
						if (expandedPlaylist != null)
						{
							Intent myIntent = new Intent();
							myIntent.setAction("com.renbelix.narodnamuzika.Radio194742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							myIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Send expanded playlist back
							loadedPlaylist = expandedPlaylist;
							// loadedPlaylist now holds the expanded playlist, so a later SAVE or
							// EXPAND works on it, not the source.
							myIntent
									.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(myIntent);
						}
						
						// If save after expanding then do that too using the
						// same thread
						if (saveAfterExpanding)
							// (Note: savePlaylist reports its own errors)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					// With nothing loaded there is no id or filename to report, so the error
					// broadcast carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio194742.PlaylistManager.action.SAVE".equals(action))
			{
				// Set status
				setStatus(PlaylistStatus.SAVING);

				// Determine filename and playlist to save
				String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// savePlaylist validates the playlist and filename and reports its own errors.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.renbelix.narodnamuzika.Radio194742.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancel is handled in onStartCommand
			}
		}
	}
	
	/**
	 * IntentService runs this on the main thread while onHandleIntent may be busy on the worker
	 * thread. That lets a cancel reach a running loader or expander at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handle a cancel request (immediately for fast response)
		if ((intent != null) && "com.renbelix.narodnamuzika.Radio194742.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// Set the cancelled flag locally and on the various objects that 
			// might need it so they'll stop being so busy....
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		// The CANCEL intent is still queued to onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	// Internal helper method for sending error messages
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction("com.renbelix.narodnamuzika.Radio194742.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries whatever status was last set, so callers must call setStatus first.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcaster.sendBroadcast(intent);
	}
	
	// Internal helper method for setting the status in the shared prefs
	private void setStatus(PlaylistStatus status)
	{
		// Set local status
		this.status = status;
		
		// Update persisted status
		SharedPreferences prefs = getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio194742.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// commit writes before returning, so a readStatus call from another component right
			// after sees the new value. This blocks the worker thread, not the UI.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				
				// Commit synchronously
				editor.commit();
			}
		}
	}
	
	// Data
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while the worker thread reads them.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	// The current loaded playlist
	private static Playlist loadedPlaylist;
}
