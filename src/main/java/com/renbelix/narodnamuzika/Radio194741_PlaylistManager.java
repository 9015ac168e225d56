/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * request at a time, chosen by the intent's action. Each step records its status both in the
 * volatile status field and under the "STATUS" key in private SharedPreferences. That lets static
 * helpers such as readStatus and isLoadingOrExpanding check progress from any ContextWrapper
 * without a service instance. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist must come
 * first. Results go out as LocalBroadcastManager broadcasts that carry filename, playlist id or
 * status extras, and a CANCEL intent is acted on in onStartCommand before it is queued.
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

public class Radio194741_PlaylistManager extends IntentService
{
    /**
     * Static so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and SAVE
     * take it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * always matches the last value setStatus persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once set, every later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on the worker thread and cancelled from the main thread in onStartCommand and
     * onDestroy, so both fields are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio194741_PlaylistManager()
    {
        super("Radio194741_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
     * maxAgeMillis is above zero; the one-day default in onHandleIntent is used only when the
     * extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.action.LOAD", null, 
                context, Radio194741_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                0L);
        return intent;
    }

    /**
     * Keeps the loader in its field so a CANCEL can reach it mid-load. It returns a playlist only
     * for a fresh load, which also sets FRESH and notifies AudioService. It returns null for a
     * missing file (NOT_FOUND), another IOException (ERROR_LOADING), data older than maxAgeMillis
     * (STALE), or a cancelled or failed load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the load, so time spent loading does not add to the age.
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here; LOADING stays until
                // onHandleIntent reports the outcome.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: start 100000000 and timestamp 10000000 give an age of 90000000,
                    // which is over 86400000, so the result is STALE. A negative age means the
                    // saved time is after now, and that also counts as stale.
                    long age = start - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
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
        return playlist;
    }

    /**
     * Returns UNKNOWN when setStatus has never run for this preferences file; stored strings come
     * from name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio194741.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast name in this class starts with this string; the extra keys do
     * not, since they use the shorter "com.renbelix.narodnamuzika.PlaylistManager.extra." form.
     */
    public static String getPrefix()
    {
        return "com.renbelix.narodnamuzika.Radio194741.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE use without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on an
     * IOException. The loader is kept in its field, where onDestroy leaves it alone while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // When filename is null, broadcastError simply leaves out the filename extra.
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                // never runs; lets the IOException handler below compile
                if (false)
                {
                    throw (IOException) null;
                }
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set before the write so a following broadcastError sends the new status; commit
     * writes synchronously on the worker thread, so a readStatus call made afterwards sees the
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio194741.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS",
                        newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; a null filename or
     * playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * All three helpers read the persisted value, not the field, so they work from any context
     * even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so broadcaster is set before any
        // broadcast is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; the loader is only marked cancelled when the
        // status is anything other than SAVING, while the expander is cancelled in every case.
        boolean keep = status == PlaylistStatus.SAVING;
        if (!keep && loader != null)
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is written before the filename is checked, so a request with no filename
                // shows LOADING briefly and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours; createLoadIntent always sets 0 instead, which turns the
                // age check off.
                long maxAge = intent.getLongExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over a loaded result. A CANCEL flag, a cancelled
                    // loader, or an expander cancelled during an earlier EXPAND on this instance
                    // all give CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(
                                    "android.intent.category.DEFAULT");
                            // Set before sending, so receivers that call getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                    "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, and when a failed load
                        // left LOADING in place; the status extra tells them apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(
                                "android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // With no current playlist, expansion stops with ERROR_EXPANDING and an error
                // broadcast that carries no id.
                Playlist source = getCurrentPlaylist();
                if (source != null)
                {
                    String playlistId = source.id;
                    // A missing resource-id extra gives 0, which no resource uses, so
                    // getStringArray throws NotFoundException below and the expansion ends as
                    // ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so save can be true with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && 
                            intent.getBooleanExtra(
                                    "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                                    false);
                    // A CANCEL that arrived before expansion started stops the request here,
                    // before any resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in its field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    source.id, source.name);
                            if (expander != null)
                            {
                                try
                                {
                                    String[] files = 
                                        resources.getStringArray(filesResId);
                                    String[] titles =
                                        resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the source's metadata.
                                    expander.description = source.description;
                                    expander.author = source.author;
                                    expander.category = source.category;
                                    expander.creator = source.creator;
                                    playlist = expander.expand(
                                            files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    // missing track data leaves playlist null: ERROR_EXPANDING
                                }
                            }
                        }
                    }
                    // playlist stays null when getResources returned null or a string-array lookup
                    // threw.
                    boolean failed = playlist == null;
                    // Cancellation is checked first, so a cancel that lands during expand reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (!failed)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the source playlist; the expanded one reaches other
                        // code through currentPlaylist and the PLAYLIST_EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever playlist is current; with none, savePlaylist sends ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Cancelling here on the main thread works because onHandleIntent handles one intent
            // at a time; a queued CANCEL would only run after the work it is meant to stop. The
            // intent still goes to super and is queued, and onHandleIntent does nothing with it.
            if ("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which checks the loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
