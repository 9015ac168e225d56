/*
 * Runs playlist work on an IntentService worker thread, handling load, expand, save and cancel
 * requests that arrive as intents. onHandleIntent dispatches by action to loadPlaylist, the
 * expansion steps or savePlaylist; each step records progress through setStatus and reports its
 * outcome as a local broadcast. The status is kept both in a volatile field and in shared
 * preferences, so the static readStatus and is* queries can answer without a service instance. The
 * resulting playlist sits in a static field shared with getCurrentPlaylist and setCurrentPlaylist,
 * and expand or save acts on whatever that field holds when the request is handled. Cancel intents
 * are acted on in onStartCommand, before queued work reaches onHandleIntent.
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

public class Radio194882_PlaylistManager extends IntentService
{
    /**
     * Shared-preferences file that holds the persisted status; getPrefix builds a key prefix from
     * this name.
     */
    public static final String PREFS_FILE = "com.renbelix.narodnamuzika.Radio194882.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194882.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194882.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194882.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194882.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; it is assigned only after a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * The loader of the current load or save and the current expander; onStartCommand and
     * onDestroy cancel them from the main thread while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared, so every later load or expand handled by this
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;


    public Radio194882_PlaylistManager()
    {
        super("Radio194882_PlaylistManager");
    }


    /**
     * Puts a max age of 0, which turns off the age check in loadPlaylist, so a readable playlist
     * is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio194882_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }


    /**
     * Returns the loaded playlist, or null when the loader is cancelled or fails, or when the file
     * is stale, missing or unreadable. On cancel or failure no status is set, so the caller's
     * status stays in place; on success AudioService is notified before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            // Taken before the load, so the age is measured from when loading started rather than
            // when it finished.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            // Example: with maxAge 86,400,000 (one day) and a timestamp 172,800,000 ms before now,
            // ageMillis exceeds maxAge and the result is STALE.
            final long ageMillis = now - loader.timestamp;

            // A positive max age rejects playlists that are too old or dated in the future
            if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

            return playlist;

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREFS_STATUS_KEY))
            return PlaylistStatus.UNKNOWN;

        String statusName = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(statusName);
    }


    public static String getPrefix()
    {
        return PREFS_FILE + ".";
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }


    /**
     * On success this sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist,
     * a null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     * Replacing the loader field lets a cancel from onStartCommand reach the save loader.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;
        Exception exception = null;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                exception = e;
                error = true;
            }
        }
        else
            error = true;

        if (error) {
            if (exception != null)
                exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * The broadcast carries the current status name, so callers set the failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }


    /**
     * These checks read the persisted status rather than the field, so they work from any context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every result broadcast goes through this manager and stays inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // During a save the loader is not cancelled, so a save in progress can finish; any other
        // running or pending loader is marked cancelled, and the expander is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null)
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before validation, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is one day: 1*24*60*60*1000 = 86,400,000 ms.
            // createLoadIntent sets 0 instead, which turns the check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1 * 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(filename, maxAge);

            // Cancellation takes precedence over a result: a set flag, a cancelled loader, or an
            // expander cancelled earlier in this instance ends the request as CANCELLED_LOADING
            // even when a playlist was loaded.
            if (cancelled || (loader != null && loader.isCancelled())
             || (expander != null && expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    Intent intentOK = new Intent();
                    intentOK.setAction(ACTION_PLAYLIST_LOADED);
                    intentOK.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    loadedPlaylist = newPlaylist;
                    intentOK.putExtra(EXTRA_FILENAME, filename);
                    intentOK.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(intentOK);
                }
            }
            else {
                // The status carried is the one loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader failed without an exception.
                Intent intentErr = new Intent();
                intentErr.setAction(ACTION_PLAYLIST_NOT_LOADED);
                intentErr.addCategory(Intent.CATEGORY_DEFAULT);
                intentErr.putExtra(EXTRA_STATUS, status.name());
                intentErr.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentErr);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Expansion builds a new playlist from four string-array resources whose ids come in
            // the intent, reusing the id, name and metadata of the loaded playlist.
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy, so a later setCurrentPlaylist does not change what is being expanded.
            Playlist preExpandPlaylist = loadedPlaylist;
            if (preExpandPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = preExpandPlaylist.id;
            Playlist newExpandedPlaylist = null;

            // A missing id defaults to 0; getStringArray then throws Resources.NotFoundException,
            // which is caught below and leads to ERROR_EXPANDING.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename keeps the extra's value, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (("".equals(filename)) ? false :
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, preExpandPlaylist.id);
                return;
            }
            else if (preExpandPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(preExpandPlaylist.id, preExpandPlaylist.name);
                    if (expander != null) {
                        try {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the metadata so the expanded playlist keeps the description, author,
                            // category and creator of the original.
                            expander.description = preExpandPlaylist.description;
                            expander.author = preExpandPlaylist.author;
                            expander.category = preExpandPlaylist.category;
                            expander.creator = preExpandPlaylist.creator;

                            newExpandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            // missing track data leaves newExpandedPlaylist null, reported as ERROR_EXPANDING
                        }
                    }
                }
            }

            // Checked after the work, so a cancel that arrives during expansion discards a result
            // even after it was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newExpandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expanding; loadedPlaylist
                // switches to the expanded one before the broadcast so receivers can read it.
                AudioService.onPlaylistExpanded(preExpandPlaylist);
                if (newExpandedPlaylist != null) {
                    Intent intentOK = new Intent();
                    intentOK.setAction(ACTION_PLAYLIST_EXPANDED);
                    intentOK.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = newExpandedPlaylist;
                    intentOK.putExtra(EXTRA_PLAYLIST_ID,
                                      newExpandedPlaylist.id);
                    broadcastManager.sendBroadcast(intentOK);
                }
                // Saving runs after the expanded broadcast and moves the status from EXPANDED to
                // SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(newExpandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever loadedPlaylist holds at this moment; if nothing is loaded,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is busy with earlier work. stopSelf without an id stops the service
        // regardless of other pending requests, and the cancel intent still reaches
        // onHandleIntent, where it does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
