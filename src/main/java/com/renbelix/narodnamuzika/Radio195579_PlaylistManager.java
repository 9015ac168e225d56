/*
 * An IntentService that loads, expands and saves a playlist one request at a time on its worker
 * thread, keeping the result in a static cache that other classes read through getCurrentPlaylist
 * and setCurrentPlaylist. onHandleIntent dispatches on the action: LOAD reads a saved file and
 * checks its age, EXPAND builds a new playlist from string-array resources on top of the cached
 * one, and SAVE writes the cache to a file. Each step records its progress through setStatus,
 * which writes it to shared preferences so the static is* helpers can read it from any context.
 * Results go out as local broadcasts. A CANCEL action is caught in onStartCommand, which flags the
 * request and cancels the running loader or expander.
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

public class Radio195579_PlaylistManager extends IntentService
{
    // Cache of the loaded playlist
    private static Playlist loadedPlaylist = null;

    /**
     * Loader and expander of the current request; volatile because onStartCommand and onDestroy
     * cancel them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so any later LOAD or EXPAND handled by this
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio195579_PlaylistManager()
    {
        super("Radio195579_PlaylistManager");
    }

    /**
     * Builds a LOAD request. The max age of 0 turns off the staleness check in loadPlaylist, so
     * the saved file is accepted however old it is; the 24-hour default in onHandleIntent applies
     * only to intents without this extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.action.LOAD", null, context, Radio195579_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist read from filename, or null when loading is cancelled, fails, finds no
     * file, hits an I/O error or finds the data too old. A null from cancellation or failure sets
     * no status, so the status stays LOADING unless the caller changes it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before the load, so the time spent reading doesn't count toward the
                // playlist's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    return result;
                }

                // Age of the saved data in milliseconds. With maxAgeMillis 86,400,000 (24 hours)
                // and a timestamp 90,000,000 ms old, the age exceeds the limit and the result is
                // STALE with a null return; a negative age, from a timestamp later than now, is
                // treated as stale too.
                long playlistAge = currentTime - playlistLoader.timestamp;

                // A max age of zero or less skips the age check entirely.
                if (maxAgeMillis > 0
                        && (playlistAge < 0 || playlistAge > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is told before onHandleIntent caches the playlist and
                    // sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught ahead of its parent IOException, so a missing
                // file gets its own status instead of ERROR_LOADING.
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
     * Reads the status persisted by setStatus, so callers can check this service's progress
     * without a reference to it. Returns UNKNOWN when nothing is stored yet; a stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio195579.PlaylistManager", Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The shared-preferences name with a trailing dot, which is also how the action and broadcast
     * strings begin.
     */
    public static String getPrefix()
    {
        return "com.renbelix.narodnamuzika.Radio195579.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Radio195579_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException all end at ERROR_SAVING with an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Returning here keeps the success path from falling through to the error
                    // status below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and writes the name with commit, which blocks until written, so a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // Persist immediately so that readStatus can query this status
        SharedPreferences preferences = getSharedPreferences("com.renbelix.narodnamuzika.Radio195579.PlaylistManager", Context.MODE_PRIVATE);
        if (null != preferences)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status first; filename and
     * playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left alone so a write in progress is not marked cancelled;
     * otherwise a pending or running loader is cancelled. A pending or running expander is
     * cancelled in every case. This also runs after stopSelf from a CANCEL.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // This default applies only when the extra is absent; createLoadIntent always sets
                // 0.
                final long maxAgeMillis = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default to 24 hours

                if (filename != null && !"".equals(filename))
                {
                    // Load a previously saved playlist based on the specified filename
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading because a CANCEL can arrive while load
                    // runs; it wins even if a playlist was returned.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Broadcast load success
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static cache is replaced only on success, so a failed load
                                // keeps the previous playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Broadcast load failure
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
                            // still LOADING when the loader failed without an exception.
                            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    // A null or empty filename is rejected before any loading is tried.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static cache once, so the rest of the expansion works on that one
                // playlist even if the field is replaced meanwhile.
                Playlist loadedPlaylist = Radio195579_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null)
                {
                    String loadedPlaylistId = loadedPlaylist.id;

                    Playlist playlist = null;
                    // Resource ids default to 0 when the extra is missing; getStringArray then
                    // throws Resources.NotFoundException, which ends as ERROR_EXPANDING.
                    int webFilesArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, not empty, so it can still enable saving;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the cached playlist's id and name and
                            // copies its creator, category, author and description below, so the
                            // built playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (playlistExpander != null)
                            {
                                try
                                {
                                    String[] webFilesArray = resources.getStringArray(webFilesArrayId);
                                    String[] titlesArray = resources.getStringArray(titlesArrayId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);

                                    playlistExpander.creator = loadedPlaylist.creator;
                                    playlistExpander.category = loadedPlaylist.category;
                                    playlistExpander.author = loadedPlaylist.author;
                                    playlistExpander.description = loadedPlaylist.description;

                                    // The four arrays are passed side by side to expand, and build
                                    // produces the new playlist.
                                    playlist = playlistExpander.expand(webFilesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    // missing track data ends as ERROR_EXPANDING
                                    playlist = null;
                                }
                            }
                        }
                    }

                    // The expander's own cancel flag is checked before success, so a CANCEL during
                    // expand reports CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service receives the playlist cached before expansion; the
                        // expanded one replaces the cache just below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (playlist != null)
                        {
                            // Broadcast expansion success
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio195579_PlaylistManager.loadedPlaylist = playlist;
                            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs on the same worker thread after PLAYLIST_EXPANDED is sent,
                        // so the status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
                else
                {
                    // With no cached playlist there is nothing to expand, and neither a filename
                    // nor an id is reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever is in the cache; with nothing loaded, savePlaylist ends at
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(Radio195579_PlaylistManager.loadedPlaylist, filename);
            }
            else if ("com.renbelix.narodnamuzika.Radio195579.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * CANCEL is handled here because onStartCommand runs on the main thread as soon as the intent
     * arrives, whereas onHandleIntent would see it only after the current request finishes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.renbelix.narodnamuzika.Radio195579.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels pending work; the intent is still
            // passed to super, and onHandleIntent does nothing with CANCEL if it reaches it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
