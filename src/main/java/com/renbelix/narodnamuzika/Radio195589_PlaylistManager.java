/*
 * Runs on an IntentService worker thread to load a saved playlist, expand the current playlist
 * from string-array resources, or save the current playlist. Each step records a status through
 * setStatus, both in a field and in a private SharedPreferences file, so readStatus and the is...
 * helpers can report progress from any ContextWrapper. Results go out as local broadcasts. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which later expand and save
 * intents act on. Cancel intents are handled on the main thread in onStartCommand, which flags and
 * cancels the loader or expander the worker may be using.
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

public class Radio195589_PlaylistManager extends IntentService {

    /**
     * Common prefix of the service actions, the broadcast actions and the
     * name of the status preferences file.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195589.PlaylistManager.";
    }

    /**
     * Ends with a dot; dropping that dot gives the preferences file name,
     * "com.renbelix.narodnamuzika.Radio195589.PlaylistManager", used by both readStatus and
     * setStatus.
     */
    private static final String ACTIONS_PREFIX = getPrefix();

    private static final String ACTION_LOAD =
            ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTIONS_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
            ACTIONS_PREFIX + "action.EXPAND";

    static final String ACTION_PLAYLIST_LOADED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    static final String ACTION_PLAYLIST_SAVED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    static final String ACTION_PLAYLIST_EXPANDED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_ERROR =
            ACTIONS_PREFIX + "broadcast.ERROR";

    /**
     * Extras of the service Intents and of the broadcast Intents.
     */
    private static final String EXTRAS_PREFIX =
            "com.renbelix.narodnamuzika.PlaylistManager.extra.";

    /**
     * createLoadIntent puts 0 here, so its loads never go stale; an intent without this extra gets
     * 86400000 ms, which is 24 hours, in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS =
        EXTRAS_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_FILENAME =
        EXTRAS_PREFIX + "FILENAME";

    static final String EXTRA_PLAYLIST_ID =
        EXTRAS_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_STATUS =
        EXTRAS_PREFIX + "STATUS";
    
    static final String EXTRA_FILES_RESOURCE_ID =
        EXTRAS_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RESOURCE_ID =
        EXTRAS_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
        EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
        EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Replaced on each load or save and read from the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept alongside the persisted copy because broadcastError and onDestroy read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance and is what expand and save intents act on.
     */
    private static Playlist currentPlaylist;

    public Radio195589_PlaylistManager() {
        super("Radio195589_PlaylistManager");
    }

    /**
     * Returns null unless the file loads uncancelled, without failure, and within maxAge; the
     * status then explains why (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a cancel
     * or failure).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of the load. With maxAge
                // 86400000 and a file timestamp 90000000 ms before now, age 90000000 exceeds
                // maxAge and the result is STALE with null returned.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // a max age of zero or less means the file never gets stale
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException subclass, so this catch has to come
                // first; it turns a missing file into NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored enum name back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences(
            getPrefix().substring(0,
                getPrefix().length() - 1),
            Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                sharedPref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Creates an intent which causes the playlist loader service to start and
     * load a serialized playlist from internal storage.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; onHandleIntent sees ACTION_LOAD and reads the
        // filename and zero max age from the extras.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio195589_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when writing throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saveFailed = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy, seeing status SAVING, lets this save run on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saveFailed = false;
                // Sent only after SAVED is persisted, so receivers that call readStatus see the
                // finished state.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns readStatus in another component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPref = getSharedPreferences(
            getPrefix().substring(0,
                getPrefix().length() - 1),
            Context.MODE_PRIVATE);
        
        if (sharedPref != null) {
            SharedPreferences.Editor edit = sharedPref.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so every caller sets the failing status first; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast in the class goes through it, and onCreate runs before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save is left to complete.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only cancels work that has not finished; a completed loader is left as is.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Intents are handled one at a time on the worker thread; any action other than load, expand
     * or save, including a queued cancel, does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        long maxAge;
        String filename;
        Playlist playlist;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // Set before the filename check so isLoadingOrExpanding is true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                    86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation wins even when a playlist was loaded: any of the flag, the
                    // loader or an earlier expander being cancelled yields CANCELLED_LOADING.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The status extra tells receivers why nothing loaded, such as STALE or
                        // NOT_FOUND.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                            .setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS,
                            status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs an earlier successful load or expansion; with no current
                // playlist the else branch reports ERROR_EXPANDING with no id.
                Playlist unexpandedPlaylist = currentPlaylist;

                if (unexpandedPlaylist != null) {
                    String unexpandedPlaylistId = unexpandedPlaylist.id;

                    // A missing extra gives 0, which getStringArray rejects with
                    // NotFoundException, leaving playlist null.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

                    String filename_ = intent.getStringExtra(EXTRA_FILENAME);

                    // Needs the flag and a filename other than the empty string; a null filename
                    // still passes here and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename_)
                        && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;

                    // A cancel that arrived before expansion starts skips the work and returns at
                    // once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(
                                    unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);
                            if (this.expander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The constructor takes only id and name, so the remaining
                                    // metadata is copied over before expand.
                                    this.expander.description = unexpandedPlaylist.description;
                                    this.expander.category = unexpandedPlaylist.category;
                                    this.expander.author = unexpandedPlaylist.author;
                                    this.expander.creator = unexpandedPlaylist.creator;

                                    playlist = this.expander.expand(files,
                                        titles,
                                        descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves playlist null, reported as ERROR_EXPANDING
                                }
                            }
                        }
                    }

                    // Checked before success, so a cancelled expander is reported as
                    // CANCELLED_EXPANDING even if build produced a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // the audio service gets the playlist as it was before expansion
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                .setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the unexpanded playlist before the broadcast, so later save
                            // intents write the expanded one.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the expanded broadcast, moving
                            // the status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename_);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever getCurrentPlaylist holds; savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Runs on the main thread for every start, so a cancel reaches a load or expansion already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
            // Cancelling is handled here, before the intent gets queued.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (this.loader != null) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null) {
                    expander.cancel();
                }
                
                // Stopping leads to onDestroy, which cancels a loader or expander still pending or
                // running unless a save is in progress.
                stopSelf();
            }
        }

        // The cancel intent is still queued here, but onHandleIntent has no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
