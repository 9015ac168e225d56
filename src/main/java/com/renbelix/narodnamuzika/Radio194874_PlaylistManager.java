/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist through a
 * Playlist.PlaylistLoader and checks its age, EXPAND turns the in-memory playlist plus four
 * string-array resources into a full playlist with a Playlist.PlaylistExpander, and SAVE writes
 * the in-memory playlist to a file. Each step writes a PlaylistStatus both to a volatile field and
 * to shared preferences, so static readers such as readStatus can check progress from other
 * components. Results are handed over through the static sharedPlaylist, which is set before the
 * matching local broadcast is sent. CANCEL is handled in onStartCommand on the calling thread,
 * which flags the loader and expander held in fields so the step running on the worker can stop.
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

/**
 ** Loads, expands and saves the current playlist on the IntentService worker thread.
 ** Progress is kept as a status in shared preferences and reported through local broadcasts.
 */
public class Radio194874_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast in this class goes through it, so results reach only
     * receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it to report which state a failure came from.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current playlist kept in memory.
    private static Playlist sharedPlaylist;

    // last loader/saver and expander, kept so that running work can be cancelled
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent assigns it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    // false normally, set to true if caller sends CANCEL intent
    private volatile boolean cancelled = false;

    // used in Intent constants in here and elsewhere, not to be changed later
    private static String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio194874.PlaylistManager.";

    /**
     * Extra keys are this prefix plus a name such as FILENAME or MAX_AGE_MILLISECS, so senders and
     * receivers must build the same full string.
     */
    private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";

    /**
     * Private preferences file whose only key here is STATUS, written by setStatus and read by the
     * static readStatus.
     */
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio194874.PlaylistManager";

    /**
     * IntentService needs a worker thread name; intents are then handled one at a time, in arrival
     * order, on that thread.
     */
    public Radio194874_PlaylistManager() {
        super("Radio194874_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent addressed to this service, so it passes through
     * onStartCommand and is queued for onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio194874_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // no maximum age: any saved copy is accepted
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the in-memory playlist that EXPAND and SAVE work on; being static, the value
     * outlives any one service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Answers from the persisted status, not from a running service, so it reports the last value
     * written, which stays until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * Returns UNKNOWN when nothing was ever written; otherwise maps the stored text back through
     * valueOf, matching setStatus, which writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null || !settings.contains("STATUS"))
            return status;

        status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Updates the field first so broadcasts read the new value, then uses commit, which writes
     * synchronously, so a readStatus call made right after sees it.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;

        editor.putString("STATUS", status.name());
        editor.commit();
    }

    // Reports a failure together with the current status
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell apart, for example, ERROR_LOADING, CANCELLED_LOADING and
        // ERROR_SAVING, which all share this one action.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Stops any loading or expanding that is still in progress
    @Override
    public void onDestroy() {
        // The loader field also holds the saver created by savePlaylist, so it is not marked
        // cancelled while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     ** Handles the LOAD, EXPAND and SAVE requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        // LOAD sets LOADING at once; it then ends as ERROR_LOADING, CANCELLED_LOADING, or whatever
        // loadPlaylist set, which stays LOADING when the loader failed or was cancelled.
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename      = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // Without the extra the limit is 86400000 ms, that is 24 hours; createLoadIntent
            // passes 0 to disable the check.
            final long maxAge          = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                                                 86400000L);
            Playlist item = null;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            item = loadPlaylist(filename, maxAge);

            // Checked after loadPlaylist returns, so a CANCEL that arrived during the load
            // discards even a playlist that was read successfully.
            if (cancelled || (loader != null && loader.isCancelled())|| (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (item != null) {
                if (item != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The processing of the received Intent happens asynchronously and we don't have
                    // control over this, so set the playlist object in a member variable directly
                    sharedPlaylist = item;
                    loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", item.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }

            // Reached when loadPlaylist returned null without cancellation; STATUS carries the
            // reason, e.g. STALE for a copy older than maxAge or NOT_FOUND for a missing file.
            final Intent failedIntent = new Intent();
            failedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            failedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
            failedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            broadcastManager.sendBroadcast(failedIntent);
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            Playlist expandedPlaylist = null;
            String playlistId = null;
            setStatus(PlaylistStatus.EXPANDING);
            Playlist item = Radio194874_PlaylistManager.getCurrentPlaylist();
            if (item == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = item.id;
            // Resource ids default to 0, which getStringArray rejects with
            // Resources.NotFoundException, so a missing extra ends as ERROR_EXPANDING.
            final int filesResId    = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID",  0);
            final int titlesResId   = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
            final int descsResId    = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId    = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
            final String filename   = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // An empty filename disables saving; a null one does not, since "".equals(null) is
            // false, but savePlaylist then rejects it with ERROR_SAVING.
            final boolean autoSave   = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false) : false);

            // Only the flag is checked here; a CANCEL arriving while expand or build runs is
            // caught later through expander.isCancelled().
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                expandedPlaylist = null;
                broadcastError(null, item.id);
                return;
            } else if (item != null) {
                final Resources resources = getResources();
                if (resources == null) {
                    expandedPlaylist = null;
                } else {
                    // Kept in the field so that CANCEL or onDestroy can stop it while expand
                    // and build run.
                    expander = new Playlist.PlaylistExpander(item.id, item.name);
                    if (expander != null) {
                        try {
                            // All four arrays are read before the expander is configured, so one
                            // missing resource skips expansion entirely.
                            final String[] items =  resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descs =  resources.getStringArray(descsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);

                            // Copies the source playlist's description, author, category and
                            // creator onto the expander so the built playlist keeps them.
                            expander.description = item.description;
                            expander.author = item.author;
                            expander.category = item.category;
                            expander.creator = item.creator;
                            expandedPlaylist = expander.expand(items, titles, descs, types).build();
                        } catch (Resources.NotFoundException e) {
                            // missing track data leaves expandedPlaylist null, reported as ERROR_EXPANDING
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }
            } else {
                expandedPlaylist = null;
            }

            // A cancellation during expand or build wins over any result that was produced.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // On success the status becomes EXPANDED before the broadcast; with autoSave it then
            // moves on to SAVING and ends as SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(item);
                if (expandedPlaylist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The processing of the received Intent happens asynchronously and we don't have
                    // control over this, so set the playlist object in a member variable directly
                    sharedPlaylist = expandedPlaylist;
                    loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                // optionally save the expanded playlist under the given filename
                if (autoSave)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            // SAVE writes whatever sharedPlaylist holds when the intent is handled; a null
            // playlist or a null or empty filename is reported as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            savePlaylist(sharedPlaylist, filename);
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            ; // This has its own onStartCommand, which is invoked before we get here
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before it is queued, so CANCEL can reach
     * work already running on the worker thread; super still queues the intent, and onHandleIntent
     * then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The field may hold a saver from savePlaylist; unlike onDestroy, this marks
                    // it cancelled whatever the current status is.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     ** Returns the saved playlist, or null if it is missing, stale, unreadable or the load was stopped.
     **/
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist item = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // The time is taken before the load, so age is measured from when loading started
            // rather than when it finished.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled or failed load returns null without changing the status, leaving LOADING
            // for onHandleIntent to resolve.
            if (loader.isCancelled() || loader.hasFailed()) {
                return null;
            }

            // Example: maxAge 86400000 and a copy saved 90000000 ms before now gives age 90000000,
            // above the limit, so STALE; a timestamp later than now gives a negative age, also
            // STALE.
            long age = now-loader.timestamp;

            // A maxAge of 0 or less skips the age check, so any readable copy is accepted.
            if (maxAge > 0) {
                if (age < 0 || age > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            item = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Called here on the worker thread, before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(item);

         } catch (FileNotFoundException e) {
             // FileNotFoundException is caught before its superclass IOException, so a missing
             // file gets its own NOT_FOUND status.
             setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
             e.printStackTrace();
             setStatus(PlaylistStatus.ERROR_LOADING);
         }

        return item;
    }

    private void savePlaylist(Playlist item, String filename) {

        // Rejects bad input before a saver is created, so the loader field keeps its previous
        // value.
        if (item == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The saver replaces any previous loader in the field, which makes it reachable from
        // CANCEL and onDestroy.
        loader = new Playlist.PlaylistLoader(item);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            // SAVED is set only when save returns without an IOException; the broadcast carries
            // the filename so receivers can match it to their request.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
