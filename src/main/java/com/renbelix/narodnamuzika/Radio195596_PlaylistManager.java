/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports the result of each one through local broadcasts. onHandleIntent dispatches on the
 * intent action. LOAD reads a file through Playlist.PlaylistLoader and keeps the result in the
 * static loadedPlaylist. EXPAND rebuilds that loaded playlist from four resource string arrays
 * with Playlist.PlaylistExpander and can save it afterwards. SAVE writes loadedPlaylist to a file.
 * Each stage is recorded by setStatus, both in a field and in shared preferences, so other
 * components can check progress through the static helpers such as isLoadingOrExpanding. A CANCEL
 * intent is handled in onStartCommand, so it reaches the loader and expander while a request is
 * still running. EXPAND and SAVE depend on an earlier LOAD having set loadedPlaylist.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio195596_PlaylistManager extends IntentService {
    /**
     * Besides building the action names, the prefix is also the shared preferences file name and
     * the value returned by getPrefix.
     */
    private static final String ACTION_PREFIX = "com.renbelix.narodnamuzika.Radio195596.PlaylistManager";
    // Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

    // Parameters
    private static final String EXTRA_PREFIX = "com.renbelix.narodnamuzika.PlaylistManager.extra";
    /**
     * Extra keys use their own prefix, which differs from the action prefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist. If the extra is
     * missing, onHandleIntent uses 86400000 ms, which is one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    /**
     * A new instance is created for every load and every save. The field is volatile so that
     * onStartCommand and onDestroy on the main thread see the instance the worker is using now.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so getCurrentPlaylist and setCurrentPlaylist work without a service instance. It
     * holds the last loaded or expanded playlist.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastSender;

    /**
     * Passes a max age of 0, so a playlist loaded through this intent is never reported as STALE,
     * however old its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio195596_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * These helpers read the status that setStatus persisted, so they work from any component,
     * whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Radio195596_PlaylistManager() {
        super("Radio195596_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastSender = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is being used to save is left alone. Only an unfinished load is marked
        // CANCELLED before the service is torn down.
        if(status != PlaylistStatus.SAVING) {
            if(playlistStorage != null) {
                if(playlistStorage.isPending() || playlistStorage.isRunning()) {
                    // Mark undone as cancelled
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if(playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // Cancel
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier request. The CANCEL intent is
        // still passed to super and queued, and onHandleIntent ignores it.
        if((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if(playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored enum name
     * back to the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if((settings != null) &&
                settings.contains(PREF_STATUS)) {
            String s = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    /**
     * The broadcast carries the current status name so receivers can tell the causes of an error
     * apart. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastSender.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an IO error.
     * Cancel and failure leave the status unchanged. Example: with maxAgeMillis 86400000 and a
     * timestamp two days before start, ageMillis is 172800000, which is greater than the limit, so
     * the result is STALE and null. A timestamp later than start (ageMillis below 0) also counts
     * as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistStorage = new Playlist.PlaylistLoader();
        if(playlistStorage != null) {
            try {
                long start = System.currentTimeMillis();

                playlistStorage.load(this, filename);

                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    long ageMillis = start - playlistStorage.timestamp;
                    if ((maxAgeMillis > 0) &&
                            ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        // Stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * If the playlist is null or the filename is null or empty, SAVING is never set and the method
     * goes straight to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;

        if((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if(playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    ok = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(ok) {
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastSender.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Params
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day. createLoadIntent sends 0, which turns
                // the limit off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The load counts as cancelled if the service flag is set, or if the loader or
                    // a leftover expander reports a cancel. Any of these turns the outcome into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if ((!cancelled) &&
                            ((playlistStorage == null) || (!playlistStorage.isCancelled())) &&
                            ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                loadedPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastSender.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // This broadcast carries the status that loadPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why there
                            // is no playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastSender.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Params
                Playlist playlist = null;

                // Reads the static playlist once, so the whole expansion works from one snapshot
                // even if setCurrentPlaylist replaces it meanwhile.
                Playlist originalPlaylist = loadedPlaylist;
                if(originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;
                    // A missing resource id extra defaults to 0. getStringArray cannot resolve
                    // that id, so the request ends in the NotFoundException path and reports
                    // ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. savePlaylist then rejects it,
                    // and the result is ERROR_SAVING after a successful expand.
                    boolean saveAfterExpanding = (!"".equals(filename)) &&
                                                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts ends the request here with
                    // CANCELLED_EXPANDING, and no expander is created.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if(originalPlaylist != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The expander takes the original playlist's id, name and metadata, so
                            // the expanded playlist keeps the same identity and gains the tracks
                            // from the resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if(playlistExpander != null) {
                                playlistExpander.creator = originalPlaylist.creator;
                                playlistExpander.author = originalPlaylist.author;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.category = originalPlaylist.category;
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves playlist null, reported as ERROR_EXPANDING
                                }
                            }
                        }
                    }

                    // The cancel check comes before the success check, so a cancelled expansion is
                    // reported as cancelled even when a playlist was built.
                    if((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the original playlist, before loadedPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastSender.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is in loadedPlaylist. If no playlist has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Params
                Playlist playlist = loadedPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: loading and expanding are cancelled in onStartCommand
            }
        }
    }
}
