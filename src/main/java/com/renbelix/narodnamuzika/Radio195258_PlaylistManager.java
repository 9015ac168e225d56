/*
 * Runs playlist work on the IntentService worker thread, where load, expand and save intents are
 * handled one at a time in onHandleIntent. A cancel intent is caught earlier, in onStartCommand on
 * the main thread, which sets the volatile flag and marks the current loader or expander as
 * cancelled so the running job can see it. Each step records a PlaylistStatus both in the status
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is… helpers. Results go out as local broadcasts whose actions start with ACTION_PREFIX, and
 * a loaded or expanded playlist is kept in the static playlist field shared by the whole process.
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

public class Radio195258_PlaylistManager extends IntentService { 
    /**
     * Static, so it outlives each service instance; it is replaced on a successful load or expand
     * and by setCurrentPlaylist, and stays null until one of these happens.
     */
    private static Playlist playlist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError also reads it, so callers must set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Only ever set to true, in onStartCommand; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so that a cancel or onDestroy on the main thread can reach the job running on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195258.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * ACTION_PREFIX without its trailing dot, giving the preferences file
     * "com.renbelix.narodnamuzika.Radio195258.PlaylistManager".
     */
    private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1));
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * 24 hours in milliseconds; used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    public Radio195258_PlaylistManager() { super("Radio195258_PlaylistManager"); }

    /**
     * Asks for a max age of 0, which loadPlaylist treats as never stale, so a saved playlist of
     * any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195258_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null unless the load succeeds and is fresh enough. Stale, missing and unreadable
     * files set their own status, while a cancelled or failed loader leaves the status as it was
     * for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured against the start of the request;
                // for example, a file saved 3,600,000 ms earlier passes the default limit of
                // 86,400,000.
                long timestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    // A negative age (a saved timestamp later than now) fails the age >= 0 test
                    // and counts as stale unless the max age is zero or less.
                    long age = timestamp - loader.timestamp;
                    // a max age of zero or less never makes the playlist stale
                    if ((maxAgeMillis <= 0) || ((age >= 0) &&  (age <= maxAgeMillis))) {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in the static field and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the committed value from preferences, not the field, so it works from any component
     * and after the service has stopped; valueOf throws IllegalArgumentException if the stored
     * name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getPrefix() { return ACTION_PREFIX; }

    /**
     * Replaces the shared playlist without changing the status or sending a broadcast.
     */
    static void setCurrentPlaylist(Playlist p) { playlist = p; }

    /**
     * A null playlist, or a null or empty filename, skips the save and reports ERROR_SAVING; an
     * IOException leaves error true and ends the same way.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean error = true;
        if ((playlistToSave != null) && (filename != null) && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while the status is SAVING, which onDestroy checks so that it
            // does not cancel a save in progress.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    error = false;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // Sent only after the status is committed as SAVED, so a receiver calling
                    // readStatus sees SAVED.
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) { e.printStackTrace(); }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so callers of readStatus see the new value before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast take the
        // status name from it.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return playlist; }

    /**
     * These helpers read preferences, so they report the last committed status even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) { return (readStatus(wrapper) == PlaylistStatus.EXPANDING); }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, which every broadcast in this class
        // depends on.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A loader left pending or running is marked cancelled unless a save is under way; the
        // expander is cancelled whenever it is still active.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as each intent arrives, so a cancel reaches the job already
     * running instead of waiting behind it in the queue; the cancel intent is still passed on and
     * later reaches the empty branch in onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                {
                    Playlist loadedPlaylist = null;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Intents from createLoadIntent carry 0, so this default applies only to load
                    // intents built elsewhere without the extra.
                    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                    // An empty or missing filename is rejected before any loader is created.
                    if ((filename == null) || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                        // A cancel is detected by the flag, by the loader's own state, or by an
                        // expander left from an earlier expand on this instance.
                        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        }
                        else if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers can call
                                // getCurrentPlaylist and get the new playlist.
                                playlist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            return;
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason set by loadPlaylist (STALE, NOT_FOUND or
                            // ERROR_LOADING), or LOADING when the loader failed without throwing.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                {
                    // Expansion starts from the shared playlist; with none loaded it ends at the
                    // ERROR_EXPANDING branch below, with no id in the broadcast.
                    Playlist oldPlaylist = playlist;
                    if (oldPlaylist != null) {
                        Playlist newPlaylist = null;
                        String id = oldPlaylist.id;
                        // A missing extra gives 0, which is not a valid resource id, so
                        // getStringArray throws Resources.NotFoundException and the expand reports
                        // ERROR_EXPANDING.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null filename passes the empty-string test, so saveAfterwards follows
                        // the boolean extra alone; savePlaylist then rejects the null name with
                        // ERROR_SAVING.
                        boolean saveAfterwards = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                        // A cancel that arrived before the expander was built is reported here,
                        // carrying the old playlist's id.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, oldPlaylist.id);
                            return;
                        }
                        else if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the old id and name, and the metadata
                                // copied below carries over the description, author, category and
                                // creator.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                                if (expander != null) {
                                    try {
                                        String[] filenames = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        expander.description = oldPlaylist.description;
                                        expander.author = oldPlaylist.author;
                                        expander.category = oldPlaylist.category;
                                        expander.creator = oldPlaylist.creator;
                                        newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                    }
                                    catch (Resources.NotFoundException e) {
                                        // missing track data leaves newPlaylist null, reported as ERROR_EXPANDING
                                    }
                                }
                            }
                        }
                        // Checked before the result, so a cancelled expand is reported as
                        // cancelled even when build returned a playlist.
                        if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, id);
                        }
                        else if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the old playlist before the shared field is
                            // replaced.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                            // The save runs only after the EXPANDED broadcast, so the status then
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterwards) savePlaylist(newPlaylist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) ;
        }
    }
}
