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
 * This is an {@link IntentService} subclass for loading, expanding and saving
 * {@link Playlist} objects in a background thread.
 * 
 */
public class Radio195599_PlaylistManager extends IntentService 
{
	/**
	 * the loader used for loading and saving playlists
	 */
	private volatile Playlist.PlaylistLoader 
		loader;
	
	/**
	 * Volatile because onStartCommand runs on the main thread and cancels this expander while
	 * onHandleIntent may still be building on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander
		expander;
	
	/**
	 * the {@link Playlist} that is currently in use
	 */
	private static Playlist 
		sharedPlaylist;
	
	/**
	 * used for sending local broadcasts
	 */
	private LocalBroadcastManager
		broadcaster;
	
	/**
	 * a flag for cancelling the process
	 */
	private volatile boolean
		cancelled;
	
	/**
	 * current status of the playlist-manager
	 */
	private volatile PlaylistStatus
		status = PlaylistStatus.UNKNOWN;
	
	/**
	 * constructor
	 */
	public Radio195599_PlaylistManager()
	{
		// IntentService uses this name for its single worker thread, so LOAD, EXPAND and SAVE
		// intents run one at a time, in order.
		super( "Radio195599_PlaylistManager" );
	}
	
	/**
	 * used by clients to create a new {@link Intent} for loading
	 * a {@link Playlist} from a file, without a maximum age
	 * @param context the client context
	 * @param filename a managed filename for an application-private file
	 * @return an {@link Intent} for loading the playlist from {@code filename}
	 */
	static Intent createLoadIntent
	(
		final Context context,
		final String filename
	)
	{
		final Intent
			intent = new Intent( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.action.LOAD", null, context, Radio195599_PlaylistManager.class );
	
		intent.putExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
		// A max age of 0 turns off the staleness check in loadPlaylist; if this extra were left
		// out, onHandleIntent would default to one day instead.
		intent.putExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}
	
	/**
	 * save a {@link Playlist} in a background thread
	 * @param playlist the playlist to be saved
	 * @param outFileName file path the playlist will be saved to
	 */
	private void savePlaylist
	(
		final Playlist playlist,
		final String outFileName
	)
	{
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING plus an error broadcast.
		if ( playlist != null && outFileName != null && !"".equals( outFileName ) )
		{
			/*
			 * update status
			 */
			setStatus( PlaylistStatus.SAVING );
			
			/*
			 * saving is done with a PlaylistLoader
			 */
			this.loader = new Playlist.PlaylistLoader( playlist );
		
			if ( this.loader == null )
				return;

			try
			{
				this.loader.save( this, outFileName );
				
				/*
				 * update status
				 */
				setStatus( PlaylistStatus.SAVED );

				/*
				 * notify subscribers of the saved file
				 */
				final Intent
					toAll = new Intent();

				toAll.setAction( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				toAll.addCategory( Intent.CATEGORY_DEFAULT );
				toAll.putExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", outFileName );
				this.broadcaster.sendBroadcast( toAll );
				// Returning here keeps a successful save from falling through to the error status
				// and broadcast below.
				return;
			}
			catch ( final IOException e )
			{
				e.printStackTrace();
			}
		}
		/*
		 * update status
		 */
		setStatus( PlaylistStatus.ERROR_SAVING );

		/*
		 * failed to save: broadcast an error
		 */
		broadcastError( outFileName, null );
	}

	public static String getPrefix()
	{
		// Action and broadcast names start with this prefix, e.g. prefix + "action.LOAD"; the
		// extra keys use a different prefix without "Radio195599.".
		return "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.";
	}
	
	/**
	 * The STATUS extra holds the current status, so callers must set the error status before
	 * calling this; filename and id are only added when non-null.
	 */
	private void broadcastError
	(
		final String playlistFilename,
		final String playlistId
	)
	{
		final Intent
			toAll = new Intent();

		toAll.setAction( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.broadcast.ERROR" );
		toAll.addCategory( Intent.CATEGORY_DEFAULT );
		toAll.putExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name() );
		
		if ( playlistFilename != null )
			toAll.putExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename );
		
		if ( playlistId != null )
			toAll.putExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId );

		this.broadcaster.sendBroadcast( toAll );
	}

	/**
	 * sets the shared {@link Playlist}
	 */
	static void setCurrentPlaylist( final Playlist playlist )
	{
		Radio195599_PlaylistManager.sharedPlaylist = playlist;
	}
		
	/**
	 * The status is stored in shared preferences so readStatus can see it from any context;
	 * commit() writes synchronously, so a receiver of the broadcast that follows reads the new
	 * value.
	 */
	private void setStatus( final PlaylistStatus newStatus )
	{
		this.status = newStatus;
		
		final SharedPreferences
			prefs = getSharedPreferences( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager", Context.MODE_PRIVATE );
		
		if ( prefs != null )
		{
			final SharedPreferences.Editor
				editor = prefs.edit();
			
			if ( editor != null )
			{
				editor.putString( "STATUS", newStatus.name() );
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Radio195599_PlaylistManager.sharedPlaylist;
	}
	
	/**
	 * convenience method for determining whether a playlist is being expanded
	 * @return {@code true} if a playlist is currently expanding;
	 * {@code false} otherwise
	 */
	static boolean isExpanding( final ContextWrapper wrapper )
	{
		return readStatus( wrapper ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * convenience method for determining the current status of playlist-expansion
	 * @return {@code true} if the playlist is currently being loaded or expanded;
	 * {@code false} otherwise
	 */
	static boolean isLoadingOrExpanding( final ContextWrapper wrapper )
	{
		final PlaylistStatus
			status = readStatus( wrapper );
		
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus( final ContextWrapper wrapper )
	{
		PlaylistStatus
			status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences
			prefs = wrapper.getSharedPreferences( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager", Context.MODE_PRIVATE );
		
		if ( prefs != null && prefs.contains( "STATUS" ) )
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf( prefs.getString( "STATUS", status.name() ) );
		}
		
		return status;
	}
	
	static boolean isSavingOrExpanding( final ContextWrapper wrapper )
	{
		final PlaylistStatus
			status = readStatus( wrapper );
		
		// This is also true while EXPANDING, not only while SAVING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/*
	 * overridden methods of IntentService
	 */
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
	
		// Every broadcast goes through this instance, so it must be set before any intent is
		// handled.
		this.broadcaster = LocalBroadcastManager.getInstance( this );
	}
	
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
	@Override
	public void onDestroy()
	{
		/*
		 * cancel pending operations
		 */
		if
		(
			this.status != PlaylistStatus.SAVING &&
			this.loader != null &&
			( this.loader.isRunning() || this.loader.isPending() )
		)
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		// The expander is cancelled whatever the status, while the loader above is left alone
		// during SAVING.
		if
		(
			this.expander != null &&
			( this.expander.isRunning() || this.expander.isPending() )
		)
			this.expander.cancel();

		super.onDestroy();
	}
	
	/*
	 * IntentService abstract methods
	 */

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent( final Intent intent )
	{
		// A null intent is ignored and changes no status.
		if ( intent != null )
		{
			final String
				action = intent.getAction();
			
			if ( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.action.LOAD".equals( action ) )
			{
				/*
				 * update status
				 */
				setStatus( PlaylistStatus.LOADING );

				/*
				 * load from the filename provided inside extras;
				 * the maximum age defaults to one day
				 */
				final String
						filename = intent.getStringExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME" );
				
				// Without the extra the max age is 86,400,000 ms (24 * 60 * 60 * 1000, one day);
				// createLoadIntent always sends 0.
				final long
						maxAge = intent.getLongExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );

				if ( filename == null || "".equals( filename ) )
				{
					/*
					 * update status
					 */
					setStatus( PlaylistStatus.ERROR_LOADING );

					/*
					 * this call will broadcast the error
					 */
					broadcastError( filename, null );
					return;
				}

				/*
				 * let the load method handle the states and other properties
				 * of the loader and execute load in the background of the
				 * intent service thread 
				 */
				final Playlist
					loadedPlaylist = this.loadPlaylist( filename, maxAge );

				// are we maybe cancelled just now ?
				if
				(
					this.cancelled ||
					( this.loader != null && this.loader.isCancelled() ) ||
					( this.expander != null && this.expander.isCancelled() )
				)
				{
					/*
					 * update status
					 */
					setStatus( PlaylistStatus.CANCELLED_LOADING );

					/*
					 * broadcast an error
					 */
					broadcastError( filename, null );
					// This return keeps a cancelled load from also sending PLAYLIST_NOT_LOADED or
					// PLAYLIST_LOADED; a loader that reports isFinished() lands here as well.
					return;
				}

				/*
				 * notify subscribers of the laoded playlist
				 */
				if ( loadedPlaylist == null )
				{
					// A null playlist covers NOT_FOUND, STALE and ERROR_LOADING; the STATUS extra
					// tells receivers which one.
					final Intent
					toAll = new Intent();
					
					toAll.setAction("com.renbelix.narodnamuzika.Radio195599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					toAll.addCategory(Intent.CATEGORY_DEFAULT);
					toAll.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
					toAll.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(toAll);
				}
				else if ( loadedPlaylist != null )
				{
					final Intent
						toAll = new Intent();

					toAll.setAction( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.broadcast.PLAYLIST_LOADED" );
					toAll.addCategory( Intent.CATEGORY_DEFAULT );
					// The shared playlist is set before the broadcast, so receivers calling
					// getSharedPlaylist get the new one.
					setCurrentPlaylist( loadedPlaylist );
					toAll.putExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
					toAll.putExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id );
					this.broadcaster.sendBroadcast( toAll );
				}
				
				return;
			}
			else if ( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.action.EXPAND".equals( action ) )
			{
				boolean
					/*
					 * whether the expanded playlist is saved afterwards
					 */
					shouldSave = false;
				
				Playlist
					expandedPlaylist = null;
				
				/*
				 * update status
				 */
				setStatus( PlaylistStatus.EXPANDING );

				/*
				 * there must be a playlist already loaded
				 */
				final Playlist
					savedPlaylist = Radio195599_PlaylistManager.getCurrentPlaylist();
				
				if ( savedPlaylist != null )
				{
					final String
						savedPlaylistId = savedPlaylist.id;
					
					// Missing extras give resource id 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int
						filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0),
						titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0),
						descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
						trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	
					final String
						savedfilename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
		
					// A missing filename (null) still passes this test; savePlaylist then rejects
					// it with ERROR_SAVING.
					if
					(
						!"".equals(savedfilename) &&
						intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
					)
						shouldSave = true;
					
					/*
					 * check if we're cancelled
					 */
					if ( this.cancelled )
					{
						/*
						 * update status
						 */
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
			
						/*
						 * broadcast an error if we're already cancelled before even
						 * running the expander
						 */
						broadcastError( null, savedPlaylist.id );
						return;
					}
					else
					{
						if ( savedPlaylist != null )
						{
							final Resources
								resources = this.getResources();
							
							if ( resources != null )
							{
								// The expander is kept in the field so a CANCEL handled in
								// onStartCommand can reach it during build().
								this.expander = new Playlist.PlaylistExpander( savedPlaylist.id, savedPlaylist.name );
						
								if ( this.expander != null )
								{
									/*
									 * get the string-arrays from resources
									 */
									try
									{
										final String[]
											files = resources.getStringArray( filesResId ),
											titles = resources.getStringArray( titlesResId ),
											descriptions = resources.getStringArray( descriptionsResId ),
											trackTypes = resources.getStringArray( trackTypesResId );
		
										/*
										 * copy the metadata from the saved playlist
										 */
										this.expander.description = savedPlaylist.description;
										this.expander.author = savedPlaylist.author;
										this.expander.category = savedPlaylist.category;
										this.expander.creator = savedPlaylist.creator;
								
										expandedPlaylist = this.expander
											.expand( files, titles, descriptions, trackTypes )
											.build();
									}
									catch ( final Resources.NotFoundException e )
									{
										// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
									}
								}
							}
						}
					}
				
					// This is checked before the null-result test so a cancelled build reports
					// CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if ( this.expander != null && this.expander.isCancelled() )
					{
						/*
						 * update status
						 */
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );

						/*
						 * broadcast an error
						 */
						broadcastError( null, savedPlaylistId );
						return;
					}
					if ( expandedPlaylist != null )
					{
						/*
						 * update status
						 */
						setStatus( PlaylistStatus.EXPANDED );

						// pass the playlist on to the AudioService
						AudioService.onPlaylistExpanded( savedPlaylist );
							
						/*
						 * notify subscribers of the expanded playlist
						 */
						if ( expandedPlaylist != null )
						{
							final Intent
								toAll = new Intent();
	
							toAll.setAction( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							toAll.addCategory( Intent.CATEGORY_DEFAULT );
							setCurrentPlaylist( expandedPlaylist );
							toAll.putExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							this.broadcaster.sendBroadcast( toAll );
						}

						// The save runs after the EXPANDED broadcast; its SAVING, then SAVED or
						// ERROR_SAVING, replaces EXPANDED as the stored status.
						if ( shouldSave )
							this.savePlaylist( expandedPlaylist, savedfilename );
					}
					else
					{
						/*
						 * update status
						 */
						setStatus( PlaylistStatus.ERROR_EXPANDING );
								
						/*
						 * broadcast an error
						 */
						broadcastError( null, savedPlaylistId );
					}
				}
				else
				{
					/*
					 * update status
					 */
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					
					/*
					 * no playlist loaded: broadcast an error
					 */
					broadcastError( null, null );
				}
				return;
			}
			else if ( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.action.SAVE".equals( action ) )
			{
				/*
				 * update status
				 */
				setStatus( PlaylistStatus.SAVING );
				
				/*
				 * localize the playlist to be saved
				 */
				final Playlist
					playlist = Radio195599_PlaylistManager.getCurrentPlaylist();
				
				// With nothing loaded the shared playlist is null, and savePlaylist then reports
				// ERROR_SAVING.
				this.savePlaylist
				(
					playlist,
					intent.getStringExtra( "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME")
				);
				
				return;
			}
			else if ( "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.action.CANCEL".equals( action ) )
			{
				// The cancel itself is done in onStartCommand; the queued copy that reaches the
				// worker does nothing.
				return;
			}
		}
	}
	
    /*
     * overridden methods of Service
     */
    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
	@Override
	public int onStartCommand
	(
		final Intent 
			intent, 
		final int 
			flags, 
		final int
			startId
	)
	{
		// a cancel action is handled right away, before the
		// IntentService gets to run the queued intents
		if ( intent != null && "com.renbelix.narodnamuzika.Radio195599.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
		{
			// This flag is never cleared, so every later intent handled by this instance sees it
			// set.
			this.cancelled = true;
			
			if ( this.loader != null )
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if ( this.expander != null )
				this.expander.cancel();
			
			// stopSelf() with no startId stops the service; onDestroy then cancels any loader or
			// expander still running or pending.
			this.stopSelf();
		}
		
		// The CANCEL intent is still queued, and onHandleIntent returns at once for it.
		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Returns null for a missing file, an I/O error, a stale file, or a finished or failed loader;
	 * the stored status records which one, except for the last case.
	 */
	private Playlist loadPlaylist
	(
		final String filename,
		final long maxAgeInMilliseconds
	)
	{
		/*
		 * load the playlist using a managed PlaylistLoader
		 */
		this.loader = new Playlist.PlaylistLoader();
		
		if ( this.loader == null )
			return null;
		
		Playlist
			playlist = null;
		
		try
		{
			// The time is taken before load(), so the time spent loading does not add to the age.
			final long
				currentTime = System.currentTimeMillis();

			loader.load( this, filename );
			// A finished or failed loader returns null without changing the status, which stays
			// LOADING.
			if ( loader.isCancelled() || loader.hasFailed() )
				return null;

			/*
			 * this method returns a playlist object if the
			 * playlist is not 'stale'; if stale, it updates
			 * the status and returns null
			 */
			final long
				loaderAge = currentTime - loader.timestamp;
			
			// Example: max age 86,400,000, loaded 25 hours ago, age 90,000,000 > max, so STALE; a
			// loadedAt later than currentTime gives a negative age and is stale too.
			if ( maxAgeInMilliseconds > 0 && ( loaderAge < 0 || loaderAge > maxAgeInMilliseconds ) )
			{
				/*
				 * update status
				 */
				setStatus( PlaylistStatus.STALE );
				
				return playlist;
			}
			
			playlist = this.loader.getPlaylist( this );

			/*
			 * update status
			 */
			setStatus( PlaylistStatus.FRESH );
			
			// AudioService gets the playlist on the worker thread, before onHandleIntent sends any
			// broadcast.
			AudioService.onPlaylistLoaded( playlist );
		}
		catch ( final FileNotFoundException e )
		{
			/*
			 * update status
			 */
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch ( final IOException e )
		{
			e.printStackTrace();
			
			/*
			 * update status
			 */
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		
		return playlist;
	}
}
