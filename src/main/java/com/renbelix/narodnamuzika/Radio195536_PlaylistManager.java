/*
 * An intent service that handles LOAD, EXPAND and SAVE playlist requests one after another on its
 * worker thread and answers each one with a local broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. Each step records its status in a volatile field and
 * also in private shared preferences under "STATUS", so readStatus and the
 * isLoading/isSaving/isExpanding helpers can report progress to other components. The static
 * loadedPlaylist is shared between requests: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it, so one of them needs an earlier load or setCurrentPlaylist. A CANCEL request is caught in
 * onStartCommand, which flags the running loader or expander and stops the service.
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
import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader.LoaderState;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists and
 * reports its progress through local broadcasts.
 */

public class Radio195536_PlaylistManager extends IntentService
{

    /**
     * Returns the package-qualified prefix that the action and broadcast names below begin with.
     */
    public static String getPrefix()
    {
	return "com.renbelix.narodnamuzika.Radio195536.PlaylistManager.";
    }

    /**
     * local broadcaster for sending the results to the activities
     */
    private LocalBroadcastManager broadcaster;

    /**
     * loader/saver and expander in use, kept so that they can be cancelled
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander expander;

    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread, hence volatile;
     * once set, any LOAD or EXPAND this instance handles reports cancellation.
     */
    private volatile boolean cancelled;

    // most recently loaded and/or expanded playlist
    private static Playlist loadedPlaylist;

    public Radio195536_PlaylistManager()
    {
	// IntentService uses this name for its worker thread.
	super("Radio195536_PlaylistManager");
    }

    // returns an intent for loading a saved playlist
    static Intent createLoadIntent(Context context, String filename)
    {
	Intent intent = new Intent(
		"com.renbelix.narodnamuzika.Radio195536.PlaylistManager.action.LOAD", null, context,
		Radio195536_PlaylistManager.class);
	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
	// An age of 0 turns off the staleness check in loadPlaylist, which only applies maxSavedAge >
	// 0, so a saved playlist of any age is accepted instead of the one-day default.
	intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	return intent;
    }
	
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
     * or fails; only the first three set a status here, the rest leave LOADING for onHandleIntent
     * to sort out.
     */
    private Playlist loadPlaylist(String filename, long maxSavedAge)
    {
	Playlist playlist = null;
	playlistStore = new PlaylistLoader();
	if (playlistStore != null)
	{
	    try
	    {
		// Taken before the load, so the age is measured from when the request began.
		long now = System.currentTimeMillis();
		playlistStore.load(this, filename);
		if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
		{
		    long age = now - playlistStore.timestamp;
		    // Example: maxSavedAge 86400000 and a file saved 25 hours ago gives age 90000000, so
		    // the result is STALE and null; a timestamp in the future gives a negative age and
		    // also counts as stale.
		    if (maxSavedAge > 0 && (age < 0 || age > maxSavedAge))
		    {
			setStatus(PlaylistStatus.STALE);

			return null;
		    }

		    playlist = playlistStore.getPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);

		    // AudioService hears of the playlist before onHandleIntent sends the PLAYLIST_LOADED
		    // broadcast.
		    AudioService.onPlaylistLoaded(playlist);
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
	return playlist;
    }

    // returns the status from the shared preferences
    static PlaylistStatus readStatus(ContextWrapper context)
    {
	PlaylistStatus ps = PlaylistStatus.UNKNOWN;

	SharedPreferences shPref = context.getSharedPreferences
		("com.renbelix.narodnamuzika.Radio195536.PlaylistManager", MODE_PRIVATE);
	if (shPref == null)
	    return ps;
	
	// The stored string comes from setStatus as an enum name, which valueOf turns back into the
	// constant; with nothing stored, UNKNOWN is returned.
	if (shPref.contains("STATUS"))
	    ps = PlaylistStatus.valueOf(shPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	return ps;
    }

    static void setCurrentPlaylist(Playlist pl)
	{ loadedPlaylist = pl;}

    // saves the playlist to the specified file
    private void savePlaylist(Playlist pl, String filename)
    {
	if (pl == null || filename == null || "".equals(filename))
	{
	    // playlist or file name missing
	    setStatus(PlaylistStatus.ERROR_SAVING);

	    // A null filename leaves the FILENAME extra out of the error broadcast.
	    broadcastError(filename, null);
	    return;
	}

	setStatus(PlaylistStatus.SAVING);

	// Replacing playlistStore with the saving loader lets onDestroy see it; while the status is
	// SAVING, onDestroy leaves it running.
	playlistStore = new PlaylistLoader(pl);
	if (playlistStore == null)
	    return;

	try
	{
	    playlistStore.save(this, filename);
	    // SAVED is stored before the broadcast, so a receiver calling readStatus already sees it.
	    setStatus(PlaylistStatus.SAVED);

	    Intent completionIntent = new Intent();
	    completionIntent.setAction
		    ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    completionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

	    broadcaster.sendBroadcast(completionIntent);
	}
	catch (IOException e)
	{
	    e.printStackTrace();
	    setStatus(PlaylistStatus.ERROR_SAVING);

	    broadcastError(filename, null);
	}
    }

    // set new status and saves it to the shared preferences as the _most recent_ status
    private void setStatus(PlaylistStatus ps)
    {
	// The field is written first, so broadcastError still reports this status if the preferences
	// can't be opened.
	status = ps;

	SharedPreferences shPref = getSharedPreferences
		("com.renbelix.narodnamuzika.Radio195536.PlaylistManager", MODE_PRIVATE);
	if (shPref == null)
	    return;

	SharedPreferences.Editor shPrefEditor = shPref.edit();
	if (shPrefEditor == null)
	    return;

	shPrefEditor.putString("STATUS", ps.name());
	// commit writes synchronously, so the status is stored before any broadcast that follows.
	shPrefEditor.commit();
    }

    // broadcast playlist manager error with the most recent status
    private void broadcastError(String filename, String plId)
    {
	Intent error = new Intent();
	error.setAction("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.ERROR");
	error.addCategory(Intent.CATEGORY_DEFAULT);
	// Reports whatever setStatus stored last, so every caller sets the status before calling this.
	error.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
	if (filename != null)
	    error.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
	if (plId != null)
	    error.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", plId);
	broadcaster.sendBroadcast(error);
    }

    // returns loaded playlist
    static Playlist getCurrentPlaylist()
	{return loadedPlaylist;}

    // returns true if playlist expansion
    // is in progress, false otherwise
    static boolean isExpanding(ContextWrapper context)
	{return (readStatus(context) == PlaylistStatus.EXPANDING);}

    // returns true if playlist loading or expansion
    // is in progress, false otherwise
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {PlaylistStatus status = Radio195536_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.LOADING ||
	   status == PlaylistStatus.EXPANDING;}

    // returns true if playlist saving or expansion
    // is in progress, false otherwise
    static boolean isSavingOrExpanding(ContextWrapper context)
    {PlaylistStatus status = Radio195536_PlaylistManager.readStatus(context);
    return status == PlaylistStatus.SAVING ||
	   status == PlaylistStatus.EXPANDING;}

    @Override
    public void onCreate()
    {
	super.onCreate();

	// Created before any onHandleIntent runs; every broadcast path uses it.
	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
	// A save in progress is left to finish when the service is destroyed, while a pending or
	// running load is marked cancelled; the expander is cancelled in either case.
	if (status != PlaylistStatus.SAVING)
	{
	    if (playlistStore != null &&
		(playlistStore.isPending() ||
		 playlistStore.isRunning()))
	    {
		playlistStore.state = LoaderState.CANCELLED;
	    }
	}

	if (expander != null &&
	    (expander.isPending() ||
	     expander.isRunning()))
	{
	    expander.cancel();
	}

	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
	if (intent == null)
	    return;

	final String action = intent.getAction();
	if ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.action.LOAD".
	    equals(action))
	    {
		// LOADING is stored before the extras are checked, so the isLoading helpers report it at
		// once.
		setStatus(PlaylistStatus.LOADING);

		String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
		// defaults to one day
		long maxSavedAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		if (filename == null || "".equals(filename))
		{
		    // extras not filled
		    setStatus(PlaylistStatus.ERROR_LOADING);

		    broadcastError(filename, null);
		    return;
		}

		Playlist pl = loadPlaylist(filename, maxSavedAge);

		// Cancellation is checked before the result, so a cancelled request reports
		// CANCELLED_LOADING even if a playlist came back.
		if (cancelled
		    || (playlistStore != null && playlistStore.isCancelled())
		    || (expander != null && expander.isCancelled()))
		{
		    setStatus(PlaylistStatus.CANCELLED_LOADING);
		    broadcastError(filename, null);
		    return;
		}
		else if (pl != null)
		{
		    if (pl != null)
		    {
			Intent completionIntent = new Intent();

			completionIntent.setAction
				("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_LOADED");
			completionIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before broadcasting, so receivers calling getCurrentPlaylist get this playlist.
			loadedPlaylist = pl;
			completionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			completionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", pl.id);
			broadcaster.sendBroadcast(completionIntent);
		    }

		    return;
		}

		// Reached when no playlist came back and nothing was cancelled; the STATUS extra lets
		// receivers tell STALE, NOT_FOUND, ERROR_LOADING, or LOADING left by a failed loader,
		// apart.
		Intent completionIntent = new Intent();

		completionIntent.setAction
			("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		completionIntent.addCategory(Intent.CATEGORY_DEFAULT);

		completionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		completionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

		broadcaster.sendBroadcast(completionIntent);

		return;
	    }

	if ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.action.EXPAND".
	    equals(action))
	{
	    setStatus(PlaylistStatus.EXPANDING);

	    Playlist pl = null;

	    // Expansion works on the most recently loaded playlist, so a LOAD or setCurrentPlaylist
	    // must come first.
	    final Playlist expanded = loadedPlaylist;
	    if (expanded == null)
	    {
		setStatus(PlaylistStatus.ERROR_EXPANDING);

		broadcastError(null, null);
		return;
	    }
	    // Kept so the error broadcasts below can name the playlist.
	    String urlsArrayKey = expanded.id;

	    // A missing extra gives id 0, which getStringArray rejects with
	    // Resources.NotFoundException; that leaves pl null and ends in ERROR_EXPANDING.
	    int plTitlesArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
						       0);
	    int plValsArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
						     0);
	    int plValsAuxArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						      0);
	    int plRadioOrNotsArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							  0);
	    String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
	    // Saving needs the flag and a filename other than ""; a null filename passes this test and
	    // then savePlaylist reports ERROR_SAVING.
	    boolean saveAfterExpanding = !"".equals(filename) &&
		intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	    if (cancelled)
	    {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

		broadcastError(null, expanded.id);
		return;
	    }
	    else if (expanded != null)
	    {
		Resources res = getResources();
		if (res != null)
		{
		    expander = new PlaylistExpander(expanded.id, expanded.name);
		    if (expander != null)
		    {
			try
			{
			    String[] descriptions = res.getStringArray(plTitlesArrayId);
			    String[] titles = res.getStringArray(plValsArrayId);
			    String[] artists = res.getStringArray(plValsAuxArrayId);
			    String[] urls = res.getStringArray(plRadioOrNotsArrayId);
			    // Metadata is copied from the loaded playlist, so the built result carries the
			    // same description, author, category and creator.
			    expander.description = expanded.description;
			    expander.author = expanded.author;
			    expander.category = expanded.category;
			    expander.creator = expanded.creator;
			    pl = expander.expand(descriptions, titles, artists, urls).build();
			}
			catch (Resources.NotFoundException e)
			{
			    // missing track data leaves pl null, reported as ERROR_EXPANDING
			}
		    }
		}
	    }
	    // Checked before the result, so a CANCEL that arrives during expansion wins over a built
	    // playlist.
	    if (expander != null &&
		expander.isCancelled())
	    {
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

		broadcastError(null, urlsArrayKey);
		return;
	    }
	    if (pl != null)
	    {
		setStatus(PlaylistStatus.EXPANDED);

		AudioService.onPlaylistExpanded(expanded);

		if (pl != null)
		{
		    Intent completionIntent = new Intent();
		    completionIntent.setAction
			    ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Replaced before the broadcast, so getCurrentPlaylist in a receiver and any later
		    // SAVE get the expanded playlist.
		    loadedPlaylist = pl;

		    completionIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", pl.id);
		    broadcaster.sendBroadcast(completionIntent);
		}

		// Runs on the same worker thread after the EXPANDED broadcast, so receivers get EXPANDED
		// first and then SAVED or ERROR.
		if (saveAfterExpanding)
		    savePlaylist(pl, filename);
		return;
	    }
	    
	    setStatus(PlaylistStatus.ERROR_EXPANDING);

	    broadcastError(null, urlsArrayKey);
	    return;
	}

	if ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.action.SAVE".
	    equals(action))
	{
	    // SAVE always writes the shared loadedPlaylist; a null one ends in ERROR_SAVING.
	    setStatus(PlaylistStatus.SAVING);

	    savePlaylist(loadedPlaylist, intent.getStringExtra
		    ("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
	    return;
	}

	if ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.action.CANCEL".
	    equals(action))
	{
	    // cancelling is handled in onStartCommand
	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
	if (intent != null)
	{
	    final String action = intent.getAction();
	    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
	    // a load or expansion still running on the worker thread instead of waiting behind it.
	    if ("com.renbelix.narodnamuzika.Radio195536.PlaylistManager.action.CANCEL".equals(action))
	    {
		cancelled = true;
		if (playlistStore != null)
		    playlistStore.state = LoaderState.CANCELLED;
		if (expander != null)
		    expander.cancel();
		stopSelf();
	    }
	}
	return super.onStartCommand(intent, flags, startId);
    }
}
