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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio195544_PlaylistManager extends IntentService
{
    /**
     * In-memory copy used for broadcast extras. Every change goes through updateStatus, which also
     * persists the value so the static readers can see it from other components.
     */
    private volatile PlaylistStatus
            status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing in this class resets it, so once set it stays true for the life of this service
     * instance.
     */
    private volatile boolean
            cancelled;

    /**
     * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread. The same field serves both loading and saving.
     */
    private volatile Playlist.PlaylistLoader
            fileStore = null;

    private volatile Playlist.PlaylistExpander
            expander = null;

    private LocalBroadcastManager
            broadcastManager = null;

    /**
     * Static, so it outlives a service instance. Once its queue drains the service stops, and the
     * next intent runs in a new instance that still sees the last loaded or expanded playlist.
     */
    private static Playlist
            currentPlaylist = null;

	/**
	 * Default constructor, the name is used for debugging purposes.
	 */
    public Radio195544_PlaylistManager()
    {
        super("Radio195544_PlaylistManager");
    }

    /**
     * Prefix for actions and broadcasts sent by this class.
     * @return The prefix used for action and broadcast names.
     */
    public static String getPrefix()
    {
        // readStatus and updateStatus strip the trailing dot to name the preferences file. Both
        // must derive the name the same way, or reads will miss writes.
        return "com.renbelix.narodnamuzika.Radio195544.PlaylistManager.";
    }
	
	/*
	 * Action names.
	 */
    private final static String
            ACTION_LOAD = getPrefix() + "action.LOAD",
            ACTION_EXPAND = getPrefix() + "action.EXPAND",
            ACTION_SAVE = getPrefix() + "action.SAVE",
            ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	/*
	 * Names for broadcasts emitted by this class when playlist-loading
	 * completes.
	 */
    final static String
            BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/*
	 * Names of the extra fields in intents and broadcasts.
	 */
    final static String
            EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/*
	 * Maximum playlist file age used when a load intent does not specify
	 * one (one day).
	 */
    private final static long
            DEFAULT_MAX_FILE_AGE_MILLISECS = 86400000L;

    /**
	 * Builds an intent to start PlaylistManager.
	 * @param context		The activity responsible for launching the service.
	 * @param filename		A filename for the file containing the playlist
	 * 						to load.
	 * @return The new <code>Intent</code>.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent
                i = new Intent(
                        ACTION_LOAD, null, context, Radio195544_PlaylistManager.class
                );
		
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so loads started from this intent never report STALE. The
		// one-day default applies only when the extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Loads a {@link Playlist} from a playlist file. May be cancelled through
	 * {@link #ACTION_CANCEL}, in which case the returned
	 * <code>Playlist</code> may be <code>null</code>.
	 * 
	 * @param filename		The filename of the playlist file.
	 * @param maxFileAgeMillis	Maximum age that the file may be before it is  
	 * 						considered stale, in milliseconds; zero or less
	 * 						disables the check.
	 * 
	 * @return The loaded playlist, or <code>null</code> if the load
	 * 			failed or there is not valid playlist to load (missing 
	 * 			file, not recent enough).
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillis)
	{
		Playlist
                playlist = null;
		
		fileStore = new Playlist.PlaylistLoader();
		
		if (fileStore != null)
		{
			try
			{
				// Captured before loading, so the age is measured from when the load began.
				final long
                        startTime = System.currentTimeMillis();

				fileStore.load(this, filename);
				
				// Returns without a status update, so the status stays as the caller set it.
				if (fileStore.isCancelled() || fileStore.hasFailed())
				{
					return playlist;
				}
				
				else
				{
					// a max age of zero or less disables the check
					if (maxFileAgeMillis > 0L)
					{
						// A negative age (file time after the start) also counts as stale.
						// Example: with a limit of 86400000, a file written 90000000 ms before the
						// start is stale.
						final long
                                age = startTime - fileStore.timestamp;

						// the file is too old: report it as stale
						if (age < 0L || age > maxFileAgeMillis)
						{
							updateStatus(PlaylistStatus.STALE);
							
							return null;
						}
					}
					
					playlist = fileStore.getPlaylist(this);
					
					updateStatus(PlaylistStatus.FRESH);

					// Runs before the caller checks for cancellation, so AudioService sees the
					// playlist even when the caller then broadcasts an error.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			
			catch (FileNotFoundException e)
			{
				// FileNotFoundException must stay above IOException because it is a subclass; the
				// reverse order does not compile.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Returns the current playlist manager status.
	 * 
	 * @param context		An activity context through which to inquire
	 * 						about internal state.
	 * 
	 * @return A status code as a {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus
                status = PlaylistStatus.UNKNOWN;

		// Same file and "STATUS" key as updateStatus. It reflects the last status written, even
		// after the service has stopped.
		SharedPreferences
                settings = context.getSharedPreferences(
                        getPrefix().substring(0, getPrefix().length() - 1), 
                        ContextWrapper.MODE_PRIVATE);
		
		if (settings != null && settings.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name matches no current
			// constant.
			status = PlaylistStatus.valueOf(settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist		The new current <code>Playlist</code>.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Loads a {@link Playlist} from a playlist file and, if successful,
	 * assigns it to <code>currentPlaylist</code> and broadcasts
	 * {@link #BROADCAST_PLAYLIST_LOADED}; otherwise, broadcasts
	 * {@link #BROADCAST_PLAYLIST_NOT_LOADED}, or {@link #BROADCAST_ERROR}
	 * if there is no filename or the task was cancelled.
	 * 
	 * @param intent		An <code>Intent</code> with
	 * 						{@link #EXTRA_FILENAME} and 
	 * 						{@link #EXTRA_MAX_AGE_MILLISECS} extra fields 
	 * 						specified, and action {@link #ACTION_LOAD}.
	 */
	private void onLoadPlaylist(Intent intent)
	{
		Playlist
                playlist = null;

		// Set before the filename is validated, so isLoadingOrExpanding is true from the start of
		// the request.
		updateStatus(PlaylistStatus.LOADING);

		final String
                filename = intent.getStringExtra(EXTRA_FILENAME);

		final long
                maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_FILE_AGE_MILLISECS);

		// no filename, nothing to load
		if (filename == null || "".equals(filename))
		{
			// The error broadcast omits the filename extra when the filename is null.
			updateStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			
			return;
		}

		playlist = loadPlaylist(filename, maxFileAgeMillis);

		// a cancelled task is reported as an error
		if (!cancelled
				&& (this.fileStore == null || !this.fileStore.isCancelled())
				&& (this.expander == null || !this.expander.isCancelled()))
		{
			// A null result broadcasts NOT_LOADED carrying the status left by loadPlaylist, such
			// as STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist != null)
			{
				if (playlist != null)
				{
					final Intent
                            loadedIntent = new Intent();

					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Assigned before the broadcast is sent, so receivers calling
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
										   playlist.id);
					
					this.broadcastManager.sendBroadcast(loadedIntent);
				}
			}
			
			else
			{
				final Intent
                        notLoadedIntent = new Intent();

				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				
				this.broadcastManager.sendBroadcast(notLoadedIntent);
			}
		}
		
		else
		{
			updateStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Expands the current playlist with the string-array resources named
	 * in the intent. If successful, broadcasts
	 * {@link #BROADCAST_PLAYLIST_EXPANDED} and, if requested, saves 
	 * the playlist; otherwise broadcasts {@link #BROADCAST_ERROR}.
	 * 
	 * <p>Note that this method may be cancelled in progress through
	 * {@link #ACTION_CANCEL}.</p>
	 * 
	 * @param intent		An <code>Intent</code> with the resource ID extras
	 * 						specified and action {@link #ACTION_EXPAND}.
	 */
	private void onExpandPlaylist(Intent intent)
	{
		updateStatus(PlaylistStatus.EXPANDING);

		Playlist
                playlist = null;

		// Expansion works on whatever playlist the last load or expansion left, possibly from an
		// earlier service instance.
		Playlist
                activePlaylist = this.currentPlaylist;

		// nothing to expand
		if (activePlaylist == null)
		{
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);

			return;
		}

		String
                playlistID = activePlaylist.id;
		
		final Resources
                resources = getResources();

        // A missing resource extra defaults to 0. Resources.getStringArray throws
        // NotFoundException for an ID that does not exist.
        final int
                filesResID = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0
                );

		final int
                titlesResID = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0
                );

		final int
                descriptionsResID = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0
                );

		final int
                trackTypesResID = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0
                );


		final String
                filename = intent.getStringExtra(EXTRA_FILENAME);

		// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING and an
		// error broadcast.
		final boolean
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false);
		
		if (cancelled)
		{
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, activePlaylist.id);

			return;
		}
		
		else if (activePlaylist != null && resources != null)
		{
            expander = new Playlist.PlaylistExpander(
                    activePlaylist.id,
                    activePlaylist.name
            );

			if (expander != null)
			{
				try
				{
					final String[]
                            trackFileURLArray = resources.getStringArray(filesResID),
                            trackTitleArray = resources.getStringArray(titlesResID),
                            trackMetadataAddressArray = resources.getStringArray(descriptionsResID),
                            trackTypeArray = resources.getStringArray(trackTypesResID);

					// Copied so the expanded playlist keeps the active playlist's metadata.
					expander.description = activePlaylist.description;
					expander.author = activePlaylist.author;
					expander.category = activePlaylist.category;
					expander.creator = activePlaylist.creator;
				
					playlist = expander.expand(
							trackFileURLArray, trackTitleArray,
							trackMetadataAddressArray,
							trackTypeArray
					).build();
				}
				
				catch (Resources.NotFoundException e)
				{
					// missing track data ends as ERROR_EXPANDING
					playlist = null;
				}
			}
		}
		
		// if cancelation was requested, don't broadcast a completed playlist
		if (this.expander != null && this.expander.isCancelled())
		{
			// set status here so we know what happened when we return
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			// Uses the ID captured before expansion, which stays valid even if currentPlaylist
			// changes.
			broadcastError(null, playlistID);
			
			return;
		}
		
		if (playlist != null)
		{
			// remember that this playlist is ready
			updateStatus(PlaylistStatus.EXPANDED);

			AudioService.onPlaylistExpanded(activePlaylist);

			if (playlist != null)
			{
				final Intent
                        broadcastExpandedIntent = new Intent();

				broadcastExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Assigned before the broadcast so receivers see the expanded playlist.
				currentPlaylist = playlist;
				
				broadcastExpandedIntent.putExtra(
						EXTRA_PLAYLIST_ID, 
						playlist.id
				);

				broadcastManager.sendBroadcast(
						broadcastExpandedIntent
				);
			}
			
			if (saveAfterExpanding)
			{
				// Runs after the EXPANDED broadcast, so receivers always get it before SAVED or
				// the save error.
				savePlaylist(playlist, filename);
			}
		}
		
		else
		{
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistID);
		}
	}

	/**
	 * Sends a broadcast to indicate an unspecified error condition.
	 * 
	 * @param filename		A filename to include in the broadcast	
	 * 						intent. May be <code>null</code>.
	 * @param playlistID	A playlist ID to include in the broadcast. 
	 * 						May be <code>null</code>.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		// The status extra is whatever was last set, so callers update the status before calling
		// this.
		final Intent
                errorBroadcastIntent = new Intent();

		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(EXTRA_STATUS, 
									  this.status.name());
		
		if (filename != null)
		{
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistID != null)
		{
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcastManager.sendBroadcast(
				errorBroadcastIntent
		);
    }
	
	/**
	 * Outputs a playlist file. Broadcasts {@link #BROADCAST_PLAYLIST_SAVED}
	 * on success, otherwise {@link #BROADCAST_ERROR}.
	 * 
	 * @param playlist		The playlist to save.
	 * @param filename		The playlist filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
        // Each rejected case reports ERROR_SAVING without touching fileStore.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        updateStatus(PlaylistStatus.SAVING);

		fileStore = new Playlist.PlaylistLoader(
				playlist
		);

		if (fileStore == null)
		{
			return;
		}

		try {
			fileStore.save(
                    this,
                    filename
            );

			updateStatus(PlaylistStatus.SAVED);

            final Intent
                    intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(intent);
		}

		catch (IOException e) {
			e.printStackTrace();

            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

		}
	}
	
	/**
	 * Updates this class's status.
	 * 
	 * @param code		A new status code (a
	 * 					{@link PlaylistStatus} value).
	 */
	private void updateStatus(PlaylistStatus code)
	{
		// commit() writes synchronously, so once this returns a readStatus on another thread sees
		// the new value.
		this.status = code;
		
		SharedPreferences
                settings = getSharedPreferences(
                        getPrefix().substring(
                                0,
                                getPrefix().length() - 1
                        ), ContextWrapper.MODE_PRIVATE
                );
		
		if (settings != null)
		{
			SharedPreferences.Editor
                    editor = settings.edit();

			if (editor != null)
			{
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a reference to the current playlist, or <code>null</code>
	 * if none has been loaded.
	 * 
	 * @return The current <code>Playlist</code>.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns <code>true</code> if PlaylistManager is expanding a
	 * playlist.
	 * 
	 * @param context		A {@link android.content.ContextWrapper}
	 * 						through which to inquire about expansion status.
	 * 
	 * @return <code>true</code> if PlaylistManager is expanding a
	 * 			playlist, else <code>false</code>.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean
                expanding = false;

        // Reads the persisted status, so it works from any context without a reference to the
        // service.
        expanding = readStatus(context)
						 == PlaylistStatus.EXPANDING;

		return expanding;
	}	
	
	/**
	 * Returns <code>true</code> if this class is loading or
	 * expanding a playlist.
	 * 
	 * @param context		A {@link android.content.ContextWrapper}
	 * 						through which to inquire about expansion/
	 * 						loading status.
	 * 
	 * @return <code>true</code> if this class is loading or expanding
	 * 			a playlist, else <code>false</code>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean
                returnValue = false;
		
		final PlaylistStatus
                status = readStatus(context);
		
		returnValue = (status == PlaylistStatus.LOADING
					   || status == PlaylistStatus.EXPANDING);
		
		return returnValue;
	}
	
	/**
	 * Returns <code>true</code> if this class is saving or
	 * expanding a playlist.
	 * 
	 * @param context		A {@link android.content.ContextWrapper}
	 * 						through which to inquire about expansion/
	 * 						saving status.
	 * 
	 * @return <code>true</code> if this class is saving or expanding
	 * 			a playlist, else <code>false</code>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean
                returnValue = false;
		
		final PlaylistStatus
                status = readStatus(context);
		
		returnValue = (status == PlaylistStatus.SAVING
					   || status == PlaylistStatus.EXPANDING);
		
		return returnValue;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here so it exists before any intent is handled. Every broadcast path
		// dereferences it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy()
	{
		// cancel a running file task, unless saving
		if (this.status != PlaylistStatus.SAVING
				&& this.fileStore != null
				&& (this.fileStore.isRunning() || this.fileStore.isPending()))
		{
			// The save check above leaves an in-progress save to finish writing its file.
			this.fileStore.state 
					= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (this.expander != null
				&& (this.expander.isRunning()
						|| this.expander.isPending()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String
                    action = intent.getAction();

			// call the handler appropriate to this intent action
			if (ACTION_LOAD.equals(action))
			{
				onLoadPlaylist(intent);
			}
			
			else if (ACTION_EXPAND.equals(action))
			{
				onExpandPlaylist(intent);
			}
			
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again after validation, or ERROR_SAVING if validation
				// fails.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						     intent.getStringExtra(EXTRA_FILENAME));
			}
			
			else if (ACTION_CANCEL.equals(action))
			{
				// the flag has already been set by onStartCommand()
			}
		}
	}

	/**
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread because onHandleIntent would only reach it
		// after the running task had finished.
		if (intent != null 
				&& ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			
			// in case we're still loading a playlist
			if (this.fileStore != null)
			{
				// if it's done, this is ignored
				this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// in case we're still expanding a playlist
			if (this.expander != null)
			{
				// if it's done, this is ignored
				this.expander.cancel();
			}

			// Stopping destroys the service even with intents still queued; onDestroy then cancels
			// any running loader or expander.
			stopSelf();
		}
		
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
