/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome by local broadcast and persists a PlaylistStatus to shared preferences,
 * so other components can query it through the static read helpers. A load reads a file through
 * PlaylistLoader, rejects it as stale when it is older than the requested age, and stores it in
 * the static currentPlaylist. An expand builds a new playlist from four string-array resources
 * with PlaylistExpander, replaces currentPlaylist and can then save it, while a save writes
 * currentPlaylist to a file. Cancel requests are acted on in onStartCommand on the main thread,
 * which sets the cancelled flag and cancels the live loader or expander that the worker thread
 * then checks.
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

public class Radio195539_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195539.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195539.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195539.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195539.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195539.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195539.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.renbelix.narodnamuzika.Radio195539.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195539.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	/**
	 * Public so other components can open the same preferences file; the status is stored there
	 * under SHAREDPREFS_STATUS as the enum constant's name.
	 */
	public static final String SHAREDPREFS_NAME = "com.renbelix.narodnamuzika.Radio195539.PlaylistManager";
	private final static String SHAREDPREFS_STATUS = "STATUS";

	/**
	 * Mirrors the last value passed to setStatus; broadcastError, the NOT_LOADED broadcast and
	 * onDestroy read it, and it is volatile because onDestroy runs on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile, like expander, because the worker thread assigns it while onStartCommand and
	 * onDestroy on the main thread read it to cancel work.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the loaded or expanded playlist outlives each short-lived service instance and can
	 * be read or set through the static accessors; every expand starts from it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared, so any later load or expand handled by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared prefix of the action and broadcast names above; the EXTRA_ keys use a different
	 * prefix.
	 */
	public static String getPrefix()
	{
		return "com.renbelix.narodnamuzika.Radio195539.PlaylistManager.";
	}

	public Radio195539_PlaylistManager()
	{
		super("Radio195539_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio195539_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null, without a broadcast, when the loader is cancelled or has failed, or when the
	 * file is stale, missing or unreadable. Only the last three set a status, so after a cancel or
	 * failure the status stays LOADING from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null)
		{
			try
			{
				// Taken before loading so the time spent reading the file does not count toward
				// its age.
				long now = System.currentTimeMillis();

				fileHandler.load(this, filename);
				if (fileHandler.isCancelled() || fileHandler.hasFailed())
					return playlist;

				// Example: with the default max age of 86,400,000 ms, a file stamped 90,000,000 ms
				// ago is STALE. A timestamp in the future gives a negative age and is also stale,
				// and a max age of 0 or less skips the check.
				long ageMillis = now - fileHandler.timestamp;
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = fileHandler.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the status last persisted by setStatus, giving UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHAREDPREFS_STATUS))
			status = PlaylistStatus.valueOf(sharedPrefs.getString(SHAREDPREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * These helpers decide from the persisted status alone, so they reflect the last setStatus
	 * even after the service instance is gone.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets callers outside the service install the playlist that a later EXPAND or SAVE intent
	 * will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			try
			{
				setStatus(PlaylistStatus.SAVING);
				fileHandler = new Playlist.PlaylistLoader(playlist);

				if (fileHandler != null)
				{
					fileHandler.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// Returning here keeps the success path from reaching the error handling
					// below.
					return;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the name with commit, which writes before returning, so
	 * readStatus sees the new value as soon as this call ends.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(SHAREDPREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed, for example
	 * CANCELLED_LOADING or ERROR_EXPANDING; the filename and playlist ID are added only when
	 * known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Needed before any intent is handled, since every outcome in onHandleIntent and
		// savePlaylist is reported through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish so its file write is not cut off; otherwise a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning()))
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted first so isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// The expander from an earlier expand in this instance also counts, so a cancelled
				// expand makes this load end as CANCELLED_LOADING too.
				if (cancelled || (fileHandler != null && fileHandler.isCancelled())
					|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver calling getCurrentPlaylist
						// gets this playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}

				// Reached for a stale, missing or unreadable file or a loader failure; the status
				// extra tells which (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failure).
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				{
					// Expansion works on currentPlaylist, so a load or setCurrentPlaylist must
					// come first.
					Playlist playlist = currentPlaylist;
					if (playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}

					Playlist expanded = null;
					String playlistId = playlist.id;
					// A missing resource ID extra defaults to 0, which getStringArray cannot
					// resolve, so the expand ends in the NotFoundException branch and
					// ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test because the empty string is not equal
					// to null, so with the save flag set savePlaylist runs and reports
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null)
							{
								try
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.creator = playlist.creator;
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									// missing track data ends as ERROR_EXPANDING
									expanded = null;
								}
							}
						}
					}

					// Cancellation wins even if a playlist was built, so currentPlaylist is then
					// left unchanged.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Radio195539_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces currentPlaylist before the broadcast, as in the load path.
							currentPlaylist = expanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the broadcast and moves the status on from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job the worker thread is running instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (fileHandler != null)
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
