/*
 * Loads, expands and saves playlists in the background, taking one intent at a time on the
 * IntentService worker thread and answering each with an app-local broadcast. LOAD reads a file
 * into the static currentPlaylist, EXPAND rebuilds that playlist from four string-array resources
 * and may then save it, and SAVE writes currentPlaylist to a file, so a LOAD must succeed first
 * for the other two to find a playlist. Every status change goes to SharedPreferences as well as
 * to the volatile field, so static helpers such as isExpanding can answer from any component. A
 * CANCEL intent is acted on in onStartCommand on the main thread, because the worker may still be
 * busy with an earlier intent.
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

public class Radio194786_PlaylistManager extends IntentService
{

	/**
	 * Last status passed to setStatus; broadcastError and the NOT_LOADED broadcast send its name,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Instance of PlaylistLoader used to load or save playlist
	 */
	private volatile PlaylistLoader loader;
	
	/**
	 * Instance of PlaylistExpander used to expand playlist
	 */
	private volatile PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true until stopSelf ends this
	 * instance; a later start gets a new instance with false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * This object sends application-internal broadcasts
	 * about the status.
	 */	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Current playlist
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private final static String PREFIX = "com.renbelix.narodnamuzika.Radio194786.PlaylistManager.";
	public static String getPrefix()
	{
		return PREFIX;
	}

	private final static String PREFS_NAME = "com.renbelix.narodnamuzika.Radio194786.PlaylistManager";
	private final static String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

	public final static String ACTION_LOAD = PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
		
	public Radio194786_PlaylistManager()
	{
		super("Radio194786_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent returnValue = new Intent(Radio194786_PlaylistManager.ACTION_LOAD, null, context, Radio194786_PlaylistManager.class);
		returnValue.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		returnValue.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return returnValue;
	}
	
	/**
	 * Returns the playlist only when the load ended without cancel or failure and the file is
	 * young enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * the status left unchanged when the loader was cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		
		loader = new PlaylistLoader();
		Playlist returnValue = null;
		
		if (loader != null)
		{
			try
			{
				long age, now;
				// now is taken before the load, so time spent loading does not add to the measured
				// age.
				now = System.currentTimeMillis();
				loader.load(this, filename); // This is where the throws happen
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age. Example: maxAge 86,400,000 (24 h) and
					// a timestamp 2 h before now gives age 7,200,000, so FRESH; 25 h before gives
					// 90,000,000, so STALE and null. A timestamp later than now gives a negative
					// age and also counts as STALE.
					if ( (maxAge <= 0L) || (age >= 0L && age <= maxAge) )
					{
						returnValue = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(returnValue);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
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
		
		return returnValue;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to
	 * ERROR_SAVING; an IOException from save falls through to the same status and error broadcast.
	 * Success returns early after SAVED and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null &&
			filename !=null &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio194786_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Radio194786_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		Radio194786_PlaylistManager.this.broadcastError(filename, null);
	}

	/**
	 * Static so other components can query the status without a reference to the service; gives
	 * UNKNOWN when nothing is stored yet. The stored string must be a PlaylistStatus constant
	 * name, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			returnValue = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return returnValue;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean returnValue = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * EXPANDING counts as loading here. It also counts as saving in isSavingOrExpanding, since an expand may
	 * end in a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean returnValue = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean returnValue = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new status as soon as this returns and
	 * before the caller broadcasts.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Receivers match the failure to their request by the optional filename or playlist id, and
	 * read the cause from the status name taken from the field.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio194786_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio194786_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(Radio194786_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(Radio194786_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		
		// A running save is left alone; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning()))
		{
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents are handled one by one in arrival order, so a LOAD queued before an EXPAND
		// finishes first.
		if (intent != null)
		{
			final String action = intent.getAction();
			String filename; // used in LOAD, EXPAND and SAVE actions
			if (ACTION_LOAD.equals(action))
			{
				// Stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the intent lacks the extra;
				// createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						60L * 60L * 24L * 1000L); // default is 24 hours
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checks the flag and both helpers, since a CANCEL may have reached either;
					// expander may still be left over from an earlier EXPAND in this instance.
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							return;
						}
						// Reached when the file was stale, missing or unreadable, or the loader
						// failed; the status says which.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Reached when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				Radio194786_PlaylistManager.this.broadcastError(filename, null);
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever a LOAD or an earlier EXPAND left in currentPlaylist.
				Playlist playlist = Radio194786_PlaylistManager.currentPlaylist;
				if (playlist != null)
				{

					String playlistId = playlist.id; // report this back to the receiver

					// A missing resource id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so the request ends as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then turns it into
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					Resources res = null;
					Playlist expandedPlaylist = null;
					String[] files, titles, descriptions, trackTypes;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						Radio194786_PlaylistManager.this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null &&
							(res = getResources()) != null)
					{
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							try
							{
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// Prepare for expansion
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.creator = playlist.creator;
								// Expand it and get the result
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
							catch (Resources.NotFoundException e)
							{
								// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
							}
						}
					}
					
					// Don't try to save if the expansion operation was cancelled.
					if (expander == null || !expander.isCancelled())
					{
						// currentPlaylist is replaced only on success, so a failed or cancelled
						// expand keeps the loaded playlist.
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers may see
							// EXPANDED followed by SAVED or ERROR.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							Radio194786_PlaylistManager.this.broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						Radio194786_PlaylistManager.this.broadcastError(null, playlistId);
					}
					return;
				}
				// No playlist to expand, so the error carries neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				Radio194786_PlaylistManager.this.broadcastError(null, null);
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is stored here and again inside savePlaylist once its checks pass.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Radio194786_PlaylistManager.currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// The cancel was already acted on in onStartCommand; the queued copy needs no
				// work.
				return;
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so the flags set here reach a load or
	 * expand already running on the worker; super still queues the CANCEL intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
