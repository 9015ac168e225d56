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
 * An {@link IntentService} subclass for loading and expanding the
 * radio194846 custom playlist file.
 *
 */
public class Radio194846_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel this
	 * while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance within the process and is shared with the
	 * static accessors below.
	 */
	private static Playlist currentPlaylist;

	public Radio194846_PlaylistManager()
	{
		super("Radio194846_PlaylistManager");
	}

	/**
	 * Builds the intent that callers pass to startService to read the saved playlist file named by
	 * filename.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename)
	{
		final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.action.LOAD",
				null, context, Radio194846_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
				filename);
		// A max age of 0 accepts the saved playlist whatever its age.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and its age fits
	 * maxAge. Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left at LOADING when the loader reports cancel or failure without throwing.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load so the load's own duration is not counted in the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed())
				{
					// For example, with maxAge 86400000 and a timestamp saved 25 hours earlier,
					// age is 90000000 and the result is STALE. A negative age, from a timestamp in
					// the future, is only accepted when maxAge <= 0.
					final long age = now - loader.timestamp;
					if (maxAge <= 0
							|| ((age >= 0) && (age <= maxAge)))
					{
						final Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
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
		return null;
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper while the service is not
	 * running. It returns UNKNOWN if nothing was ever written, and valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences savedStatus = context.getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio194846.PlaylistManager", Context.MODE_PRIVATE);
		if (savedStatus != null
				&& savedStatus.contains("STATUS"))
		{
			retval = PlaylistStatus.valueOf(savedStatus.
					getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	/**
	 * Action and broadcast names in this class begin with this string; the extra keys use a
	 * different prefix.
	 */
	public static String getPrefix()
	{
		return "com.renbelix.narodnamuzika.Radio194846.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename. A
	 * null playlist, a null or empty filename, or an IOException gives ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename)
	{
		boolean saved = false;
		if (playlist != null
				&& filename != null
				&& !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a later CANCEL acts on this save loader.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this,
						filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns already sees
	 * newStatus.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences savedStatus = getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio194846.PlaylistManager", Context.MODE_PRIVATE);
		if (savedStatus != null)
		{
			final SharedPreferences.Editor editor = savedStatus.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which failure or cancel occurred; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return  currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this field, so it must be set here before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancels an in-flight load or expansion when the service stops, while a save in progress
		// (status SAVING) is allowed to finish.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.
						getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The 86400000 ms (24 hour) default applies only when the extra is absent;
				// createLoadIntent always sets 0.
				final long maxAge = intent.
						getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename != null
						&& !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked even when a playlist came back, so a cancel that arrives during
					// loading wins over a successful result.
					if (cancelled
							|| (loader != null && loader.isCancelled()
							|| (playlistExpander != null && playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers of PLAYLIST_LOADED can fetch it
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
									filename);
							broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND.
						broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by the last LOAD or setCurrentPlaylist.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// Missing resource extras default to 0; getStringArray then throws
					// NotFoundException, which leads to ERROR_EXPANDING below.
					final int filesResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsResId = intent.
							getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent.
							getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent.
							getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename with the flag set still gives
					// saveAfter true, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = (!"".equals(filename)
							&& intent.
									getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));
					Playlist expandedPlaylist = null;
					// cancelled is set by a CANCEL intent in onStartCommand.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander starts from the current playlist's id and name and
							// copies its descriptive fields, so the expanded result keeps the same
							// metadata.
							playlistExpander = new Playlist.PlaylistExpander(playlist.
									id, playlist.name);
							if (playlistExpander != null)
							{
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								playlistExpander.description = playlist.description;
								playlistExpander.creator = playlist.creator;
								try
								{
									expandedPlaylist = playlistExpander.expand(res.
											getStringArray
											(filesResId),
											res.getStringArray(titlesResId),
											res.getStringArray(descriptionsResId),
											res.getStringArray(trackTypesResId)).
											build();
								}
								catch (Resources.NotFoundException e)
								{
									// missing track data leaves expandedPlaylist null: ERROR_EXPANDING
								}
							}
						}
					}
					// Expander cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.renbelix.narodnamuzika.Radio194846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Runs in the same intent after the EXPANDED broadcast, so the status then
						// moves on to SAVED or ERROR_SAVING.
						if (saveAfter)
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
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.
						getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued. That lets CANCEL act at
	 * once while another intent is still being handled; the CANCEL intent is still passed to super
	 * and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent,
			int flags,
			int startId)
	{
		if (intent != null)
		{
			if ("com.renbelix.narodnamuzika.Radio194846.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
