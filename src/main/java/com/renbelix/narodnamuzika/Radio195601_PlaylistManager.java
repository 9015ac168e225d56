/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a file through Playlist.PlaylistLoader
 * and, if it is fresh enough, keeps the result in the static _Playlist. EXPAND builds a fuller
 * playlist from four string-array resources and can then save it, while SAVE writes _Playlist to a
 * named file. Every state change goes through setStatus, which also stores the status in private
 * SharedPreferences so the static readStatus helpers can report it to other components. CANCEL is
 * handled in onStartCommand on the main thread by flagging the running loader and expander,
 * because a queued intent would otherwise wait until the current work finishes.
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
 * The volatile fields are shared between the main thread (onStartCommand, onDestroy) and the
 * worker thread that runs onHandleIntent.
 */
public class Radio195601_PlaylistManager extends IntentService
{

// ================================================================================
// Properties
// ================================================================================

// --------------------------------------------------------------------------------
// protected/private
// --------------------------------------------------------------------------------

	private volatile Playlist.PlaylistLoader _PlaylistFile;

	/**
	 * Set in onCreate, so it exists before any intent is handled; every result intent goes through
	 * it and stays inside this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel it, and so the cancel check after
	 * a later LOAD in the same instance still sees it.
	 */
	private volatile Playlist.PlaylistExpander _PlaylistExpander;

	/**
	 * Starts false in each new service instance; only a CANCEL intent sets it.
	 */
	private volatile boolean _Cancelled;

	/**
	 * In-memory copy of the last status given to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus			_PlaylistStatus = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance: LOAD and EXPAND replace it, SAVE writes it
	 * out, and other code reaches it through getCurrentPlaylist and setCurrentPlaylist. When it is
	 * null, EXPAND fails with ERROR_EXPANDING and SAVE fails with ERROR_SAVING.
	 */
	private static Playlist _Playlist;

// ================================================================================
// Constructors
// ================================================================================

	public Radio195601_PlaylistManager()
	{
		// The name labels the IntentService worker thread.
		super("Radio195601_PlaylistManager");
	}

// ================================================================================
// Methods
// ================================================================================

// --------------------------------------------------------------------------------
// public
// --------------------------------------------------------------------------------

	static Intent createLoadIntent(Context context, String filename)
	{

		// Build the explicit intent:
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195601_PlaylistManager.class);

		// -- Params:
		//
		// ---- Filename:
		intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);

		// ---- Max age:
		long max_age = 0;
		// A max age of zero turns off the freshness test in loadPlaylist, so the file is accepted
		// however old it is; the 24-hour default in onHandleIntent applies only to intents that
		// lack this extra.
		intent.putExtra(PlaylistManager_EXTRA_MAX_AGE, max_age);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader succeeds and the file is fresh, setting FRESH.
	 * Otherwise it returns null and leaves the reason in the status (STALE, NOT_FOUND,
	 * ERROR_LOADING). When the loader reports cancel or failure, it leaves the status as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long max_age)
	{
		Playlist result = null;

		_PlaylistFile = new Playlist.PlaylistLoader();

		if (_PlaylistFile != null)
		{
			try
			{
				// Captured before the load, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();

				_PlaylistFile.load(this, filename);

				if (_PlaylistFile.isCancelled() || _PlaylistFile.hasFailed())
					return result;

				// Has it been too long since we last loaded this playlist?
				long age = (now - _PlaylistFile.timestamp);

				// The file is accepted when max_age is zero or less, or when its timestamp is
				// between 0 and max_age ms in the past. For example, with max_age 86,400,000 a
				// file stamped 90,000,000 ms earlier is STALE, and a timestamp in the future gives
				// a negative age and is also STALE.
				if (max_age <= 0 || (age >= 0 && age <= max_age))
				{
					result = _PlaylistFile.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService is notified here, before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(result);
				}
				else
					setStatus(PlaylistStatus.STALE);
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

		return result;
	}

	/**
	 * Sets SAVED and broadcasts PLAYLIST_SAVED with the filename on success. A null playlist, a
	 * null or empty filename, or an IOException sets ERROR_SAVING instead and sends the error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;

		if (playlist == null)
			error = true;

		if (filename == null || "".equals(filename))
			error = true;

		if (!error)
		{

			setStatus(PlaylistStatus.SAVING);

			// Storing the loader in the field makes it visible to onDestroy and onStartCommand,
			// though onDestroy leaves it alone while the status is SAVING.
			_PlaylistFile = new Playlist.PlaylistLoader(playlist);

			if (_PlaylistFile != null)
			{
				try
				{
					_PlaylistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(PlaylistManager_broadcast_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// Store the filename into the intent:
					intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);

					// Broadcast locally:
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					error = true;
				}
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status stored by setStatus, so callers can query it from any ContextWrapper
	 * without a running service; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PlaylistManager_prefs, MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			result = PlaylistStatus.valueOf(name);
		}

		return result;
	}

	/**
	 * Callers set the status before broadcasting, because broadcastError and the NOT_LOADED
	 * broadcast read the field this updates.
	 */
	private void setStatus(PlaylistStatus status)
	{
		_PlaylistStatus = status;

		SharedPreferences prefs = this.getSharedPreferences(PlaylistManager_prefs, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * @param filename Optional
	 * @param playlistId Optional
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// The ERROR broadcast carries the current status name, so the caller must call setStatus
		// first.
		Intent intent = new Intent();
		intent.setAction(PlaylistManager_broadcast_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Store the status into the intent:
		intent.putExtra(PlaylistManager_EXTRA_STATUS, _PlaylistStatus.name());

		if (filename != null)
			// Store the filename into the intent:
			intent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);

		if (playlistId != null)
			// Store the playlist ID into the intent:
			intent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);

		// Broadcast locally:
		broadcaster.sendBroadcast(intent);

	}

// --------------------------------------------------------------------------------
// protected/private
// --------------------------------------------------------------------------------

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Like the two helpers below, it reads only the stored status, so it answers the same
		// whether or not a service instance is running.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Under any status other than SAVING, a pending or running loader is marked CANCELLED; a
		// save in progress is allowed to continue.
		if (_PlaylistStatus != PlaylistStatus.SAVING)
		{
			if (_PlaylistFile != null)
				// Cancel the playlist-loader:
				if (_PlaylistFile.isPending() || _PlaylistFile.isRunning()) _PlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled regardless of the current status.
		if (_PlaylistExpander != null)
			// Cancel the playlist expander:
			if (_PlaylistExpander.isPending() || _PlaylistExpander.isRunning()) _PlaylistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time; intents without an
	 * action are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ((intent != null) && (intent.getAction() != null))
		{
			final String action = intent.getAction();

			if (ACTION_LOAD .equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms; intents built by
				// createLoadIntent always carry 0 instead.
				long max_age = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE, /*default=24hrs*/(24 * 60 * 60 * 1000));

				// A null or empty filename sets ERROR_LOADING and sends the error broadcast
				// without touching the loader.
				boolean error = ((filename == null) || ("".equals(filename)));

				Playlist playlist = null;

				if (error)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, max_age);

					// Checked after the load, so a CANCEL that arrives during loading yields
					// CANCELLED_LOADING instead of a result; a cancelled expander left from an
					// earlier EXPAND in this instance also counts.
					if (_Cancelled || (_PlaylistFile != null && _PlaylistFile.isCancelled()) || (_PlaylistExpander != null && _PlaylistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();

							broadcast.setAction(PlaylistManager_broadcast_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored only on success, so a stale or failed load keeps the previous
							// current playlist.
							_Playlist = playlist;

							// Store the filename into the intent:
							broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, filename);

							// Store the playlist ID into the intent:
							broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);

							// Broadcast locally:
							broadcaster.sendBroadcast(broadcast);
						}
						else
						{
							Intent broadcast = new Intent();

							broadcast.setAction(PlaylistManager_broadcast_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the status into the intent:
							broadcast.putExtra(PlaylistManager_EXTRA_STATUS, _PlaylistStatus.name());

							// Store the filename into the intent:
							broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, filename);

							// Broadcast locally:
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND .equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on whatever LOAD, EXPAND or setCurrentPlaylist last left in the
				// static field.
				Playlist playlist = _Playlist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				int filesResId;
				int titlesResId;
				int descsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;

				if (playlist != null)
				{
					playlistId = playlist.id;

					// -- files
					filesResId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, /*null*/0);

					// -- titles
					titlesResId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, /*null*/0);

					// -- descriptions
					descsResId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, /*null*/0);

					// -- Track types:
					trackTypesResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, /*null*/0);

					// -- filename (save to):
					filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);

					// -- Save-after-expanding:
					saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, /*default*/false)) ? true : false;

					// A CANCEL received before this point stops the request before any resources
					// are read.
					if (_Cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null/*filename*/, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = this.getResources();

							if (resources != null)
							{
								// The expander takes its ID and name here, and its description,
								// author, category and creator below, from the current playlist.
								_PlaylistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

								if (_PlaylistExpander != null)
								{
									try
									{
										// A missing extra defaults to resource ID 0, which
										// getStringArray rejects with Resources.NotFoundException;
										// expandedPlaylist then stays null and ERROR_EXPANDING is
										// reported.
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descs = resources.getStringArray(descsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);

										_PlaylistExpander.description = playlist.description;
										_PlaylistExpander.author = playlist.author;
										_PlaylistExpander.category = playlist.category;
										_PlaylistExpander.creator = playlist.creator;

										expandedPlaylist = _PlaylistExpander.expand(files, titles, descs, trackTypes).build();
									}
									catch (Resources.NotFoundException e)
									{
										// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
									}
								}
							}
						}
					}

					// Cancellation is tested first, so a cancel during the expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (_PlaylistExpander != null && _PlaylistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null/*filename*/, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();

							broadcast.setAction(PlaylistManager_broadcast_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The built playlist replaces the current one, so a later SAVE writes
							// the expanded version.
							_Playlist = expandedPlaylist;

							// Store the playlist ID into the intent:
							broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							// Broadcast locally:
							broadcaster.sendBroadcast(broadcast);
						}

						// -- If requested, save the expanded playlist:
						if (saveAfterExpanding)
						{
							// An empty filename turned the save flag off above, while a null
							// filename gets here and savePlaylist reports it as ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null/*filename*/, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null/*filename*/, null);
				}

			}
			else if (ACTION_SAVE .equals(action))
			{
				// SAVE writes the static current playlist; the intent supplies only the filename.
				setStatus(PlaylistStatus.SAVING);

				// -- filename
				String filename = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);

				savePlaylist(_Playlist, filename);
			}
			else if (ACTION_CANCEL .equals(action))
			{
				// Do nothing!
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL reaches
	 * work already running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && (intent.getAction() != null))
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL .equals(action))
			{
				_Cancelled = true;

				if (_PlaylistFile != null)
					// Cancel the playlist-loader:
					_PlaylistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (_PlaylistExpander != null)
					// Cancel the playlist-expander:
					_PlaylistExpander.cancel();

				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued through super, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist()
	{
		return _Playlist;
	}

	public static String getPrefix()
	{
		return PlaylistManager_prefs + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		_Playlist = playlist;
	}

	/*
	 * Playlist constants
	 */

	private static final String PlaylistManager_prefs = "com.renbelix.narodnamuzika.Radio195601.PlaylistManager";


	/**
	 * FILENAME and PLAYLIST_ID appear in both requests and broadcasts; STATUS appears only in
	 * broadcasts.
	 */
	public static final String PlaylistManager_EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	public static final String PlaylistManager_EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String PlaylistManager_EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PlaylistManager_EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String PlaylistManager_EXTRA_MAX_AGE = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PlaylistManager_EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions use this separate prefix, whereas the request actions below are built from
	 * the preferences name.
	 */
	private static final String PlaylistManager_BROADCAST_PREFIX = "com.renbelix.narodnamuzika.Radio195601.PlaylistManager.broadcast.";
	private static final String PlaylistManager_ACTION_LOAD = PlaylistManager_prefs + ".action.LOAD";
	private static final String PlaylistManager_ACTION_EXPAND = PlaylistManager_prefs + ".action.EXPAND";
	private static final String PlaylistManager_ACTION_SAVE = PlaylistManager_prefs + ".action.SAVE";
	private static final String PlaylistManager_ACTION_CANCEL = PlaylistManager_prefs + ".action.CANCEL";
	private static final String PlaylistManager_broadcast_ERROR = PlaylistManager_BROADCAST_PREFIX + "ERROR";
	private static final String PlaylistManager_broadcast_PLAYLIST_LOADED = PlaylistManager_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PlaylistManager_broadcast_PLAYLIST_NOT_LOADED = PlaylistManager_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PlaylistManager_broadcast_PLAYLIST_EXPANDED = PlaylistManager_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PlaylistManager_broadcast_PLAYLIST_SAVED = PlaylistManager_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// **************************************************
	// action constants
	// **************************************************

	public static final String ACTION_LOAD = PlaylistManager_ACTION_LOAD;

	public static final String ACTION_EXPAND = PlaylistManager_ACTION_EXPAND;

	public static final String ACTION_SAVE = PlaylistManager_ACTION_SAVE;

	public static final String ACTION_CANCEL = PlaylistManager_ACTION_CANCEL;

}
