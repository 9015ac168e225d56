/*
 * Runs playlist jobs (load, expand and save) one intent at a time on the IntentService worker
 * thread, keeping the current playlist in a static field that load and expand replace and that
 * save writes out. Each job records its progress through setStatus, which stores the status in
 * shared preferences so readStatus and the is... helpers can query it from other components. Each
 * job reports its outcome as a local broadcast. Expand works only on a playlist already held from
 * a load or from setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main
 * thread, setting flags that the worker checks after loading or expanding.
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

public class Radio194887_PlaylistManager extends IntentService
{
	////////////////////////////////////////////////////////////////////////////
	//
	//  Application-specific parameters
	//
	private final static String TAG = Radio194887_PlaylistManager.class.getSimpleName();
	/**
	 * Used for action names and, minus its final dot, for the preferences file name; extras use
	 * the shorter EXTRA_PREFIX instead.
	 */
	private final static String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194887.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.";
	/**
	 * Preferences file name is the action prefix without its trailing dot,
	 * "com.renbelix.narodnamuzika.Radio194887.PlaylistManager".
	 */
	private final static String PREFS_NAME = ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
	private final static String PREF_STATUS = "STATUS";
	
	////////////////////////////////////////////////////////////////////////////
	//
	//  Broadcast actions for intents sent by Radio194887_PlaylistManager
	//
	final static String BROADCAST_PLAYLIST_LOADED          = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED      = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED        = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED           = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR                    = ACTION_PREFIX + "broadcast.ERROR";
	
	////////////////////////////////////////////////////////////////////////////
	//
	//  Broadcast intent parameters
	//
	final static String EXTRA_FILENAME                     = EXTRA_PREFIX + "extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID                  = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	final static String EXTRA_STATUS                       = EXTRA_PREFIX + "extra.STATUS";
	
	////////////////////////////////////////////////////////////////////////////
	//
	//  Actions that this service knows about
	//
	private final static String ACTION_CANCEL              = ACTION_PREFIX + "action.CANCEL";
	private final static String ACTION_LOAD                = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND              = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE                = ACTION_PREFIX + "action.SAVE";
	
	private final static String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; load and expand replace it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set on the main thread by a cancel intent and read by the worker thread; nothing clears it,
	 * so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcasts read this copy, while
	 * other components read the persisted one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Builds a load intent with a maximum age of zero, which loadPlaylist treats as no age limit,
	 * overriding the one-day default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String basename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio194887_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, basename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a named file.
	 * @param name The name of the file from which to load the playlist.
	 * @param maxAgeMillis The maximum age of the file in milliseconds; zero or less
	 * means no limit. If the file is older, it is not loaded and the status is set
	 * to STALE.
	 * @return The loaded playlist if successful, otherwise null.
	 */
	private Playlist loadPlaylist(String name, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before loading, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, name);
				// A cancelled or failed loader returns null without changing the status, leaving
				// the caller to decide what to report.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// Example: with a one-day limit of 86,400,000 ms and a file stamped two hours
					// earlier, age is 7,200,000 and the playlist is FRESH; a timestamp later than
					// now gives a negative age, which counts as STALE unless the limit is zero or
					// less.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (age>=0 && age<=maxAgeMillis))
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet, otherwise the enum named by the last committed
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		 // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		 // broadcast.
		 if (playlist != null && filename != null && !"".equals(filename))
		 {
			 setStatus(PlaylistStatus.SAVING);
			 playlistLoader = new Playlist.PlaylistLoader(playlist);
			 if (playlistLoader != null)
			 {
				 try
				 {
					 playlistLoader.save(this, filename);
					 setStatus(PlaylistStatus.SAVED);
					 Intent broadcast = new Intent();
					 if (broadcast != null)
					 {
						 broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
						 broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						 broadcast.putExtra(EXTRA_FILENAME, filename);
						 broadcaster.sendBroadcast(broadcast);
					 }
					 // Returning here keeps a successful save from falling through to the error
					 // reporting below; an IOException does fall through to it.
					 return;
				 }
				 catch (IOException ioe)
				 {
					 ioe.printStackTrace();
				 }
			 }
		 }
		 
		 setStatus(PlaylistStatus.ERROR_SAVING);
	     broadcastError(filename, null);
	}
	
	/**
	 * Commits synchronously to shared preferences, so readStatus called from elsewhere sees the
	 * new status once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Puts the current status name in the broadcast, so every caller sets the failing status
	 * first.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		if (broadcast != null)
		{
			broadcast.setAction(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
				broadcast.putExtra(EXTRA_FILENAME, filename);
			if (playlistID != null)
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
			broadcaster.sendBroadcast(broadcast);
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * These checks read the persisted status, so they reflect only the progress of the job handled
	 * last, not intents still waiting in the queue.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Radio194887_PlaylistManager()
	{
		super(TAG);
	}
	
	@Override
    public void onCreate ()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is marked cancelled only when no save is under way, so destroying the service
		// does not cut off a save; an expander still pending or running is cancelled regardless.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isPending() || playlistLoader.isRunning())
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String name = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always supplies zero.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						24*60*60*1000);	// default: 1 day
				Playlist playlist = null;
				// A null or empty name ends the job with ERROR_LOADING before any loader is
				// created.
				if (name != null && !"".equals(name))
				{
					playlist = loadPlaylist(name, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(name, null);
					return;
				}
				
				// The result is dropped if a cancel intent arrived or either worker object was
				// marked cancelled while loading; this reports CANCELLED_LOADING even when the
				// load itself succeeded.
				if (!cancelled && 
					(playlistLoader == null || !playlistLoader.isCancelled()) &&
					(playlistExpander == null || !playlistExpander.isCancelled()))
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						if (broadcast != null)
						{
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only by a successful, uncancelled
							// load.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, name);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						if (broadcast != null)
						{
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing was loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, name);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(name, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Copied to a local so every step below works on the same source even if
				// setCurrentPlaylist replaces the field meanwhile.
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null)
				{
					String playlistID = sourcePlaylist.id;
					// A missing resource ID extra defaults to 0, which is not a valid resource, so
					// getStringArray throws NotFoundException and the job ends with
					// ERROR_EXPANDING.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
												  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (!cancelled)
					{
						Resources resources = getResources();
						if (sourcePlaylist != null && resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.name);
							if (playlistExpander != null)
							{
								try
								{
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descriptionsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);
									// The expander gets id and name through its constructor; the
									// remaining metadata is copied from the source so the expanded
									// playlist keeps it.
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.creator = sourcePlaylist.creator;
									playlistExpander.category = sourcePlaylist.category;
									playlistExpander.author = sourcePlaylist.author;
									playlist =
										playlistExpander
											.expand(files, titles, descriptions, trackTypes)
											.build();
								}
								catch (Resources.NotFoundException nfe)
								{
									// missing track data leaves playlist null, reported as ERROR_EXPANDING
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					
					// Checked after expansion so a cancel arriving mid-expansion is reported as
					// CANCELLED_EXPANDING instead of publishing the result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						
						Intent broadcast = new Intent();
						if (broadcast != null)
						{
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the shared current
							// playlist before the broadcast goes out.
							loadedPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						
						// Saving runs after the expanded broadcast, so receivers may see EXPANDED
						// followed by SAVED or an error for the same playlist.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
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
				// Saves whatever playlist is currently shared; if none is held it is null and
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// the worker is busy with an earlier intent; the cancel intent is still queued
			// afterwards and does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which again cancels any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
