/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting progress as a PlaylistStatus kept both in a field and in SharedPreferences, and
 * results as local broadcasts. Loading reads a file through Playlist.PlaylistLoader, rejects it as
 * STALE when its timestamp is too old, and stores the result in the static loadedPlaylist.
 * Expanding builds a new playlist from four string-array resources with Playlist.PlaylistExpander,
 * replaces loadedPlaylist and may then save it; saving writes loadedPlaylist to a file. Expanding
 * and saving therefore depend on an earlier load, expand or setCurrentPlaylist call. Cancel
 * requests are caught in onStartCommand on the calling thread, which flags and cancels the loader
 * or expander while the worker is still busy. Static helpers read the stored status, so other
 * components can query progress without a service instance.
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

public class Radio195253_PlaylistManager extends IntentService {

    /**
     * Passes a maximum age of 0, which makes loadPlaylist skip its staleness check, so the file is
     * accepted however old; without this extra, onHandleIntent would apply
     * DEFAULT_FEED_MAX_AGE_MILLISEC.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, c,
                Radio195253_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    // Loads playlist from filename; returns null if it is older than
    // maxAgeMillisec (when maxAgeMillisec is positive)
    private Playlist loadPlaylist(String filename, long maxAgeMillisec)
    {
        // The loader is kept in a field so onStartCommand and onDestroy can cancel it from the
        // main thread while load runs here.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (null == loader) return null;
        PlaylistStatus finalStatus;
        try {
            final long startTimeMillisec = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null without changing status, leaving the LOADING
            // that onHandleIntent set; onHandleIntent then reports either the cancellation or
            // PLAYLIST_NOT_LOADED.
            if (loader.isCancelled() || loader.hasFailed()) return result;
            // Age is measured from the moment loading began. Example: with maxAgeMillisec 86400000
            // and a timestamp 25 hours earlier, age is 90000000 and the playlist is STALE; a
            // timestamp in the future gives a negative age and is also STALE.
            final long ageMillisec = startTimeMillisec
                    - loader.timestamp;
            if (0L < maxAgeMillisec &&
                    (0L > ageMillisec || ageMillisec > maxAgeMillisec)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent stores it in
            // loadedPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            finalStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            finalStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(finalStatus);
        return result;
    }

    /**
     * Reads the status from SharedPreferences rather than the instance field, so callers need only
     * a context. setStatus stores s.name(), which valueOf maps back to the same constant; a
     * missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sp && sp.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(sp.getString
                    (STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename skips writing and falls through to ERROR_SAVING
     * and an error broadcast; on success the SAVED broadcast carries the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean actuallySaved = false;
        if (null != p && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader also goes into the shared field, which is why onDestroy checks for
            // SAVING before marking the loader cancelled.
            loader = new Playlist.PlaylistLoader(p);
            if (null == loader) return;
            try {
                loader.save(this, filename);
                actuallySaved = true;
            } catch (IOException e) {
                e.printStackTrace();
                actuallySaved = false;
            }
        }
        if (actuallySaved) {
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_SAVED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(i);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field read by broadcastError and the PLAYLIST_NOT_LOADED broadcast, and the
     * stored copy read by readStatus. commit writes synchronously, so readStatus sees the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor e = sp.edit();
            if (null != e) {
                e.putString(STATUS_KEY, s.name());
                e.commit();
            }
        }
    }

    // Broadcasts ERROR result with given (+ own) extras information
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the current field value, so callers set the status first, for
        // example ERROR_SAVING or CANCELLED_EXPANDING.
        i.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        return (PlaylistStatus.EXPANDING == readStatus(c));
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (PlaylistStatus.LOADING == s
                || PlaylistStatus.EXPANDING == s);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return (PlaylistStatus.SAVING == s
                || PlaylistStatus.EXPANDING == s);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, since the load, expand and save paths
        // all send their results through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an active loader cancelled when the service is destroyed, except during SAVING, so
        // a save in progress is not flagged as cancelled; a pending or running expander is
        // cancelled in every status.
        if (status != PlaylistStatus.SAVING && null != loader
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) return;
        final String action = intent.getAction();
        if ((ACTION_LOAD).equals(action)) {
            // LOADING is stored before the filename is checked, so a missing or empty name moves
            // straight from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
            // Intents without this extra get the one-day default; createLoadIntent sends 0 to turn
            // the age check off.
            final long maxAgeMillisec = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_FEED_MAX_AGE_MILLISEC);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Try to load playlist from file
            Playlist p = loadPlaylist(filename, maxAgeMillisec);
            // Cancellation is checked after loading, because onStartCommand may set the flag or
            // cancel the loader on the main thread while loadPlaylist runs.
            if (cancelled || (null != loader && loader.isCancelled())
                    || (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // broadcast results
            if (null != p) {
                if (null != p) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist is set before the intent is handed to broadcaster, so
                    // getCurrentPlaylist already returns it.
                    loadedPlaylist = p;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcaster.sendBroadcast(i);
                }
            } else {
                // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                // so receivers can tell why nothing loaded.
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
            }
            return;
        }
        if ((ACTION_EXPAND).equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist the last load, expand or setCurrentPlaylist
            // stored; with none it fails at once with ERROR_EXPANDING.
            Playlist p = loadedPlaylist;
            Playlist newPlaylist = null;
            String playlistId;
            if (null != p) {
                playlistId = p.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            boolean saveAfterExpanding = false;
            // Missing resource IDs default to 0, for which getStringArray throws
            // Resources.NotFoundException; that is caught below and ends as ERROR_EXPANDING.
            final int filesResId = intent
                    .getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent
                    .getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent
                    .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent
                    .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving after expansion, whatever
            // EXTRA_SAVE_AFTER_EXPANDING says.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // expand playlist (unless cancelled)
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (null != p) {
                Resources r = getResources();
                if (null != r) {
                    // Stored in the field so a cancel request arriving through onStartCommand can
                    // stop expansion while it runs.
                    expander = new Playlist.PlaylistExpander(p.id, p.name);
                    if (null != expander) {
                        try {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descs = r.getStringArray(descsResId);
                            String[] types = r.getStringArray(typesResId);
                            // Metadata not rebuilt from the resource arrays is copied over from
                            // the current playlist.
                            expander.description = p.description;
                            expander.creator = p.creator;
                            expander.category = p.category;
                            expander.author = p.author;
                            newPlaylist = expander.expand(files, titles, descs, types).build();
                        } catch (Resources.NotFoundException e) {
                            // missing track data leaves newPlaylist null, reported as ERROR_EXPANDING
                        }
                    }
                }
            }
            // Checked after expand returns, since onStartCommand may have cancelled the expander
            // in the meantime.
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (null != newPlaylist) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(p);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // broadcast results
            if (null != newPlaylist) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces loadedPlaylist before the broadcast, so receivers
                // calling getCurrentPlaylist get the new one.
                loadedPlaylist = newPlaylist;
                i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcaster.sendBroadcast(i);
            }
            // Runs after the EXPANDED broadcast; savePlaylist sends its own SAVED or ERROR
            // broadcast.
            if (saveAfterExpanding) {
                savePlaylist(newPlaylist, filename);
            }
            return;
        }
        if ((ACTION_SAVE).equals(action)) {
            // SAVING is stored even when savePlaylist then rejects a null playlist or empty
            // filename and reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent
                    .getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
            return;
        }
        if ((ACTION_CANCEL).equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    // Called everytime Context#startService is called with an Intent instance
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every startService call, before the intent is queued, so a
        // cancel reaches work already running in onHandleIntent instead of waiting behind it.
        if (null != intent && (ACTION_CANCEL).equals(intent.getAction())) {
            // Sets the flag that onHandleIntent checks after loading and before expanding.
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent still goes to super and is queued; onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    public Radio195253_PlaylistManager() {
        super("Radio195253_PlaylistManager");
    }

    static final String PREFIX = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.";
    static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager";
    static final String STATUS_KEY = "STATUS";

    static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.renbelix.narodnamuzika.Radio195253.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 86400000 ms is 24 hours, the age limit for load intents that carry no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DEFAULT_FEED_MAX_AGE_MILLISEC = 86400000L;

    /**
     * These are shared between the main thread (onStartCommand, onDestroy) and the IntentService
     * worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    // The current playlist, either loaded or expanded
    private static Playlist loadedPlaylist;
}
