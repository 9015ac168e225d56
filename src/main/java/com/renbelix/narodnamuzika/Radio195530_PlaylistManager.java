/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, which handles queued
 * intents one at a time on a worker thread. Each stage writes its status to private
 * SharedPreferences under "STATUS", so the static helpers such as readStatus and isExpanding can
 * query progress from other components. Outcomes are sent as local broadcasts whose action names
 * start with getPrefix(). Loaded and expanded playlists are kept in the static currentPlaylist,
 * which the expand and save actions read, so those actions need a prior successful load or a
 * setCurrentPlaylist call. A cancel request is handled in onStartCommand on the main thread, which
 * flags and cancels the loader or expander that onHandleIntent is using on the worker thread.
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

public class Radio195530_PlaylistManager extends IntentService
{
	/**
	 * Obtained in onCreate, which runs before any intent is handled; every outcome broadcast goes
	 * through it and stays inside the app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The volatile fields are shared between the worker thread (onHandleIntent) and the main
	 * thread (onStartCommand and onDestroy), which read them and cancel through them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast take their STATUS extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request in onStartCommand; the LOAD and EXPAND branches check it after
	 * their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio195530_PlaylistManager()
	{
		super(Radio195530_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Helper to create load intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(
				getPrefix() + "action.LOAD",
				null, context, Radio195530_PlaylistManager.class);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check, because loadPlaylist applies it only
		// when the value is above zero.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Handle action Load in the provided background thread with the provided parameters.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		// Returns null when the file is stale, missing, unreadable, failed or cancelled; the
		// caller tells these cases apart through the status field and the loader's state.
		Playlist result = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// This local shadows the field and is assigned only in the catch blocks, just before
			// it is passed to setStatus.
			PlaylistStatus status;
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load with no exception returns null without changing the
				// status, which stays LOADING as set by onHandleIntent.
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					long age = now - loader.timestamp;
					// With the default of 86,400,000 ms, a file stamped 90,000,000 ms ago has an
					// age above the maximum and is reported STALE; a timestamp in the future gives
					// a negative age and is also STALE.
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs)))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// send the result to the Audio Service
					AudioService.onPlaylistLoaded(result);
				}
				return result;
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				status = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
			setStatus(status);
		}
		return result;
	}

	/**
	 * Gets the last status of this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Falls back to UNKNOWN when no status is stored yet; setStatus writes only enum names, so
		// valueOf can parse what it reads.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio195530.PlaylistManager", 
				Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS")))
		{
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Gets this app's action prefix.
	 */
	public static String getPrefix()
	{
		// Action and broadcast names are built from this prefix, so senders and receivers must use
		// the same value.
		return "com.renbelix.narodnamuzika.Radio195530.PlaylistManager.";
	}

	/**
	 * Gets the currently loaded playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return Radio195530_PlaylistManager.currentPlaylist;
	}

	/**
	 * Sets the currently loaded playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio195530_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Whether the Playlist manager is in the Expanding state.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether the Playlist manager is in the Loading or Expanding state.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Whether the Playlist manager is in the Saving or Expanding state.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Handle action Save in the provided background thread with the provided parameters.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null or empty inputs fail at once; with a null filename the error broadcast carries no
		// FILENAME extra.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced, so onDestroy sees the saving loader, and it does not
		// cancel it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so a receiver calling readStatus already sees
			// it.
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			// send the broadcast
			broadcastManager.sendBroadcast(intent);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// an error occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets this service's status to that specified, and stores it in this service's preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// commit writes synchronously, so the stored status is up to date before the caller moves
		// on or broadcasts.
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(
				"com.renbelix.narodnamuzika.Radio195530.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts details about an error.
	 */
	private void broadcastError(String filename, String id)
	{
		final Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so every caller sets the status before calling
		// this method.
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", id);
		// send the broadcast
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// abort loading, if still in progress
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && ((loader.isPending()) || (loader.isRunning())))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			// LOADING is stored before any work, so readStatus and the isLoadingOrExpanding helper
			// report it while the file is read.
			if ((getPrefix() + "action.LOAD").equals(action)) 
			{
				// Stored before any work, so readStatus and the isLoadingOrExpanding helpers report LOADING
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A missing extra gives 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day;
				// createLoadIntent always passes 0 instead.
				long maxAgeMilliSecs = intent.getLongExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) 
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loadPlaylist returns, so a cancel wins even
					// over a successfully loaded playlist.
					if (cancelled || 
							(((loader != null) && (loader.isCancelled()))) ||
							(((expander != null) && (expander.isCancelled())))
								)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(
              				getPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							Radio195530_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(
									"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra(
									"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							// send the broadcast
							broadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					}
					else
					{
						// The STATUS extra tells why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without an
						// exception.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(
            			getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(
								"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra(
								"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}
				}
				// Reached only when the filename is null or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} 
			else if ((getPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// get the current playlist if any
				Playlist playlist = null;
				Playlist current = Radio195530_PlaylistManager.currentPlaylist;
				if (current != null)
				{
					// extract details from the intent
					String id = current.id;
					// Missing resource ids default to 0, and getStringArray then throws
					// Resources.NotFoundException, which is caught below and ends as
					// ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = 
							intent.getIntExtra(
									"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = 
							intent.getIntExtra(
									"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = 
							intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving; a missing (null) filename does not, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = 
							"".equals(filename) ? false : 
								intent.getBooleanExtra(
										"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
										false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name; the
                            // rest of its details are copied once the four arrays have been read.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (expander != null) {
                                // read the resources to expand the playlist with
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // give the expander the details currently loaded
                                    expander.description = current.description;
                                    expander.author = current.author;
                                    expander.category = current.category;
                                    expander.creator = current.creator;
                                    // expand the playlist
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e) {
                                    // missing track data leaves playlist null, reported as ERROR_EXPANDING
                                }
                            }
                        }
                    }

					// if the expander has been cancelled, don't do anything more
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    // otherwise, report success or error
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
                            final Intent expIntent = new Intent();
                            expIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // and it is the playlist savePlaylist writes, moving the status from
                            // EXPANDED through SAVING to SAVED.
                            Radio195530_PlaylistManager.currentPlaylist = playlist;
                            expIntent.putExtra(
                                    "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // send the broadcast
                            broadcastManager.sendBroadcast(expIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                        return;
                    } else {
                        // we have an error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

				}

				// no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} 
			else if ((getPrefix() + "action.SAVE").equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// get the current playlist if any
				Playlist current = Radio195530_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(
						"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist fails with ERROR_SAVING; it also sets
				// SAVING again before it writes.
				savePlaylist(current, filename);
			} 
			else if ((getPrefix() + "action.CANCEL").equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
		// reaches the running loader or expander without waiting behind the queued intents;
		// stopSelf then leads to onDestroy.
		if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction())) 
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
