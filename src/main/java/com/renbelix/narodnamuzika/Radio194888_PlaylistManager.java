/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step's status is written to private shared
 * preferences, so other components can poll it through readStatus and the is… helpers without
 * binding to the service. A loaded or expanded playlist is held in the static currentPlaylist;
 * SAVE writes that playlist out and EXPAND builds on it. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it raises the cancelled flag and cancels the active
 * loader or expander. onHandleIntent checks those flags once its work returns. Every broadcast
 * goes through the broadcaster created in onCreate.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194888_PlaylistManager extends IntentService
{
    public Radio194888_PlaylistManager()
    {
        super("Radio194888_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0L turns off the staleness
     * test in loadPlaylist, which only applies when maxAgeMillis > 0, so any playlist that reads
     * successfully counts as fresh. The one-day default in onHandleIntent applies only to intents
     * that lack this extra.
     */
    static Intent createLoadIntent(Context context, String playlistName)
    {
        final Intent launcher = new Intent("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.action.LOAD",
        		null, context, Radio194888_PlaylistManager.class);
        launcher.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                playlistName);
        launcher.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return launcher;
    }

    /**
     * Creates a new loader on each call and keeps it in the field so that onStartCommand and
     * onDestroy can cancel it while it runs. Returns null for a cancelled, failed, stale, missing
     * or unreadable playlist. When the loader is cancelled or reports failure without throwing, no
     * status is set here, so the caller still sees LOADING.
     */
    private Playlist loadPlaylist(final String playlistName, final long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null)
        {
            try
            {
                // The time is taken before load() runs, so the time spent loading is not added to
                // the playlist's age.
                final long currentTimeMs = System.currentTimeMillis();
                loader.load(this, playlistName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
                    // the age exceeds the limit, so the status becomes STALE and null is returned.
                    // A negative age, meaning a timestamp in the future, is also treated as stale.
                    final long ageMillis = currentTimeMs - loader.timestamp;

                    // a playlist older than maxAgeMillis counts as stale
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here on the worker thread, before
                        // onHandleIntent stores the playlist in currentPlaylist and broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static so callers need only a context, not the service instance. It returns UNKNOWN when no
     * status has been stored yet. valueOf can parse the stored text because setStatus only ever
     * writes enum names.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = ctxw.getSharedPreferences("com.renbelix.narodnamuzika.Radio194888.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the start of the action and broadcast strings and of the preferences file name; the
     * extra keys use a different prefix.
     */
    public static String getPrefix()
    {
        return "com.renbelix.narodnamuzika.Radio194888.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that a later SAVE writes and a later EXPAND extends.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(final ContextWrapper ctxw)
    {
        final PlaylistStatus status = readStatus(ctxw);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers re-reads the persisted status on every call, so the result reflects
     * the last status committed by any instance of the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctxw)
    {
        final PlaylistStatus status = readStatus(ctxw);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctxw)
    {
        final PlaylistStatus status = readStatus(ctxw);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
     * with an error broadcast. Otherwise the playlist is wrapped in a new loader and written.
     * While the status is SAVING, onDestroy leaves that loader alone. On success the status
     * becomes SAVED and a PLAYLIST_SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename)
    {
        boolean errorSaving = false;

        if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
        {
            errorSaving = true;
        }

        if (!errorSaving)
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, playlistFilename);
                }
                catch (final IOException ioe)
                {
                    ioe.printStackTrace();
                    errorSaving = true;
                }
            }
            else
            {
                return;
            }
        }

        if (errorSaving)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVED);

            final Intent reply = new Intent();
            reply.setAction("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                    playlistFilename);
            broadcaster.sendBroadcast(reply);
        }
    }
    
    /**
     * The field is updated first because broadcastError reads it and onDestroy checks it. commit()
     * writes synchronously, so readStatus on another thread sees the new value as soon as this
     * method returns.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio194888.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so every caller sets the status before
     * calling this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null)
        {
            errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast in this class goes through this manager, so broadcasts can only be sent
        // after onCreate has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is saving is allowed to finish. A running or pending loader doing any
        // other work is marked CANCELLED. The expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one queued intent at a time. Intents with an unrecognised
        // action do nothing.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before the filename is checked, so even a rejected request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (playlistFilename == null || "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else
                {
                    final Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);

                    // Cancellation outranks the result: if the cancelled flag, the loader or the
                    // last expander of this instance reports cancellation, the outcome is
                    // CANCELLED_LOADING even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (newPlaylist != null)
                    {
                        final Intent reply = new Intent();
                        reply.setAction("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist changes only when a load succeeds; any other outcome
                        // keeps the previous playlist.
                        currentPlaylist = newPlaylist;

                        reply.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                                playlistFilename);
                        reply.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                newPlaylist.id);
                        broadcaster.sendBroadcast(reply);
                    }
                    else
                    {
                        // The STATUS extra carries whatever loadPlaylist left behind: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
                        // throwing.
                        final Intent reply = new Intent();
                        reply.setAction("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS",
                                status.name());
                        reply.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                                playlistFilename);
                        broadcaster.sendBroadcast(reply);
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND needs an existing currentPlaylist. Without one, the request ends in
                // ERROR_EXPANDING with no playlist id.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null)
                {
                    final String playlistId = oldPlaylist.id;
                    Playlist newPlaylist = null;

                    // A missing resource id defaults to 0. getStringArray(0) then throws
                    // Resources.NotFoundException, which is caught below and leaves newPlaylist
                    // null, giving ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    final int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    final int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    final int trackTypesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    final String playlistFilename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // Saving after the expansion requires SAVE_AFTER_EXPANDING to be true and the
                    // filename not to be "". A null filename passes this test, but savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(playlistFilename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // A CANCEL that arrived before this point ends the request at once, with no
                    // expander created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (oldPlaylist != null)
                        {
                            final Resources resources = getResources();

                            if (resources != null)
                            {
                                // Stored in the field so that a CANCEL handled in onStartCommand
                                // can reach it while expand() is running.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                                if (expander != null)
                                {
                                    try
                                    {
                                        final String[] fileArray = resources.getStringArray(filesResId);
                                        final String[] titleArray = resources.getStringArray(titlesResId);
                                        final String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                        final String[] trackTypeArray = resources.getStringArray(trackTypesResId);

                                        // The metadata of the old playlist is copied onto the
                                        // expander before expanding. The four resource arrays are
                                        // passed in the order files, titles, descriptions, track
                                        // types.
                                        final Playlist.PlaylistExpander activeExpander = expander;
                                        activeExpander.description = oldPlaylist.description;
                                        activeExpander.author = oldPlaylist.author;
                                        activeExpander.category = oldPlaylist.category;
                                        activeExpander.creator = oldPlaylist.creator;

                                        newPlaylist = activeExpander.expand(fileArray, titleArray,
                                                descriptionArray, trackTypeArray).build();
                                    }
                                    catch (final Resources.NotFoundException nfe)
                                    {
                                        // missing track data leaves newPlaylist null, reported as ERROR_EXPANDING
                                    }
                                }
                            }
                        }
                    }

                    // Cancellation checked after expansion outranks a successfully built playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the old playlist, before currentPlaylist is
                        // replaced by the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        // send broadcast about playlist expanded
                        if (newPlaylist != null)
                        {
                            final Intent reply = new Intent();
                            reply.setAction("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            reply.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                    newPlaylist.id);
                            broadcaster.sendBroadcast(reply);
                        }

                        // The save runs after the EXPANDED broadcast, so the persisted status then
                        // moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (savePlaylist)
                        {
                            savePlaylist(newPlaylist, playlistFilename);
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
            else if ("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves the static currentPlaylist; if none exists, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String playlistFilename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if ("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect
        // immediately instead of waiting behind queued work. The cancelled flag is never cleared,
        // so later LOAD or EXPAND intents handled by this same instance also end as cancelled. The
        // CANCEL intent is still passed on to super and reaches onHandleIntent, which does nothing
        // with it.
        if (intent != null && "com.renbelix.narodnamuzika.Radio194888.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so it outlives any single service instance and is shared by every caller of the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because these fields are written on both the main thread (onStartCommand,
     * onDestroy) and the worker thread, and each thread must see the other's latest writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
}
