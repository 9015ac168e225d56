/*
 * Handles each playlist request by reading its extras, updating a PlaylistLoader or
 * PlaylistExpander, then reporting the outcome to AudioService and through local broadcasts. LOAD
 * reads a saved playlist and accepts it only if it is young enough. EXPAND builds a new playlist
 * from four string-array resources plus the metadata of the static current playlist, and can chain
 * into a save. SAVE writes the current playlist to a file. The static current playlist is read by
 * EXPAND and SAVE and replaced after a successful LOAD or EXPAND. CANCEL is acted on in
 * onStartCommand on the main thread while the worker may still be using the loader or expander,
 * which is why those fields are volatile.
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
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. Each
 * status change is also written to shared preferences, so other components can read it through
 * readStatus without binding to the service.
 */
public class Radio194809_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service and by callers of getCurrentPlaylist; receivers of
	 * the LOADED and EXPANDED broadcasts find the new playlist here because it is assigned before
	 * the broadcast is sent.
	 */
	private static Playlist currentPlaylist;
	
    private LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread, but read and cancelled from onStartCommand and onDestroy on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent; LOAD checks it after loading, EXPAND checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus, so onDestroy and the broadcasts can read it
     * without going back to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio194809_PlaylistManager()
	{
		super("Radio194809_PlaylistManager");
	}

    static void setCurrentPlaylist(Playlist theCurrentPlaylist)
    {
    	currentPlaylist = theCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
	
	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194809.PlaylistManager.action.LOAD";

    /**
     * Passes a maximum age of 0, which makes loadPlaylist skip the age check; the one-day default
     * in onHandleIntent applies only when that extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio194809_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

	/**
	 * Returns the playlist only when the loader finishes without cancelling or failing and the
	 * saved timestamp passes the age test. Otherwise it returns null and leaves the status as
	 * STALE, NOT_FOUND or ERROR_LOADING, or as LOADING if the loader cancelled or failed without
	 * throwing. Example: with a maximum age of 86400000 and a timestamp 90000000 ms before now,
	 * timePlaying exceeds the limit and the result is STALE. A timestamp later than now makes
	 * timePlaying negative, which is also STALE unless the maximum age is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{	
			try
			{
                // Taken before load, so the time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long timePlaying = now - loader.timestamp;

                    // A non-positive maximum age means the saved playlist never expires.
                    if (maxAgeMillis <= 0 || (timePlaying >= 0 && timePlaying <= maxAgeMillis))
                    {
                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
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

        return result;
	}

    /**
     * Gives UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored text matches no PlaylistStatus constant. Uses the
     * same preferences file and key that setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio194809.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * For example, a stored status of SAVED gives false, while LOADING gives true.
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

    /**
     * Matches the start of this service's action and broadcast names, but not the extra keys,
     * which begin with a different prefix.
     */
    public static String getPrefix()
    {
        return "com.renbelix.narodnamuzika.Radio194809.PlaylistManager.";
    }

	/**
	 * The local broadcast manager delivers this service's broadcasts only to receivers registered
	 * in the same process.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a pending or running loader by setting its state directly, unless a save is under
	 * way. The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		//Should not cancel if status is saving.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs one intent at a time on the worker. The status is set to LOADING, EXPANDING or SAVING
	 * first, so readStatus reports the work while it runs. Each branch then ends with either a
	 * success broadcast or an ERROR broadcast carrying the final status.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playList;

		if (intent != null)
		{
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                final long maxAgeMillis = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty file name skips loading, gives ERROR_LOADING and sends an
                // error broadcast whose file-name extra is left out when the name is null.
                if (fileName != null && !"".equals(fileName))
                {
                    playList = loadPlaylist(fileName, maxAgeMillis);

//                    Check before reporting success status, since
//                    cancelled status may have got set meantime.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }
                    else if (playList != null)
                    {
                        if (playList != null)
                        {
                            Intent completed = new Intent();
                            completed.setAction("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            completed.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playList;
                            completed.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                            completed.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playList.id);
                            broadcastManager.sendBroadcast(completed);
                        }
                    }
                    else
                    {
                        Intent completed = new Intent();
                        completed.setAction("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        completed.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is whatever loadPlaylist left behind: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING.
                        completed.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        completed.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(completed);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
            }
			else if ("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				playList = null;
				String playListId = null;

				// Read once into a local, so every later step uses the same playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist theCurrentPlaylist = currentPlaylist;
				if (theCurrentPlaylist != null)
				{
					playListId = theCurrentPlaylist.id;

					final Resources resources;

					// A missing resource id defaults to 0, and getStringArray then throws
					// Resources.NotFoundException. That exception is caught below, leaving the
					// playlist null and the status ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
					// A null file name still passes the empty-string test; if the save flag is
					// set, savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, theCurrentPlaylist.id);
					}
					else if (theCurrentPlaylist != null && (resources = getResources()) != null)
					{
						// Only id and name go to the constructor; author, category, description
						// and creator are copied from the current playlist below.
						expander = new Playlist.PlaylistExpander(theCurrentPlaylist.id, theCurrentPlaylist.name);
						if (expander != null)
						{
							try
							{
								final String [] files = resources.getStringArray(filesResId);
								final String [] titles = resources.getStringArray(titlesResId);
								final String [] descriptions = resources.getStringArray(descriptionsResId);
								final String [] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = theCurrentPlaylist.author;
								expander.category = theCurrentPlaylist.category;
								expander.description = theCurrentPlaylist.description;
								expander.creator = theCurrentPlaylist.creator;

								playList = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							catch (Resources.NotFoundException e)
							{
								// missing track data leaves playList null: ERROR_EXPANDING
							}
						}
					}

//					Report a cancellation separately from an expanding error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
//						The cancellation has been reported above.
					}
					else if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playListId);
					}
					else
					{
//						Check before reporting status.
						if (playList != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist read at the start of this
							// request, not the one just built.
							AudioService.onPlaylistExpanded(theCurrentPlaylist);

							if (playList != null)
							{
								Intent completed = new Intent();
								completed.setAction("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								completed.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playList;
								completed.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playList.id);
								broadcastManager.sendBroadcast(completed);
							}

							if (saveAfterExpanding)
							{
								// savePlaylist moves the status on to SAVING and then to SAVED or
								// ERROR_SAVING, so after a chained save the final status is no
								// longer EXPANDED.
								savePlaylist(playList, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playListId);
						}
					}
				}
				else
				{
					// Reached when there is no current playlist to expand; the error broadcast
					// then carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
            else if ("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

                // A null current playlist, or a missing or empty file name, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.action.CANCEL".equals(action))
            {
//				Cancellation is handled in onStartCommand.
            }
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind queued work. The CANCEL intent is still passed to super, queued, and then
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader, which does the writing and replaces the loader
	 * field. A null playlist, a null or empty name, or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				Intent completed = new Intent();
				completed.setAction("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.PLAYLIST_SAVED");
				completed.addCategory(Intent.CATEGORY_DEFAULT);
				completed.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(completed);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
	}

    /**
     * The field is updated before shared preferences, so code in this service sees the new status
     * first.
     */
    private void setStatus(PlaylistStatus statusToSet)
    {
        status = statusToSet;
        SharedPreferences prefs = this.getSharedPreferences("com.renbelix.narodnamuzika.Radio194809.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", statusToSet.name());
                // commit writes synchronously, so a readStatus call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with every error; the file-name and playlist-id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent error = new Intent();
        error.setAction("com.renbelix.narodnamuzika.Radio194809.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null)
        {
            error.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null)
        {
            error.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(error);
    }
}
