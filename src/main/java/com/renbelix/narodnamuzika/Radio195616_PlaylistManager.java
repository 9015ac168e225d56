/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. A load reads
 * a playlist file and checks its age. An expand builds a larger playlist from the current one plus
 * string-array resources and may then save it. A save writes the current playlist to a file. Each
 * step records its status in a volatile field and in a private preferences file, which the static
 * helpers read from other components, and results go out as local broadcasts. The static
 * lastPlaylist links the actions, so expand and save rely on an earlier load, expand or
 * setCurrentPlaylist, while cancel intents are caught in onStartCommand before they are queued.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results with local broadcasts.
 */
public class Radio195616_PlaylistManager extends IntentService {
    /**
     * getPrefix is a static method, so these static initialisers can call it whatever their order
     * in the class.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager; the package-visible ones can be
     * matched by receivers elsewhere in the package.
     */
    static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys read from incoming intents and written into outgoing broadcasts; STATUS carries a
     * PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A load intent without this extra gets DEFAULT_MAX_AGE_MILLISECS; zero or a negative value
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day: a file stamped more than 86,400,000 ms before the load starts is reported as STALE.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so it outlives each service instance, since IntentService stops itself when its queue
     * empties; a later expand or save still finds the last loaded or expanded playlist.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel the job in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent and never cleared, but each new service instance starts with
     * false.
     */
    private volatile boolean cancelled;
    /**
     * Copy of the last value passed to setStatus, used for broadcast extras; readStatus returns
     * the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Private preferences file that holds the status under the key STATUS.
     */
    private static final String SHARED_PREF_FILE = "com.renbelix.narodnamuzika.Radio195616.PlaylistManager";

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Radio195616_PlaylistManager() {
        super(Radio195616_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that starts this service to load the given playlist
     * file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195616_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The cast stores the extra as a long; an int extra would not be found by getLongExtra,
        // and the one-day default would apply instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Uses a fresh PlaylistLoader stored in the field so a cancel can reach it. Returns the
     * playlist only when the load neither failed nor was cancelled and the age check passes.
     * Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
     * left in place after a failure or cancel that threw nothing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // Taken before loading so a slow read does not count toward the file's age.
                long loadStartTimeStamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a start of 1,000,000 and a file stamp of 400,000 give an age of
                    // 600,000 ms, which is within a one-day limit; a stamp after the start gives a
                    // negative age, which is treated as stale whenever a limit is set.
                    long fileAge = loadStartTimeStamp - loader.timestamp;

                    // If a max. age is specified, then the file must not be too old
                    if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent decides
                        // between the LOADED and CANCELLED_LOADING outcomes.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // report NOT_FOUND rather than ERROR_LOADING.
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Lets components without a service instance see the worker's latest step; returns UNKNOWN
     * when nothing is stored, and valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF_FILE, MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195616.PlaylistManager.";
    }

    /**
     * Supplies the playlist that the next expand or save will use without going through a load;
     * passing null clears it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio195616_PlaylistManager.lastPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException from the save all fall
        // through to ERROR_SAVING with an error broadcast; success returns early after the SAVED
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a cancel intent during the save reaches this saver,
            // while onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notify the components of this application that the
                // playlist has been saved.
                Intent messageIntent = new Intent();
                messageIntent.setAction(ACTION_PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(messageIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast picks up ERROR_SAVING from the status field set just above.
        broadcastError(filename, null);
    }

    /**
     * Remembers the status and persists it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // commit writes synchronously on the worker thread, so the stored status is current before
        // the next step or broadcast.
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_FILE, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first for the
     * broadcast to carry the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify the components of this application that an action failed
        // or was cancelled; the current status is sent along.
        Intent messageIntent = new Intent();
        messageIntent.setAction(ACTION_PLAYLIST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);

        return;
    }

    static Playlist getCurrentPlaylist() {
        // Holds whatever the last load, expand or setCurrentPlaylist left, and is null until one
        // of them sets it.
        return lastPlaylist;
    }

    // Utility methods
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These helpers read the preferences file, not the field, so they work from any component
        // while the service runs or after it has stopped.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, since every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled when the service goes away, but not while the
        // status is SAVING, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports it while the file is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0 here; other intents without the extra get
                // the one-day limit.
                final long maxAgeMiliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMiliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Report a cancellation if the service, the loader or the
                // expander has been cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    // A cancel beats a successful load: even after AudioService was told, the
                    // result is CANCELLED_LOADING, with no LOADED broadcast and no change to
                    // lastPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Notify the components of this application that the
                    // playlist has been loaded.
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(ACTION_PLAYLIST_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers that react by expanding or saving find
                    // the new playlist.
                    lastPlaylist = playlist;
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(messageIntent);
                } else {
                    // No playlist and no cancel: the status extra is STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING after a failure that threw nothing.
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist customPlaylist = null;

                // Expansion starts from the current playlist; without one it ends as
                // ERROR_EXPANDING with no playlist id.
                Playlist defaultPlaylist = lastPlaylist;
                if (defaultPlaylist != null) {
                    String defaultPlaylistId = defaultPlaylist.id;
                    // A missing id extra reads as 0, for which getStringArray throws
                    // Resources.NotFoundException, and the job ends as ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is read only when the filename is not empty; a null filename
                    // still reads it, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before this point skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defaultPlaylist.id);
                        return;
                    } else if (defaultPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Prepare the Expander object
                            expander = new Playlist.PlaylistExpander(defaultPlaylist.id, defaultPlaylist.name);
                            if (expander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copy the settings of the default playlist
                                    expander.description = defaultPlaylist.description;
                                    expander.author = defaultPlaylist.author;
                                    expander.category = defaultPlaylist.category;
                                    expander.creator = defaultPlaylist.creator;

                                    // Build the expanded playlist
                                    customPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves customPlaylist null, reported as ERROR_EXPANDING
                                }
                            }
                        }
                    }

                    // A cancelled expander overrides any result, so a playlist built before the
                    // cancel is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defaultPlaylistId);
                    } else if (customPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the default playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(defaultPlaylist);

                        // Notify the components of this application that the
                        // playlist has been expanded.
                        if (customPlaylist != null) {

                            Intent messageIntent = new Intent();
                            messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist, so a later expand
                            // builds on it and a later save writes it.
                            lastPlaylist = customPlaylist;
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, customPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }

                        // Runs after the EXPANDED broadcast and moves the status on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(customPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, defaultPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; a null playlist or filename ends as
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Not handled here, but in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled on the main thread because onHandleIntent works through its queue one intent
            // at a time, so a queued cancel would only run after the job it targets.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
