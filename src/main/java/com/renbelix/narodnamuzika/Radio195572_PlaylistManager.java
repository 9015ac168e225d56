/*
 * Runs as an IntentService that loads, expands and saves the current playlist on a worker thread.
 * Each phase is stored as a PlaylistStatus in private SharedPreferences, and outcomes go out as
 * local broadcasts. LOAD reads a stored playlist through a Playlist.PlaylistLoader and can reject
 * copies older than a maximum age. EXPAND rebuilds the static current playlist from string-array
 * resources through a Playlist.PlaylistExpander and may then save it, while SAVE writes the
 * current playlist to a file. A CANCEL intent is acted on in onStartCommand on the main thread, so
 * it can flag and cancel work that onHandleIntent is still running.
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

public class Radio195572_PlaylistManager extends IntentService {

    /**
     * Status lives in a preferences file rather than only in the instance, so the static readers
     * below can query it from any component and it survives the service being destroyed.
     */
    private static final String PREF_NAME    = "com.renbelix.narodnamuzika.Radio195572.PlaylistManager";
    private static final String PREF_STATUS  = "STATUS";
    
    private static final String ACTION_BASE  = "com.renbelix.narodnamuzika.Radio195572.PlaylistManager.action.";

    private static final String BROADCAST_BASE = "com.renbelix.narodnamuzika.Radio195572.PlaylistManager.broadcast.";


    private static final String EXTRA_BASE   = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

    /**
     * Only the fallback for a LOAD intent without the max-age extra; createLoadIntent always puts
     * 0, which turns the freshness check off.
     */
    private static final long   DEFAULT_MAX_STORE_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours


    
    /**
     * In-memory copy of the last value setStatus wrote; NOT_LOADED and ERROR broadcasts report
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives each short-lived service instance; LOAD and EXPAND replace it and SAVE
     * reads it.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by both loadPlaylist and savePlaylist; volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread assigns it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;



    public Radio195572_PlaylistManager() {
        super("Radio195572_PlaylistManager");
    }



    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195572.PlaylistManager.";
    }



    /**
     * Returns UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences p = context.getSharedPreferences(PREF_NAME, ContextWrapper.MODE_PRIVATE);
        if ((p != null)  &&  (p.contains(PREF_STATUS))) {
            String value = p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(value);
        }

        return result;
    }



    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }



    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }



    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }



    /**
     * The max age of 0 makes loadPlaylist skip the age check, so any stored copy is accepted.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {

        Intent intent = new Intent(ACTION_BASE + "LOAD", null,
                                   context, Radio195572_PlaylistManager.class);

        intent.putExtra(EXTRA_BASE + "FILENAME",           filename);
        intent.putExtra(EXTRA_BASE + "MAX_AGE_MILLISECS",  0L);

        return intent;
    }



    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Every branch of onHandleIntent broadcasts through this, so it must be set before any
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }



    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is not marked cancelled; in any other state a
        // pending or running loader is.
        if ((status != PlaylistStatus.SAVING)  &&  (playlistStore != null)) {
            if (playlistStore.isPending()  ||  playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning()  ||  playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }



    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action   = intent.getAction();

            if ((ACTION_BASE + "LOAD").equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String  filename       = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                final long    maxAgeMillisec = intent.getLongExtra(EXTRA_BASE + "MAX_AGE_MILLISECS", DEFAULT_MAX_STORE_AGE_MILLISECS);

                // Load playlist

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Returns null for a stale, missing, unreadable, failed or cancelled load;
                // loadPlaylist sets the matching status except on cancel or failure, where it
                // stays LOADING.
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisec);

                // A CANCEL can arrive on the main thread while loadPlaylist is still working, so
                // the result is discarded here even if a playlist came back.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // check if interrupted
                if (playlistStore != null  &&  playlistStore.isCancelled()
                  ||
                    playlistBuilder != null  &&  playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // final status broadcast depending on success
                if (newPlaylist != null) {

                    if (newPlaylist != null) {

                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_BASE + "PLAYLIST_LOADED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        Radio195572_PlaylistManager.currentPlaylist = newPlaylist;

                        statusIntent.putExtra(EXTRA_BASE + "FILENAME",    filename);
                        statusIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", newPlaylist.id);
                        broadcaster.sendBroadcast(statusIntent);
                    }

                } else {

                    // Carries the status loadPlaylist left, for example STALE or NOT_FOUND, or
                    // LOADING when the loader reported failure.
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_BASE + "STATUS",   status.name());
                    statusIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
                    broadcaster.sendBroadcast(statusIntent);
                }
            }

            else if ((ACTION_BASE + "EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot
                // change the source midway.
                final Playlist sourcePlaylist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;

                if (sourcePlaylist != null) {

                    playlistId = sourcePlaylist.id;

                    // Missing resource extras default to 0; getStringArray(0) throws
                    // Resources.NotFoundException, which ends the expansion as ERROR_EXPANDING.
                    final int     filesResId  = intent.getIntExtra(EXTRA_BASE + "FILES_RES_ID", 0);
                    final int     titlesResId = intent.getIntExtra(EXTRA_BASE + "TITLES_RES_ID", 0);
                    final int     descrsResId = intent.getIntExtra(EXTRA_BASE + "DESCRIPTIONS_RES_ID", 0);
                    final int     trackTypeResId = intent.getIntExtra(EXTRA_BASE + "TRACK_TYPES_RES_ID", 0);
                    final String  filename    = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                    // An empty filename disables saving here; a null one passes this test and
                    // later makes savePlaylist report ERROR_SAVING.
                    final boolean saveResolved = !"".equals(filename)  &&
                                                  intent.getBooleanExtra(EXTRA_BASE + "SAVE_AFTER_EXPANDING", false);

                    // Build expanded playlist        

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }

                    else if (sourcePlaylist != null) {

                        Resources resources = null;
                        if ((resources = getResources()) != null) {
                            playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                                            sourcePlaylist.name);
                            if (playlistBuilder != null) {

                                try {
                                    final String[] files  = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descrs = resources.getStringArray(descrsResId);
                                    final String[] type = resources.getStringArray(trackTypeResId);

                                    playlistBuilder.description        = sourcePlaylist.description;
                                    playlistBuilder.author = sourcePlaylist.author;
                                    playlistBuilder.category        = sourcePlaylist.category;
                                    playlistBuilder.creator   = sourcePlaylist.creator;

                                    // The expander copies the source's metadata fields set above
                                    // and takes its tracks from the four parallel resource arrays.
                                    newPlaylist = playlistBuilder.expand(files, titles, descrs, type).build();
                                }
                                catch (Resources.NotFoundException e) {
                                    // missing track data ends as ERROR_EXPANDING
                                    newPlaylist = null;
                                }
                            }
                        }
                    }

                    // check if interrupted
                    if ((playlistBuilder != null  &&  playlistBuilder.isCancelled())) {
                        // A cancel that lands during expand discards whatever was built, and
                        // currentPlaylist keeps the source playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (newPlaylist != null) {

                        // EXPANDED is stored first; an optional save then overwrites it with
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the source playlist, and this happens before
                        // currentPlaylist is switched to the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (newPlaylist != null) {
    
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_BASE + "PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                            Radio195572_PlaylistManager.currentPlaylist = newPlaylist;
                            
                            statusIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(statusIntent);
                        }

                        // save
                        if (saveResolved)
                            savePlaylist(newPlaylist, filename);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }


                } else {
                    // Reached when no current playlist exists, so there is nothing to expand and
                    // no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }


            else if ((ACTION_BASE + "SAVE").equals(action)) {

                // Set before savePlaylist checks its arguments; a null playlist or filename then
                // changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_BASE + "FILENAME");
                savePlaylist(currentPlaylist, filename);
            }


            else if ((ACTION_BASE + "CANCEL").equals(action)) {
                // ignore intent
            }
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so this cancel
        // reaches a load or expand that the worker thread is still in the middle of.
        if ((intent != null)  &&  ((ACTION_BASE + "CANCEL").equals(intent.getAction()))) {
            cancelled = true;

            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // stopSelf leads to onDestroy, which again cancels any loader or expander still
            // pending or running.
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }


    
    /**
     * Returns the loaded playlist only when the load succeeds and the data is fresh enough; every
     * other path returns null. It stores FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves the
     * status unchanged after a cancelled or failed load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec)  {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {

            PlaylistStatus newStatus = null;

            try {
                // Taken before the load, so the age is measured from when loading started.
                long currentTimeMillis = System.currentTimeMillis();

                playlistStore.load(this, filename);

                // check if interrupted
                if (playlistStore.isCancelled()  ||  playlistStore.hasFailed()) {
                    return playlist;
                }

                // check if playlist is fresh
                final long lastModified = this.playlistStore.timestamp;
                // Example: with maxAge 86,400,000 (24 h) and a timestamp 25 h old, age is
                // 90,000,000, which is over the limit, so the result is STALE. A timestamp in the
                // future gives a negative age and is also treated as stale.
                if (maxAgeMillisec > 0) {
                    long age = currentTimeMillis - lastModified;
                    if (age < 0L  ||  age > maxAgeMillisec) {
                        // data is not fresh
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                        
                    }
                }
                
                playlist = this.playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before it is returned, while the status
                // is already FRESH.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first to get the distinct NOT_FOUND status.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }

        return playlist;
    }



    /**
     * Wraps the playlist in a new loader and writes it to the file. It ends in SAVED plus a
     * PLAYLIST_SAVED broadcast, or in ERROR_SAVING plus an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces playlistStore with the saver, so onDestroy sees this loader, and a CANCEL can
        // mark it cancelled too.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_BASE + "PLAYLIST_SAVED");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

            statusIntent.putExtra(EXTRA_BASE + "FILENAME",   filename);
            broadcaster.sendBroadcast(statusIntent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }



    /**
     * The instance field is updated first, and commit writes synchronously, so once this returns
     * both broadcasts and readStatus see the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;

        SharedPreferences p = getSharedPreferences(PREF_NAME, ContextWrapper.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putString(PREF_STATUS, newStatus.name());
                e.commit();
            }
        }
    }



    /**
     * Always sends the current status; the filename and playlist id are added only when non-null,
     * so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId)  {

        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_BASE + "ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_BASE + "STATUS", status.name());
        if (filename != null)
            statusIntent.putExtra(EXTRA_BASE + "FILENAME", filename);
        if (playlistId != null)
            statusIntent.putExtra(EXTRA_BASE + "PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(statusIntent);
    }

}
