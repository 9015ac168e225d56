/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the step from
 * action strings built on getPrefix(). Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences under "STATUS", so the static helpers can report progress to other
 * components without the service instance. The loaded or expanded playlist is kept in a static
 * field, and EXPAND and SAVE work on it, so a LOAD has to succeed first. Results go out as local
 * broadcasts and AudioService callbacks. A CANCEL intent is acted on in onStartCommand, on the
 * main thread, by flagging the running loader or expander.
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

public class Radio195580_PlaylistManager
		extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances: set by a successful LOAD and replaced by a
	 * successful EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Replaced on each load or save and read on the main thread by onStartCommand and onDestroy to
	 * cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance, so LOAD or EXPAND requests
	 * that run later in the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; an intent without that extra gets the one-day default instead.
	 */
	static
	Intent createLoadIntent(final Context context, final String filename)
	{
		Intent result = null;
		
		result = new Intent(getPrefix() + "action.LOAD", null, context,
				Radio195580_PlaylistManager.class);
		result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return result;
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, when the data is stale, or on a file
	 * error. The status then reads LOADING, STALE, NOT_FOUND or ERROR_LOADING, and onHandleIntent
	 * sends it in the not-loaded broadcast.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (null != loader) {
			try {
				// The time is taken before loading, so the time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				
				long age = now - loader.timestamp;
				// With a max age of 86400000 and a timestamp 90000000 ms old, the age exceeds the
				// limit and the result is STALE with no playlist. A timestamp in the future
				// (negative age) is treated as stale as well.
				if (maxAgeMillisecs > 0l && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static
	public String getPrefix() {
		return "com.renbelix.narodnamuzika.Radio195580.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status, so any component can query it. It returns UNKNOWN when nothing
	 * has been stored yet.
	 */
	static
	PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio195580.PlaylistManager",
			Context.MODE_PRIVATE);

		if ((sp != null) && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static
	boolean isExpanding(final ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static
	boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		// The status is read once, so both comparisons see the same value.
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static
	boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * Creates Radio195580_PlaylistManager.
	 */
	public Radio195580_PlaylistManager()
	{
		super("Radio195580_PlaylistManager");
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. A pending or running load is cancelled by writing
		// the loader state directly.
		if ((PlaylistStatus.SAVING != status) && (null != loader)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	static
	void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/*
	 * PlaylistManager.action.LOAD
		PlaylistManager.extra.FILENAME
		PlaylistManager.extra.MAX_AGE_MILLISECS

		PlaylistManager.action.EXPAND
		PlaylistManager.extra.FILES_RES_ID
		PlaylistManager.extra.TITLES_RES_ID
		PlaylistManager.extra.DESCRIPTIONS_RES_ID
		PlaylistManager.extra.TRACK_TYPES_RES_ID
		PlaylistManager.extra.SAVE_AFTER_EXPANDING
		PlaylistManager.extra.FILENAME
		
		PlaylistManager.action.SAVE
		PlaylistManager.extra.FILENAME
		PlaylistManager.action.CANCEL
		PlaylistManager.broadcast.ERROR
		PlaylistManager.extra.STATUS
		PlaylistManager.extra.FILENAME
		PlaylistManager.extra.PLAYLIST_ID
		
		PlaylistManager.broadcast.PLAYLIST_LOADED
		PlaylistManager.extra.FILENAME
		PlaylistManager.extra.PLAYLIST_ID
		
		PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
		PlaylistManager.extra.STATUS
		PlaylistManager.extra.FILENAME
		
		PlaylistManager.broadcast.PLAYLIST_EXPANDED
		PlaylistManager.extra.PLAYLIST_ID
		
		PlaylistManager.broadcast.PLAYLIST_SAVED
		PlaylistManager.extra.FILENAME		
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// The error broadcast still goes out, carrying whatever filename was given, including
		// none.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The new loader wraps the playlist and replaces the field, so a CANCEL that arrives
		// during the save targets it.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		// The single-pass loop lets an IOException break to the shared error tail below, while
		// success returns from inside.
		do {
			try {
				loader.save(this, filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				break;
			}
			setStatus(PlaylistStatus.SAVED);
			broadcaster.sendBroadcast(new Intent().setAction(
					getPrefix() + "broadcast.PLAYLIST_SAVED")					// PlaylistManager.broadcast.PLAYLIST_SAVED
					.addCategory(Intent.CATEGORY_DEFAULT).putExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename));
			return;
		} while (false);
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so readStatus from elsewhere sees the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.renbelix.narodnamuzika.Radio195580.PlaylistManager", Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor editor = sp.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");	// PlaylistManager.broadcast.ERROR
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static
	Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent) {
			return;
		}
		String action = intent.getAction();
		if ((getPrefix() + "action.LOAD").equals(action)) {			// PlaylistManager.action.LOAD

			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
			// The extra defaults to one day when absent; createLoadIntent sets 0 to accept any
			// age.
			final long maxAgeMillisecs = intent.getLongExtra(
					"com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if ((null == filename) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked before the null result, so a cancelled load sends ERROR with
			// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
			if (cancelled || ((null != loader) && loader.isCancelled())
					|| ((null != expander) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (null == playlist) {
				broadcaster.sendBroadcast(new Intent()										// PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
						.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name())
						.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename));
				return;
			} else if (null != playlist) {
				// The playlist becomes the current one inside the extra expression, before the
				// broadcast is sent.
				broadcaster.sendBroadcast(new Intent()
						.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED")		// PlaylistManager.broadcast.PLAYLIST_LOADED
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename)
						.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
								(currentPlaylist = playlist).id));
			}
		} else if ((getPrefix() + "action.EXPAND").equals(action)) {	// PlaylistManager.action.EXPAND
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			Playlist expanded = null;
			// A missing resource-ID extra leaves 0, which names no resource, so the getStringArray
			// call below throws and the request ends as ERROR_EXPANDING.
			int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
			// A null filename still passes this test; savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename))
					&& intent.getBooleanExtra(
							"com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (null != playlist) {
					Resources res = getResources();
					if (null != res) {
						// The expander starts from the current playlist's ID and name and copies
						// its creator, description, author and category.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						do {
							if (null == expander) {
								break;
							}
							expander.creator = playlist.creator;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							try {
								expanded = expander.expand(
										res.getStringArray(filesResId),
										res.getStringArray(titlesResId),
										res.getStringArray(descriptionsResId),
										res.getStringArray(trackTypesResId)).build();
							} catch (Resources.NotFoundException ex) {
								// missing track data ends as ERROR_EXPANDING
								expanded = null;
							}
						} while (false);
					}
				}
			}
			do {
				// A cancel takes precedence over a result, so a cancelled expander reports
				// CANCELLED_EXPANDING even if it built a playlist.
				if ((null != expander) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (null != expanded) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					broadcaster.sendBroadcast(new Intent()
							.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED")	// PlaylistManager.broadcast.PLAYLIST_EXPANDED
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
									(currentPlaylist = expanded).id));
					// The save runs only after the EXPANDED broadcast, so the status then moves on
					// to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} while (false);
		} else if ((getPrefix() + "action.SAVE").equals(action)) {	// PlaylistManager.action.SAVE
			setStatus(PlaylistStatus.SAVING);
			// The current playlist may be null here, and savePlaylist then reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((getPrefix() + "action.CANCEL").equals(action)) {	// PlaylistManager.action.CANCEL
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent may be busy on the worker, which is
		// why cancelling happens here rather than in the queue. The intent is still passed to
		// super, and onHandleIntent ignores it.
		if ((null != intent)
				&& (getPrefix() + "action.CANCEL").equals(intent.getAction())) {	// PlaylistManager.action.CANCEL
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// Stopping the service also triggers onDestroy, which repeats the cancel checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
