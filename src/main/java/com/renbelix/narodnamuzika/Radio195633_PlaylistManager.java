/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records its status in shared
 * preferences, so other components can query progress through the static readers without holding
 * the service. The static currentPlaylist carries the result of a successful load or expand, and
 * later expand and save requests work on it, so one of those, or setCurrentPlaylist, must come
 * first. Cancel requests are caught in onStartCommand on the main thread and set flags that the
 * worker checks after each stage.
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

public class Radio195633_PlaylistManager extends IntentService {
	/**
	 * Prefix handed out by getPrefix.
	 */
	private static final String APP_ID_RADIO_19_56_33 = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager.";
	private static final String PREF_NAME = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager";
	private static final String PS_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.renbelix.narodnamuzika.Radio195633.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day (24 × 60 × 60 × 1000 ms), used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives the service instance and is readable through getCurrentPlaylist; it
	 * is replaced only on a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand, on the main thread, writes to the loader and expander while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status that setStatus also persists; broadcastError reports this
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	public Radio195633_PlaylistManager() {
		super("Radio195633_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context c, String filename)
	{
		// a max age of 0 disables the staleness check
		return new Intent(ACTION_LOAD, null, c, Radio195633_PlaylistManager.class)
			.putExtra(EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}

	/**
	 * Returns a playlist only when the load finished without cancellation or failure and passed
	 * the age check. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * still LOADING if the loader cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxageMillis)
	{
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if (store != null) try
		{
			// Captured before the load, so age is measured from when the request started.
			long now = System.currentTimeMillis();
			store.load(this, filename);
			if (!store.isCancelled() && !store.hasFailed())
			{
				// Example: with maxageMillis 86400000 and a timestamp 90000000 ms before now, age
				// 90000000 exceeds the limit and the result is STALE. A negative age, meaning a
				// timestamp in the future, is also stale.
				long age = now - store.timestamp;
				if (maxageMillis > 0 &&
					(age < 0 || age > maxageMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// share the loaded playlist with the AudioService
					AudioService.onPlaylistLoaded(playlist);
				}
			}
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
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus of any instance; it is UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PS_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public static String getPrefix() {
		return APP_ID_RADIO_19_56_33;
	}
	
	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException from the save takes the same error tail.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(pl);
			if (store == null)
				return;
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        Intent i = new Intent();
		        i.setAction(ACTION_PLAYLIST_SAVED);
		        i.addCategory(Intent.CATEGORY_DEFAULT);
		        i.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(i);
				// Skips the error tail below.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus stat)
	{
		status = stat;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PS_STATUS, stat.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Carries the current status as the reason, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any component, even while no
	 * service instance exists.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast depends on this manager, and onCreate always runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left running, while a pending or running load or expansion is
		// cancelled.
		if (status != PlaylistStatus.SAVING &&
			store != null && 
			(store.isPending() || store.isRunning()))
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && 
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Playlist pl = null;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before the filename is checked, so a missing filename ends in
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxageMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					pl = loadPlaylist(filename, maxageMillis);
					// Cancellation outranks the result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled ||
						(store != null && store.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (pl != null)
					{
				        if (pl != null)
				        {
					        Intent i = new Intent();
					        i.setAction(ACTION_PLAYLIST_LOADED);
					        i.addCategory(Intent.CATEGORY_DEFAULT);
					        // currentPlaylist changes only here, on a successful load.
					        currentPlaylist = pl;
					        i.putExtra(EXTRA_FILENAME, filename);
					        i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					        broadcastManager.sendBroadcast(i);
				        }
						return;
					}
			        // Covers STALE, NOT_FOUND, ERROR_LOADING, or a loader that cancelled or failed
			        // quietly; the status extra lets receivers tell these apart.
			        Intent i = new Intent();
			        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
			        i.addCategory(Intent.CATEGORY_DEFAULT);
			        i.putExtra(EXTRA_STATUS, status.name());
			        i.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(i);
					return;
				}
				else
					setStatus(PlaylistStatus.ERROR_LOADING);
				// Reached only with a null or empty filename; a null filename is left out of the
				// broadcast.
				broadcastError(filename, null);
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last load or expand produced; with none, control falls
				// through to the error at the end of this branch.
				pl = currentPlaylist;
				if (pl != null)
				{
					String orig_playlist_id = pl.id;
					// A missing extra gives 0, which getStringArray rejects with
					// NotFoundException, so expansion yields nothing and ends in ERROR_EXPANDING.
					int files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs both the flag and a filename that is not empty.
					boolean save_after = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;

					// Checked before any resource work, so a cancelled service does no expansion.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else
					{
						// get the parent playlist items resources
						Resources res = getResources();
						if (res != null)
						{
							// prepare to expand the playlist into this object
					        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
					        if (expander != null)
					        {
						        // get the arrays to expand
						        try
						        {
							        final String[] files = res.getStringArray(files_resid);
							        final String[] titles = res.getStringArray(titles_resid);
							        final String[] descriptions = res.getStringArray(descriptions_resid);
							        final String[] types = res.getStringArray(track_types_resid);
									// copy the playlist settings to the expander
									expander.description = pl.description;
									expander.author = pl.author;
									expander.category = pl.category;
									expander.creator = pl.creator;
									// do the expansion
									expanded = expander
										.expand(files, titles, descriptions, types)
										.build(); // consolidate the expanded playlist
						        }
						        catch (Resources.NotFoundException e)
						        {
						        	// missing track data leaves expanded null, reported as ERROR_EXPANDING
						        }
					        }
						}
					}
					
					// Cancellation during expansion outranks a built result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig_playlist_id);
						return;
					}
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						if (expanded != null)
						{
					        Intent i = new Intent();
					        i.setAction(ACTION_PLAYLIST_EXPANDED);
					        i.addCategory(Intent.CATEGORY_DEFAULT);
					        // Replaces the current playlist with the expanded one, so a later SAVE
					        // writes the expanded version.
					        currentPlaylist = expanded;
					        i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					        broadcastManager.sendBroadcast(i);
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save_after)
							savePlaylist(expanded, filename);
						return;
					}
					else
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, orig_playlist_id);
					return;
				}
				// No current playlist, so the error names neither a file nor a playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				// savePlaylist sets SAVING again when its inputs are valid, and otherwise replaces
				// it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches work already
	 * running instead of waiting behind it. stopSelf then leads to onDestroy, and the cancel
	 * intent itself is queued but ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (store != null)
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
