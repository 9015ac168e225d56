/*
 * Background service that loads, expands and saves a playlist one request at a time on its worker
 * thread, and keeps the result in a static field shared with the rest of the process. Each request
 * goes through onHandleIntent, which uses loadPlaylist or savePlaylist and reports the outcome as
 * a local broadcast whose action is appActionPrefix plus a suffix. Each step records a
 * PlaylistStatus through setStatus, both in the status field and in private shared preferences, so
 * readStatus and the isExpanding-style helpers can query it from another component. Cancel
 * requests skip the queue in onStartCommand, which flags the running loader or expander.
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
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one queued intent at a time on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread; the volatile fields carry
 * cancellation and status between those threads. currentPlaylist is static, so it outlives any one
 * instance and is also reached through getCurrentPlaylist and setCurrentPlaylist.
 */
public class Radio195631_PlaylistManager extends IntentService
{
	// The playlist currently held by the playlist manager
	private static Playlist currentPlaylist;
	
	// The loader used to load or save a playlist
	private volatile PlaylistLoader loader;
	
	// An instance of PlaylistExpander when the expander is working 
	private volatile PlaylistExpander expander;
	
	// Indicates whether any operations running in this service will be cancelled
	private volatile boolean cancelled;

	// Sends LocalBroadcasts with messages regarding playlist load status
	private LocalBroadcastManager broadcastManager;
	
	// The current status of this playlist manager 
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio195631_PlaylistManager() { super("Radio195631_PlaylistManager"); }
	
	/**
	 * Builds the intent that starts a load of the named file. The max age is set to 0, which makes
	 * loadPlaylist skip its staleness check; an intent without this extra would get
	 * DEFAULT_MAX_AGE_MILLISECS instead.
	 */
	static Intent createLoadIntent( Context context,
									String playlistFile )
	{
		Intent loadIntent = new Intent( Radio195631_PlaylistManager.ACTION_LOAD, null,
										context, Radio195631_PlaylistManager.class );
		loadIntent.putExtra( Radio195631_PlaylistManager.EXTRA_FILENAME, playlistFile );
		loadIntent.putExtra( Radio195631_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
		return loadIntent;
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if( intent != null )
		{
			String action = intent.getAction();
			
			if( Radio195631_PlaylistManager.ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );

				final String playlistFile =
					intent.getStringExtra( Radio195631_PlaylistManager.EXTRA_FILENAME );
				// A missing extra falls back to one day; 0 or below turns off the age check in
				// loadPlaylist.
				final long maxAge = intent.getLongExtra
					( Radio195631_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
				
				// An absent or empty file name is reported as ERROR_LOADING before any loader is
				// created; the error broadcast then carries no filename extra when the name is
				// null.
				if( playlistFile == null || "".equals(playlistFile) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( playlistFile, null );
					return;
				}
				
				Playlist newPlaylist = loadPlaylist( playlistFile, maxAge );
				
				// Cancellation is checked before the null result, so a load stopped through
				// ACTION_CANCEL is reported as CANCELLED_LOADING even though loadPlaylist also
				// returned null.
				if( cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( playlistFile, null );
				}
				else if( newPlaylist == null )
				{
					// Reached when loadPlaylist left status at NOT_FOUND, STALE or ERROR_LOADING,
					// or still at LOADING when the loader failed without throwing; the status name
					// goes into the broadcast so receivers can tell these cases apart.
					Intent newIntent = new Intent();
					newIntent.setAction( appActionPrefix + Radio195631_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
					newIntent.addCategory( Intent.CATEGORY_DEFAULT );
					newIntent.putExtra( Radio195631_PlaylistManager.EXTRA_STATUS, status.name() );
					newIntent.putExtra( Radio195631_PlaylistManager.EXTRA_FILENAME, playlistFile );
		
					// Send the LocalBroadcast
					broadcastManager.sendBroadcast( newIntent );
				}
				else if( newPlaylist != null )
				{
					Intent newIntent = new Intent();
					newIntent.setAction( appActionPrefix + Radio195631_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
					newIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The static playlist is replaced only on success, so a failed load keeps the
					// previous one available.
					currentPlaylist = newPlaylist;
					newIntent.putExtra( Radio195631_PlaylistManager.EXTRA_FILENAME, playlistFile );
					newIntent.putExtra( Radio195631_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id );
		
					// Send the LocalBroadcast
					broadcastManager.sendBroadcast( newIntent );
				}
			}
			else if( Radio195631_PlaylistManager.ACTION_EXPAND.equals( action ) )
			{
				// Expand builds a new playlist from string-array resources named by the intent,
				// keeps the metadata of currentPlaylist, and on success replaces currentPlaylist
				// with it.
				setStatus( PlaylistStatus.EXPANDING );
				
				// The rest of this branch works on this snapshot even if setCurrentPlaylist
				// replaces the static field meanwhile.
				final Playlist oldPlaylist = currentPlaylist;
				
				if( oldPlaylist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				
				Playlist newPlaylist = null;
				
				final String playlistId = oldPlaylist.id;
				// Missing resource id extras default to 0, which getStringArray rejects with
				// Resources.NotFoundException, so the branch ends in ERROR_EXPANDING.
				final int fileNamesArrayResourceId = intent.getIntExtra
					( Radio195631_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
				final int trackTitlesArrayResourceId = intent.getIntExtra
					( Radio195631_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
				final int trackDescriptionsArrayResourceId = intent.getIntExtra
					( Radio195631_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesArrayResourceId = intent.getIntExtra
					( Radio195631_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
				String playlistFile =
					intent.getStringExtra( Radio195631_PlaylistManager.EXTRA_FILENAME );
				// Saving needs the flag and a non-empty name; a null name passes this test, and
				// savePlaylist then reports ERROR_SAVING instead of writing.
				boolean savePlaylist =
					!("".equals(playlistFile)) &&
					intent.getBooleanExtra( Radio195631_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );

				// A cancel that arrived before this point stops the expansion before any resources
				// are read.
				if( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, oldPlaylist.id );
					return;
				}
				else if( oldPlaylist != null )
				{
					Resources r = getResources();
					
					if( r != null )
					{
						// Kept in a field so onStartCommand and onDestroy can cancel it from the
						// main thread while expand runs.
						expander = new PlaylistExpander( oldPlaylist.id,
														 oldPlaylist.name );
	
						if( expander != null )
						{
							try
							{
								String[] tracks = r.getStringArray( fileNamesArrayResourceId );
								String[] trackTitles = r.getStringArray( trackTitlesArrayResourceId );
								String[] trackDescriptions = r.getStringArray( trackDescriptionsArrayResourceId );
								String[] trackTypes = r.getStringArray( trackTypesArrayResourceId );
							
								// The id and name went to the constructor; the remaining metadata
								// is copied here so the expanded playlist keeps the old creator,
								// description, author and category.
								expander.creator = oldPlaylist.creator;
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
							
								newPlaylist = expander.expand( tracks,
																  trackTitles,
																  trackDescriptions,
																  trackTypes )
													.build();
							}
							catch( Resources.NotFoundException e )
							{
								// missing track data leaves newPlaylist null, reported as ERROR_EXPANDING
							}
					  	}
					}
				}
				
				// Cancellation wins over a result, so a playlist built after a cancel is discarded
				// and currentPlaylist keeps the old one.
				if( expander != null && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				else if( newPlaylist != null )
				{
					setStatus( PlaylistStatus.EXPANDED );
					// AudioService is told about the old playlist, before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(oldPlaylist);
					
					if( newPlaylist != null )
					{
						Intent newIntent = new Intent();
						newIntent.setAction( appActionPrefix + Radio195631_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
						newIntent.addCategory( Intent.CATEGORY_DEFAULT );
						currentPlaylist = newPlaylist;
						newIntent.putExtra( Radio195631_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id );

						// Send the LocalBroadcast
						broadcastManager.sendBroadcast( newIntent );
					}

					// Save the expanded playlist if specified in Intent
					if( savePlaylist )
					{
						// Saving comes after the EXPANDED broadcast, so receivers get that first
						// and then a PLAYLIST_SAVED or error broadcast for the file.
						savePlaylist( newPlaylist, playlistFile );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else if( Radio195631_PlaylistManager.ACTION_SAVE.equals( action ) )
			{
				// Writes whatever currentPlaylist holds at this moment; a null playlist or an
				// empty name becomes ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );

				final String playlistFile =
					intent.getStringExtra( Radio195631_PlaylistManager.EXTRA_FILENAME );
				
				savePlaylist( currentPlaylist, playlistFile );
			}
			else if( Radio195631_PlaylistManager.ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Reads the file through a fresh PlaylistLoader kept in the loader field so the main thread
	 * can cancel it. Returns the playlist only when the load neither failed nor was cancelled and
	 * it passes the age check; every other path returns null and leaves NOT_FOUND, STALE,
	 * ERROR_LOADING or the unchanged LOADING as the status.
	 */
	private Playlist loadPlaylist( String playlistFile, long maxAge )
	{
		Playlist result = null;
		
		loader = new PlaylistLoader();
		
		if( loader != null )
		{
			// Load the playlist given by the intent argument
			
			try
			{
				long start = System.currentTimeMillis();
				
				// Read the playlist from the specified file 
				loader.load( this, playlistFile );

				if( !loader.isCancelled() && !loader.hasFailed() )
				{
					long loadingTime = loader.timestamp;
					// Age runs from the loader's timestamp to the moment loading began. Example:
					// start 100000000 and timestamp 10000000 give elapsed 90000000, above a
					// one-day maxAge of 86400000, so the result is STALE; a timestamp later than
					// start gives a negative elapsed, which is also treated as stale.
					long elapsed = start - loadingTime;

					if( maxAge > 0 && (elapsed < 0 || elapsed > maxAge) )
					{
						setStatus( PlaylistStatus.STALE );
						return null;
					}
	
					result = loader.getPlaylist(this);

					setStatus( PlaylistStatus.FRESH );
					// FRESH is recorded and AudioService notified before onHandleIntent stores the
					// playlist and broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch( FileNotFoundException e )
			{
				// Caught before the broader IOException so a missing file is reported as NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return result;
	}
	
	/**
	 * Writes the playlist to the file through a PlaylistLoader built around it, then broadcasts
	 * PLAYLIST_SAVED with the file name, or an error with ERROR_SAVING when an input is missing or
	 * save throws.
	 */
	private void savePlaylist( Playlist playlist, String playlistFile )
	{
		if( playlist == null || playlistFile == null || "".equals(playlistFile) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( playlistFile, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );
		
		// Replaces the loader field, so a cancel now targets this save; onDestroy leaves it
		// running while status is SAVING.
		loader = new PlaylistLoader( playlist );
		if( loader == null ) return;
		
		try
		{
			// Save the playlist using the specified file
			loader.save( this, playlistFile );
			setStatus( PlaylistStatus.SAVED );

			Intent newIntent = new Intent();
			newIntent.setAction( appActionPrefix + Radio195631_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
			newIntent.addCategory( Intent.CATEGORY_DEFAULT );
			newIntent.putExtra( Radio195631_PlaylistManager.EXTRA_FILENAME, playlistFile );

			// Send the LocalBroadcast
			broadcastManager.sendBroadcast( newIntent );
		}
		catch( IOException e )
		{
			e.printStackTrace();

			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( playlistFile, null );
		}
	}

	/**
	 * Keeps the status in memory for broadcasts and writes its name to private shared preferences;
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		
		SharedPreferences preferences =
			getSharedPreferences( Radio195631_PlaylistManager.APP_PREFS_NAME,
								  MODE_PRIVATE );

		if( preferences != null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if( editor != null )
			{
				editor.putString( Radio195631_PlaylistManager.APP_PREFS_STATUS,
								  status.name() );
				
				editor.commit();
			}
		}
	}

	
	/**
	 * Each error broadcast carries the current status name, so setStatus must run first; the file
	 * name and id are added only when non-null.
	 */
	private void broadcastError( String playlistFile,
								 String playlistId )
	{
		Intent newIntent = new Intent();
		newIntent.setAction( appActionPrefix + Radio195631_PlaylistManager.BROADCAST_ERROR );
		newIntent.addCategory( Intent.CATEGORY_DEFAULT );
		newIntent.putExtra( Radio195631_PlaylistManager.EXTRA_STATUS, status.name() );
		
		if( playlistFile != null )
		{
			newIntent.putExtra( Radio195631_PlaylistManager.EXTRA_FILENAME, playlistFile );
		}

		if( playlistId != null )
		{
			newIntent.putExtra( Radio195631_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
		}

		// Send the LocalBroadcast
		broadcastManager.sendBroadcast( newIntent );
	}
	
/********************************************************************************
 * Static Methods
 ********************************************************************************/
	
	static public String getPrefix()
	{
		// The same string with a trailing dot begins every broadcast action, since each suffix
		// starts with a dot.
		return appActionPrefix + ".";
	}
	
	/**
	 * Returns the status last written by setStatus, or UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences
			( Radio195631_PlaylistManager.APP_PREFS_NAME, Context.MODE_PRIVATE );
		
		if( preferences != null && preferences.contains(Radio195631_PlaylistManager.APP_PREFS_STATUS) )
		{
			status = PlaylistStatus.valueOf
				(preferences.getString( Radio195631_PlaylistManager.APP_PREFS_STATUS,
										PlaylistStatus.UNKNOWN.name() ));
		}
		
		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These helpers read the stored status, so they reflect the last setStatus call even when
	 * asked from outside this service.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		// The broadcast manager must exist before any intent is handled, since every result path
		// sends through it.
		super.onCreate();
		
		// Initialize the LocalBroadcastManager field
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy()
	{
		// A running load is marked cancelled, but a loader working while status is SAVING is left
		// alone so a save is not cut off; a running expander is cancelled in any status.
		if( status != PlaylistStatus.SAVING &&
			loader != null && (loader.isPending() || loader.isRunning()) )
		{
			loader.state = LoaderState.CANCELLED;
		}
		
		if( expander != null && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if( intent != null )
		{
			final String action = intent.getAction();

			// Handled here on the main thread because onHandleIntent reaches a queued intent only
			// after the current one finishes; the flags let the running load or expansion notice
			// the cancel.
			if( Radio195631_PlaylistManager.ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				
				if( loader != null )
				{
					loader.state = LoaderState.CANCELLED;
				}
			
				if( expander != null )
				{
					expander.cancel();
				}
			
				stopSelf();
			}
		}
		
		// The intent, a cancel included, is still passed on and queued; onHandleIntent then does
		// nothing for ACTION_CANCEL.
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Suffixes are appended to appActionPrefix, so this action becomes appActionPrefix followed by
	 * .broadcast.PLAYLIST_NOT_LOADED.
	 */
	static public final String BROADCAST_PLAYLIST_NOT_LOADED =
		".broadcast.PLAYLIST_NOT_LOADED";
	
	static public final String BROADCAST_PLAYLIST_LOADED =
		".broadcast.PLAYLIST_LOADED";
	
	static public final String BROADCAST_PLAYLIST_SAVED =
		".broadcast.PLAYLIST_SAVED";
	
	static public final String BROADCAST_PLAYLIST_EXPANDED =
		".broadcast.PLAYLIST_EXPANDED";
	
	static public final String BROADCAST_ERROR =
		".broadcast.ERROR";
	
	static public final String EXTRA_PLAYLIST_ID =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	
	static public final String EXTRA_FILENAME =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	
	static public final String EXTRA_STATUS =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	
	static public final String EXTRA_FILES_RES_ID =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	
	static public final String EXTRA_TITLES_RES_ID =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	
	static public final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	static public final String EXTRA_TRACK_TYPES_RES_ID =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static public final String EXTRA_MAX_AGE_MILLISECS =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static public final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preference file and key under which setStatus stores the status name and readStatus reads it
	 * back.
	 */
	static protected final String APP_PREFS_NAME =
		"com.renbelix.narodnamuzika.Radio195631.PlaylistManager";
	
	static protected final String APP_PREFS_STATUS = "STATUS";
	
	// Load the playlist from the specified file
	private static final String ACTION_LOAD =
		"com.renbelix.narodnamuzika.Radio195631.PlaylistManager.action.LOAD";
	
	// Expand the currently loaded playlist
	private static final String ACTION_EXPAND =
		"com.renbelix.narodnamuzika.Radio195631.PlaylistManager.action.EXPAND";
	
	// Save the currently loaded playlist
	private static final String ACTION_SAVE =
		"com.renbelix.narodnamuzika.Radio195631.PlaylistManager.action.SAVE";
	
	// Cancel the current operation
	private static final String ACTION_CANCEL =
		"com.renbelix.narodnamuzika.Radio195631.PlaylistManager.action.CANCEL";
	
	// Current default max age in milliseconds (a day)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	
	// The prefix for all broadcast actions of this manager
	static public final String appActionPrefix =
		"com.renbelix.narodnamuzika.Radio195631.PlaylistManager";

}
