/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, taking queued
 * intents one at a time and reporting each outcome through local broadcasts. The latest playlist
 * sits in a static field that callers share through getCurrentPlaylist and setCurrentPlaylist.
 * Expansion works on whatever that field holds, and a save action writes it out. Each step's
 * status goes both into a field and into private shared preferences, so other components can query
 * it through readStatus and the isXxx helpers without binding. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the running loader or expander, and
 * onHandleIntent checks those flags after each long step.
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

public class Radio195615_PlaylistManager extends IntentService
{
	private static final String actionPrefix = "com.renbelix.narodnamuzika.Radio195615.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.renbelix.narodnamuzika.Radio195615.PlaylistManager";
	private static final String BROADCAST_PREFIX = actionPrefix + "broadcast.";
	private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
	private final static String STATUS_PREF = "STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";

	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Shared by every instance of the service and by its callers. It is replaced by a successful
	 * load or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last passed to setStatus. Broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public static String getPrefix()
	{
		return actionPrefix;
	}


	public Radio195615_PlaylistManager()
	{
		super("Radio195615_PlaylistManager");
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	// Returns whether the playlist is being expanded, according to the persisted status.
	static boolean isExpanding(ContextWrapper con)
	{
		final PlaylistStatus status = readStatus(con);
		return status == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper con)
	{
		final PlaylistStatus status = readStatus(con);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper con)
	{
		final PlaylistStatus status = readStatus(con);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper con)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPreferences = con.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(statusPreferences != null)
		{
			if(statusPreferences.contains(STATUS_PREF))
			{
				String statusName = statusPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}


	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio195615_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/**
	 * Unlike an ACTION_LOAD intent without the age extra, which onHandleIntent limits to one day,
	 * this intent accepts the file at any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio195615_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// maxAgeMillis == 0 means don't care about expiration time.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	// Handles the load, expand and save actions; cancelling is handled in onStartCommand.
	// Expanding reads the string array resources given by the EXTRA_*_RES_ID extras and, if
	// EXTRA_SAVE_AFTER_EXPANDING is set, saves the result to the file named by EXTRA_FILENAME.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent the limit is 86400000 ms, which is 24 hours. A value of
				// zero or less turns the age check off in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty name fails at once with ERROR_LOADING, before any loader is
				// created.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked after the load, so a cancelled load reports
				// CANCELLED_LOADING and leaves currentPlaylist unchanged even if the file was
				// read.
				if(cancelled || (loader != null && loader.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The expander field outlives earlier intents in the same instance, so an expander
				// that was already cancelled also aborts this load.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;	// Keep the loaded playlist in the static field.
				}

				if(loadedPlaylist != null)
				{
					// Alert anybody who may be listening that the playlist is ready.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else
				{
					// Alert anybody who may be listening that the playlist was not loaded, correctly or at all.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left. It is STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader failed without throwing.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is read once, so a concurrent setCurrentPlaylist cannot swap
				// the playlist in the middle of expanding it.
				final Playlist playlist = currentPlaylist;
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A missing resource-id extra becomes 0. getStringArray then throws
				// NotFoundException, which ends in ERROR_EXPANDING.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. If the flag is set, savePlaylist then rejects
				// the null name, and the EXPANDED broadcast is followed by ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				final String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if(playlist != null)
				{
					final Resources resources = getResources();
					if(resources != null)
					{
						// Kept in a field so that onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if(expander != null)
						{
							try
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist, while the tracks
								// come from the four resource arrays.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.creator = playlist.creator;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							catch(Resources.NotFoundException e)
							{
								// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
							}
						}
					}
				}

				// Checked after expanding, so a cancel that arrives during expand discards the
				// result and keeps the previous currentPlaylist.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					// Alert anybody who may be listening that the playlist is ready.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast is sent, so receivers that call
					// getCurrentPlaylist already get the expanded version.
					currentPlaylist = expandedPlaylist;	// Keep the expanded playlist in the static field.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					// The save runs only after the EXPANDED broadcast, so listeners see EXPANDED
					// first and then SAVED or an error.
					if(saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				;	// Nothing to do: it's processed in the onStartCommand method.
			}
		}
	}


	/**
	 * Returns a playlist only when the loader neither cancels nor fails and the file's age fits
	 * maxAgeMillis, and sets FRESH in that case. Otherwise it returns null after setting STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled or failed loader leaves the status untouched.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				final long loadStartedMillis = System.currentTimeMillis();
				loader.load(this, filename);
				boolean cancelled = loader.isCancelled();
				if(!cancelled && !loader.hasFailed())
				{
					// For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// the start, the age is over the limit and gives STALE. A timestamp later than
					// the start gives a negative age, which is also STALE unless the check is
					// turned off.
					long ageMillis = loadStartedMillis - loader.timestamp;
					// Check if the file was too old.
					if(maxAgeMillis <= 0l || (ageMillis >= 0l && ageMillis <= maxAgeMillis))
					{
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						return null;	
					}
				}
			}
			catch(FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}


	// Broadcasts a BROADCAST_ERROR intent with the current status of the manager.
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are added only when they are non-null, so receivers must handle
		// their absence.
		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	/**
	 * Wraps the playlist in a new loader and stores it in the loader field. On success it
	 * broadcasts SAVED and returns early. A null playlist, a null or empty filename, or an
	 * IOException each fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				;	// Nothing else to do: just print the exception and broadcast the error, to make sure someone gets it.
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	private void setStatus(PlaylistStatus status)
	{
		// The field is set first so that broadcasts built right after this call carry the new
		// status.
		this.status = status;
		// Also persist the status in the shared preferences, so it can be read by getStatus().
		final SharedPreferences statusPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(statusPreferences != null)
		{
			final SharedPreferences.Editor preferencesEditor = statusPreferences.edit();
			if(preferencesEditor != null)
			{
				preferencesEditor.putString(STATUS_PREF, status.name());
				// commit writes synchronously, so a readStatus made right after this returns sees
				// the new value.
				preferencesEditor.commit();
			}
		}
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Runs before any intent reaches onHandleIntent, so every broadcast there has a manager to
		// use.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Cancel is handled here because onHandleIntent runs queued intents one at a time on the
	 * worker thread. Handled there, a cancel would wait behind the very load it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// The intent is still passed to super afterwards, so it is queued and later
				// reaches the empty cancel branch of onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy()
	{
		// Cancel any ongoing playlist file load, unless saving, and any ongoing playlist expansion.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null)
			{
				// Only a loader that is still pending or running is marked cancelled, and a
				// finished loader keeps its state.
				if(loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
}
