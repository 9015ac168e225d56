/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records progress as a PlaylistStatus in both a field and private SharedPreferences so that
 * static helpers can query it from any Context. onHandleIntent dispatches on the action: load
 * reads a file through Playlist.PlaylistLoader with an optional age check, expand builds a new
 * playlist from four string-array resources plus the current playlist's metadata, and save writes
 * the current playlist to a file. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The static lastPlaylist is shared state: load and expand set it, and
 * expand and save read it, so those two need a prior load or setCurrentPlaylist. Cancel is
 * intercepted in onStartCommand and sets flags that the worker checks between steps.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194855_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to writeStatus; volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so onStartCommand and onDestroy can mark the running one
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by onStartCommand, and only to true; any later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance, which stops itself once its queue is empty.
     */
    private static Playlist lastPlaylist;


    public Radio194855_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio194855_PlaylistManager");
    }


    /**
     * Request actions accepted by onHandleIntent; ACTION_CANCEL is also acted on in
     * onStartCommand.
     */
    static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.action.CANCEL";

    /**
     * Every action and broadcast string below begins with this prefix, which is exposed through
     * getPrefix.
     */
    private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.";
    private static final String ACTION_ERROR = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extras use a separate namespace; EXTRA_FILENAME appears in both requests and outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS = "com.renbelix.narodnamuzika.Radio194855.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day; used only when a load intent has no max-age
     * extra.
     */
    private static final long PLAYLIST_CACHE_MAX_AGE_MILLISECS = 86400000L;


    /**
     * Intents built here always carry a max age of 0, so the one-day default never applies to
     * them.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio194855_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFilename);

        // A max age of 0 disables the staleness check
        long maxAgeMillisecs = 0;
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return result;
    }


    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, the file is
     * stale or missing, or an IOException occurred. Every case except cancel and failure writes a
     * status; those two leave LOADING in place for the caller to examine.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist result = null;
        // Stored in the field before loading so that a cancel from onStartCommand can reach it
        // mid-load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return result;
        }
        boolean processed;
        try {
            // now is taken before load, so time spent reading the file does not count toward the
            // age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, playlistFilename);
            processed = (playlistStore.isCancelled() || playlistStore.hasFailed());
            if (!processed) {
                // Example: with maxAgeMillisecs 86,400,000, a timestamp 3,600,000 ms before now is
                // fresh, 90,000,000 ms before is stale, and any timestamp after now gives a
                // negative age and is also stale.
                long ageMillisecs = (now - playlistStore.timestamp);

                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    writeStatus(PlaylistStatus.STALE);
                    return null;
                }
                // getPlaylist is reached only after the age check passes.
                result = playlistStore.getPlaylist(this);
                writeStatus(PlaylistStatus.FRESH);

                // Set the playlist globally
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first;
            // otherwise a missing file would be reported as ERROR_LOADING.
            writeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }


    /**
     * Returns UNKNOWN when no status was ever stored; a stored name must match a PlaylistStatus
     * constant or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs  != null && sharedPrefs.contains(KEY_STATUS)) {
            String statusName = sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }


    /**
     * Sets the field first, then persists with commit, which writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs  != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                String statusName = newStatus.name();
                editor.putString(KEY_STATUS, statusName);
                editor.commit();
            }
        }
    }


    /**
     * Sends the current status field, so callers must call writeStatus before this; filename and
     * id extras are added only when non-null.
     */
    private void broadcastError(String currentFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (currentFilename != null) {
            intent.putExtra(EXTRA_FILENAME, currentFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return Radio194855_PlaylistManager.lastPlaylist;
    }


    /**
     * Lets other code supply the playlist that expand and save work on, without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio194855_PlaylistManager.lastPlaylist = playlist;
    }


    /**
     * These helpers read the persisted status, not the field, so they work from any Context; a
     * stored value stays until the next writeStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    public static String getPrefix() {
        return ACTION_PREFIX;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before the first onHandleIntent call.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so an in-progress save is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent
     * is processed at a time, but the processing happens on a worker thread that runs
     * independently from other application logic. So, if this code takes a long time, it will hold
     * up other requests to the same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should not call
     * {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     *               This may be null if the service is being restarted after its process has gone away; see {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();

        String playlistFilename;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
            writeStatus(PlaylistStatus.LOADING);
            playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

            // The one-day default applies only when the extra is absent; an explicit 0 turns the
            // age check off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_CACHE_MAX_AGE_MILLISECS);

            Playlist playlist = null;
            // A null or empty filename ends at once with ERROR_LOADING, without creating a loader.
            if (playlistFilename != null && !"".equals(playlistFilename)) {
                playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
            } else {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            // Checked after loading, and it also sees an expander cancelled earlier. A successful
            // load still ends here as CANCELLED_LOADING, even though loadPlaylist has already
            // passed it to AudioService.
            if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist changes only on success, so a failed load keeps the previous
                    // playlist.
                    lastPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                // still LOADING when the loader reported failure.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            writeStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from lastPlaylist, so a load or setCurrentPlaylist must come
            // first.
            Playlist playlist = lastPlaylist;
            if (playlist == null) {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                String filename = null;
                String playlistId = null;
                broadcastError(filename, playlistId);
                return;
            }

            String playlistId = playlist.id;

            // Resource IDs of the string arrays the playlist is expanded from
            int streamUrlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            // A missing extra gives resource id 0, which is never a valid id; getStringArray then
            // throws Resources.NotFoundException and the request ends as ERROR_EXPANDING.
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty check, so the flag can be true with no filename;
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(playlistFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            Playlist expandedPlaylist = null;
            if (cancelRequested) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // Stored in the field so that onStartCommand and onDestroy can cancel it while
                    // expand runs.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        try {
                            String[] dataFiles = resources.getStringArray(streamUrlsResId);
                            String[] titles =  resources.getStringArray(titlesResId);
                            String[] descriptions =  resources.getStringArray(descriptionsResId);
                            String[] trackTypes =  resources.getStringArray(trackTypesResId);

                            // The metadata is carried over from the source playlist
                            // before expand runs.
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.creator = playlist.creator;
                            expandedPlaylist = playlistExpander
                                    .expand(dataFiles, titles, descriptions, trackTypes)
                                    .build();
                        } catch (Resources.NotFoundException e) {
                            // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                        }
                    }
                }
            }

            // A cancel during expand takes precedence over any built result.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                writeStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing lastPlaylist means a later save writes the expanded playlist.
                    lastPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }


                // The save runs on the same worker thread, so status moves from EXPANDED to SAVING
                // and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, playlistFilename);
                }
            } else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            writeStatus(PlaylistStatus.SAVING);
            playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever lastPlaylist holds now: the result of the latest load or expand, or
            // whatever setCurrentPlaylist set.
            savePlaylist(lastPlaylist, playlistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }


    /**
     * Requires a non-null playlist and a non-empty filename. The loader wraps the playlist, and an
     * IOException falls through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if ((playlist == null) || playlistFilename == null || "".equals(playlistFilename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // Kept in playlistStore while status is SAVING, which is why onDestroy leaves it alone.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, playlistFilename);
            writeStatus(PlaylistStatus.SAVED);

            // Notify other listeners that the playlist has been saved
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcastManager.sendBroadcast(broadcastIntent);
            // Returning here skips the error path below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
