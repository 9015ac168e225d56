/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from the current one plus string-array resources, and SAVE writes the current
 * playlist to a file. Results go out as local broadcasts, and every status change is also written
 * to shared preferences so the static readStatus helpers can check progress from any context. The
 * static currentPlaylist is the hand-off between actions: LOAD and EXPAND replace it, and EXPAND
 * and SAVE read it, so EXPAND or SAVE needs a LOAD first. CANCEL is handled in onStartCommand on
 * the main thread, which flags the running loader or expander, because queued intents only run
 * after the current one ends.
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

public class Radio195619_PlaylistManager extends IntentService
{
	public Radio195619_PlaylistManager()
	{
		super("Radio195619_PlaylistManager");
	}

	
	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylistFile, so a file of
	 * any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fName)
	{
		Intent serviceIntent = new Intent(getPrefix() + "action.LOAD", null, context, Radio195619_PlaylistManager.class);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fName);
		serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return serviceIntent;
	}
	
	
	/**
	 * Returns null when loading is cancelled, fails, finds a stale file or throws. Every path
	 * except cancel or failure sets a status. On success it also notifies AudioService. The loader
	 * is kept in a field so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (null != loader)
		{
			try
			{
				long loadBegin = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) return loadedPlaylist;
				
				// Age is measured from when this load began. A timestamp later than that start
				// gives a negative age, which also counts as stale.
				long age = loadBegin - loader.timestamp;
				// Example: maxAgeMillis 86400000 with a file saved 25 hours earlier gives age
				// 90000000, which is STALE. A maxAgeMillis of 0 skips this test.
				if (0 < maxAgeMillis && (0 > age || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
	
				loadedPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
	
	/**
	 * Static, so it outlives each service instance and is shared with other classes through the
	 * getter and setter below.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	/**
	 * The do/while(false) lets each failure break to the shared ERROR_SAVING path at the end.
	 * Success returns early after broadcasting PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
		
		do
		{
			// A null playlist, such as a SAVE before any LOAD, ends up as ERROR_SAVING with an
			// error broadcast.
			if (null == playlist || null == fileName || "".equals(fileName)) break;
			
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) return;
			
			try
			{
				loader.save(this, fileName);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				break;
			}
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent playlistInfoIntent = new Intent();
			playlistInfoIntent.setAction("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
			playlistInfoIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
			
			broadcaster.sendBroadcast(playlistInfoIntent);
			
			return;
		}
		while (false);
		
		setStatus(newStatus);
		broadcastError(fileName, null);
	}
	
	/**
	 * Keeps the status both in the field, which broadcastError reads, and in preferences, which
	 * readStatus reads. So call this before broadcastError.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// The preferences file name is the prefix with its trailing dot removed. readStatus must
		// use the same name.
		SharedPreferences settings = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (null == settings) return;
		
		SharedPreferences.Editor editor = settings.edit();
		if (null == editor) return;
		
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. Otherwise it returns the last status any
	 * instance wrote, even one whose service has since stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (null == settings || !settings.contains("STATUS")) return status;
		
		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getPrefix()
	{
		return "com.renbelix.narodnamuzika.Radio195619.PlaylistManager.";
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
		// A loader used for saving is not cancelled, so an unfinished save is not marked cancelled
		// when the service is destroyed.
		if (status != PlaylistStatus.SAVING && null != loader)
		{
			// Signals the loader to stop
			if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (null != expander)
		{
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent) return;
		
		final String action = intent.getAction();
		
		do
		{
			// Branches are tested in turn. Each one ends with break or return, so only one runs
			// per intent.
			if ((getPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the max age defaults to 24 hours. createLoadIntent
				// always sets it to 0.
				long maxAgeMillis = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 1000 * 60 * 60);
				if (null == fileName || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					break;
				}
		
				Playlist loadedPlaylist = loadPlaylistFile(fileName, maxAgeMillis);
				// The cancel check comes before the null check, so a cancelled load is reported as
				// CANCELLED_LOADING and not as PLAYLIST_NOT_LOADED.
				if (cancelled
				    || (null != loader && loader.isCancelled())
				    || (null != expander && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					break;
				}
				
				if (null == loadedPlaylist)
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The broadcast carries the status loadPlaylistFile set, such as STALE or
					// NOT_FOUND, so receivers can tell why nothing loaded.
					notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(notLoadedIntent);
					break;
				}

				Intent playlistInfoIntent = new Intent();
				playlistInfoIntent.setAction("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_LOADED");
				playlistInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
				currentPlaylist = loadedPlaylist;
				playlistInfoIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
				playlistInfoIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
				broadcaster.sendBroadcast(playlistInfoIntent);
				
				break;
			}
			
			if ((getPrefix() + "action.EXPAND").equals(action))
			{
				Playlist expandedPlaylist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist sourcePlaylist = currentPlaylist;
				if (null == sourcePlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					break;
				}
				
				String playlistId = sourcePlaylist.id;
				// A resource id of 0 makes getStringArray throw NotFoundException. The catch turns
				// that into ERROR_EXPANDING.
				int filesRes   = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesRes  = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsRes   = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesRes   = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A null file name still passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				do
				{
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						// Returns directly, since the inner do/while's break would only go on to
						// the result checks below.
						return;
					}
					
					Resources res = getResources();
					if (null == res) break;
					
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
					if (null == expander) break;
					
					try
					{
						String[] files = res.getStringArray(filesRes);
						String[] titles = res.getStringArray(titlesRes);
						String[] descs = res.getStringArray(descsRes);
						String[] types = res.getStringArray(typesRes);
					
						expander.description = sourcePlaylist.description;
						expander.author = sourcePlaylist.author;
						expander.category = sourcePlaylist.category;
						expander.creator = sourcePlaylist.creator;
					
						expandedPlaylist = expander.expand(files, titles, descs, types).build();
					}
					catch (Resources.NotFoundException e)
					{
						// missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
					}
				}
				while (false);
				
				if (null != expander && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					break;
				}
					
				if (null == expandedPlaylist)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					break;
				}
				
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(sourcePlaylist);
				
				if (null != expandedPlaylist)
				{
					Intent playlistInfoIntent = new Intent();
					playlistInfoIntent.setAction("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					playlistInfoIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
					// Replaces the shared playlist, so a later SAVE writes the expanded version.
					currentPlaylist = expandedPlaylist;
					playlistInfoIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(playlistInfoIntent);
				}
				
				if (savePlaylist) savePlaylist(expandedPlaylist, fileName);
				
				break;
			}
			
			if ((getPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
				break;
			}
			
			// Nothing to do here: onStartCommand has already acted on CANCEL before this intent
			// was queued.
			if ((getPrefix() + "action.CANCEL").equals(action))
			{
				break;
			}
		}
		while (false);
	}

	/**
	 * Extras are added only when not null. The status comes from the field, so the caller must
	 * call setStatus first.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(getPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (null != fileName)
		{
			errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		}
		if (null != playlistId)
		{
			errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // Runs on the main thread at once, while onHandleIntent may still be busy with an earlier
        // intent. The cancelled flag is never reset in this class, so it stays set for this
        // instance.
        if (null != intent && (getPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (null != loader) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (null != expander) expander.cancel();
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
	}

}
