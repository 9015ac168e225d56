/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file, checks its age and publishes
 * it as the static current playlist; EXPAND builds a fuller playlist from four string-array
 * resources and can then save it; SAVE writes the current playlist to a file. Each step records
 * its status both in a volatile field and in private SharedPreferences, and the static helpers
 * read the stored value back. Outcomes go out as local broadcasts carrying the filename, playlist
 * id or status. CANCEL is caught in onStartCommand on the main thread, which marks the running
 * loader or expander cancelled and stops the service, and onDestroy cancels what is still pending.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The status
 * is mirrored to SharedPreferences so other components can query it through the static helpers.
 * Results are reported as intents whose actions start with getPrefix().
 */
public class Radio195532_PlaylistManager extends IntentService {

    /**
     * Shared across the process: replaced after a successful load or expand, read by EXPAND and
     * SAVE, and exposed through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; also
     * the source of the STATUS extra in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; checked after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader is current, for a load or a save, so the main thread can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so any component can ask without a
     * reference to the service instance.
     */
    static boolean isLoadingOrExpanding (android.content.ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding (android.content.ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (android.content.ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Common start of every action and broadcast name this service uses, so receivers can filter
     * on it.
     */
    public static String getPrefix () {
        return "com.renbelix.narodnamuzika.Radio195532.PlaylistManager.";
    }
    
    public Radio195532_PlaylistManager () {
        super("Radio195532_PlaylistManager");
    }

    static Intent createLoadIntent (Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
        // accept a file of any age; an intent without the extra gets one day instead.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195532.PlaylistManager.action.LOAD", null, context, Radio195532_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist (String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without setting a status, so the status
                // stays LOADING unless onHandleIntent then reports cancellation.
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                long age = now - loader.timestamp;
                // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms before
                // now is STALE; a timestamp in the future gives a negative age and is STALE as
                // well.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets SAVED and broadcasts PLAYLIST_SAVED on success; a null playlist, a null or empty
     * filename, or a write exception all fall through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("com.renbelix.narodnamuzika.Radio195532.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(saved);
                return;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; a stored name is turned back into
     * the enum with valueOf.
     */
    static PlaylistStatus readStatus (android.content.ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = wrapper.getSharedPreferences("com.renbelix.narodnamuzika.Radio195532.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously, so readStatus called right after this sees the new
     * value.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        android.content.SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio195532.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name together with whichever of filename and playlist id are
     * non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.renbelix.narodnamuzika.Radio195532.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            error.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            error.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(error);
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Must be set before any request runs, since every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy () {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING)
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // The expander is cancelled whether or not a save is running.
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.renbelix.narodnamuzika.Radio195532.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            // Without the extra the age limit defaults to 24*60*1000*60 = 86,400,000 ms, one day.
            long maxAge = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60L*1000L*60L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // A CANCEL that arrived during the load overrides whatever result came back.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction("com.renbelix.narodnamuzika.Radio195532.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = playlist;
                    loaded.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else {
                Intent notLoaded = new Intent();
                notLoaded.setAction("com.renbelix.narodnamuzika.Radio195532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or LOADING for
                // a loader that failed without an exception.
                notLoaded.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                notLoaded.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoaded);
            }
        } else if ("com.renbelix.narodnamuzika.Radio195532.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever the last load or expand published; with none it fails at
            // once.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            int filesId, titlesId, descriptionsId, trackTypesId;
            boolean save;
            String playlistId, saveFilename;

            playlistId = playlist.id;
            // A missing id extra defaults to 0, which getStringArray rejects with
            // NotFoundException, so the expand ends as ERROR_EXPANDING.
            filesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            saveFilename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
            // Saving needs the flag plus a filename that is not empty; a null filename passes this
            // test and savePlaylist then reports ERROR_SAVING.
            save = !"".equals(saveFilename) && intent.getBooleanExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Playlist expanded;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expanded = null;
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field before expanding so a CANCEL on the main thread can
                    // reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files; String[] titles; String[] descriptions; String[] trackTypes;
                        try {
                            files = res.getStringArray(filesId);
                            titles = res.getStringArray(titlesId);
                            descriptions = res.getStringArray(descriptionsId);
                            trackTypes = res.getStringArray(trackTypesId);
                            // Metadata the resource arrays don't carry is copied from the loaded
                            // playlist.
                            expander.description = playlist.description;
                            expander.creator = playlist.creator;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        } catch (Resources.NotFoundException e) {
                            // missing track data ends as ERROR_EXPANDING
                            expanded = null;
                        }
                    } else
                        expanded = null;
                } else
                    expanded = null;
            } else
                expanded = null;
            
            // Cancellation is checked before the result, so a cancelled expander reports
            // CANCELLED_EXPANDING even if it produced a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.renbelix.narodnamuzika.Radio195532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one, so a later SAVE writes it.
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so after a
                // save EXPANDED is no longer the stored status.
                if (save)
                    savePlaylist(expanded, saveFilename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.renbelix.narodnamuzika.Radio195532.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the shared current playlist; with none loaded this ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));
        } else if ("com.renbelix.narodnamuzika.Radio195532.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier request instead of waiting behind it.
        if (intent != null && "com.renbelix.narodnamuzika.Radio195532.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels anything still pending.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
