/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent
 * action. A CANCEL action is acted on in onStartCommand on the main thread, so it can flag the
 * loader and expander that the worker is still using. The current playlist lives in a static field
 * that is shared by every request: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it
 * to a file. Each status change is also stored in SharedPreferences, so other components can query
 * progress through readStatus without a reference to the service.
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

public class Radio195567_PlaylistManager extends IntentService {
    /**
     * Set in onCreate. Every broadcast goes through it, so it must be assigned before any intent
     * is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * It is written by the worker thread and read on the main thread in onDestroy, which is why it
     * is volatile. broadcastError copies its current value into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Holds the most recent loader from either loadPlaylist or savePlaylist. It is volatile so
     * that CANCEL, handled on the main thread, sees the loader the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only ever set to true, in onStartCommand; no code in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Updates both the field and the preferences copy, so in-process checks and readStatus agree.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        // This preferences file name must stay identical to the one in readStatus, or the two will
        // not see each other's values.
        final SharedPreferences prefs = getSharedPreferences(
                "com.renbelix.narodnamuzika.Radio195567.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The enum name is stored so that readStatus can turn it back with valueOf. commit
                // writes synchronously, so a readStatus call right after this sees the new value.
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    public Radio195567_PlaylistManager() {
        // The superclass uses this name for its worker thread.
        super(Radio195567_PlaylistManager.class.getSimpleName());
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here rather than in onHandleIntent. A queued intent would only be
            // reached after the current job finished, too late to interrupt it.
            if ("com.renbelix.narodnamuzika.Radio195567.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service. onDestroy then cancels any loader or expander that is still
                // pending or running.
                this.stopSelf();
            }
        }

        // Hands every intent, CANCEL included, to the superclass so that it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195567.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

                // The default maximum age is 86400000 ms (24 × 60 × 60 × 1000, one day).
                // createLoadIntent passes 0 instead, which turns the age check in loadPlaylist
                // off.
                final long maxPlaylistAgeMillis =
                        intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A null or empty filename ends as ERROR_LOADING without any loading being
                // attempted.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist =
                            loadPlaylist(filename, maxPlaylistAgeMillis);

                    // Cancellation is checked after loading and takes priority over the result. A
                    // playlist that loaded before the cancel arrived is thrown away and is never
                    // stored.
                    if ((cancelled) ||
                            ((loader != null) &&
                             (loader.isCancelled())) ||
                            ((expander != null) &&
                             (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();

                            broadcast.setAction("com.renbelix.narodnamuzika.Radio195567.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is stored before the broadcast is sent, so a receiver
                            // that calls getCurrentPlaylist gets this playlist.
                            loadedPlaylist = playlist;

                            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, or
                        // ERROR_LOADING. If the loader failed without an exception, it stays
                        // LOADING. Receivers use the status extra to tell these cases apart.
                        final Intent broadcast = new Intent();

                        broadcast.setAction("com.renbelix.narodnamuzika.Radio195567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.renbelix.narodnamuzika.Radio195567.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Takes a snapshot of the static field, so a setCurrentPlaylist call during
                // expansion cannot change the source halfway through.
                final Playlist sourcePlaylist = loadedPlaylist;

                final String sourcePlaylistId =
                        (sourcePlaylist != null ?
                                sourcePlaylist.id : null);

                // Every resource id defaults to 0. 0 is not a valid resource id, so getStringArray
                // throws Resources.NotFoundException, and that path ends as ERROR_EXPANDING.
                final int filePathsArrayId =
                        intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                                0);

                final int titlesArrayId =
                        intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                                0);

                final int descriptionsArrayId =
                        intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                0);

                final int trackTypesArrayId =
                        intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                0);

                final String filename =
                        intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");

                boolean saveAfterExpanding = false;

                // A null filename also passes this test. With the save flag set, savePlaylist then
                // rejects the null filename and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                            intent.getBooleanExtra(
                                    "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // With a source and the cancel flag already set, the request reports
                // CANCELLED_EXPANDING together with the source id. Without a source, the else
                // branch further down reports ERROR_EXPANDING with no ids.
                if ((cancelled) && (sourcePlaylist != null)) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);

                    return;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expander takes its id and name from the source. The remaining
                        // metadata is copied only after all four arrays have been read, so a
                        // missing array skips that copying.
                        expander =
                                new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                              sourcePlaylist.name);

                        if (expander != null) {
                            try {
                                final String[] filePaths =
                                        resources.getStringArray(filePathsArrayId);

                                final String[] titles =
                                        resources.getStringArray(titlesArrayId);

                                final String[] descriptions =
                                        resources.getStringArray(descriptionsArrayId);

                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesArrayId);

                                expander.description = sourcePlaylist.description;
                                expander.author = sourcePlaylist.author;
                                expander.category = sourcePlaylist.category;
                                expander.creator = sourcePlaylist.creator;

                                // The four arrays are passed as parallel lists of file paths,
                                // titles, descriptions and track types.
                                expandedPlaylist =
                                        expander.expand(filePaths, titles, descriptions, trackTypes).build();
                            } catch (final Resources.NotFoundException e) {
                                // missing track data ends as ERROR_EXPANDING
                                expandedPlaylist = null;
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);

                    return;
                }

                // The expander's own cancellation is checked first. A cancelled expansion reports
                // CANCELLED_EXPANDING even if build still returned a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,
                                   sourcePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the source playlist, not the expanded one, and it is
                    // notified before the broadcast is sent.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();

                        broadcast.setAction(
                                "com.renbelix.narodnamuzika.Radio195567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the source as the current playlist, so a
                        // later SAVE writes the expanded version.
                        loadedPlaylist = expandedPlaylist;

                        broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving happens after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and finally to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // This branch is reached when getResources returned null, when a resource
                    // array was missing, or when build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if ("com.renbelix.narodnamuzika.Radio195567.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds at this moment. If nothing has been loaded
                // yet, it is null and the result is ERROR_SAVING.
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME"));

            } else if ("com.renbelix.narodnamuzika.Radio195567.PlaylistManager.action.CANCEL".equals(action)) {
                //
                //  Cancellation logic is handled in the
                //  onStartCommand method.
                //
            }
        }
    }

    /**
     * Writes the playlist to the file through a loader built around it. Success sends
     * PLAYLIST_SAVED with the filename; an IOException ends as ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field. A CANCEL during the save can therefore mark this
        // loader cancelled, whereas onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent broadcast = new Intent();

            broadcast.setAction("com.renbelix.narodnamuzika.Radio195567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcast);
        } catch (final IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends one ERROR action for every failure kind. The status extra says which stage failed, and
     * the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename,
                                final String sourcePlaylistId) {
        final Intent broadcast = new Intent();

        broadcast.setAction("com.renbelix.narodnamuzika.Radio195567.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so callers must call setStatus before calling this
        // method.
        broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }

        if (sourcePlaylistId != null) {
            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onStartCommand, so the manager already exists when the first
        // intent arrives.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //  Stop the loader or expander if it is
        //  still running.
        //
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            ((loader.isPending()) || (loader.isRunning()))) {
            loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader is created for every load, so the cancellation state of an earlier
        // request does not carry over.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }

        try {
            // The time is captured before load, so time spent reading the file does not count
            // toward the playlist's age.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);

            // A cancelled or failed load returns null without changing the status, which leaves it
            // at LOADING.
            if ((loader.isCancelled()) || (loader.hasFailed())) {
                return null;
            }

            // For example, with a maximum age of 86400000 and a timestamp 90000000 ms before now,
            // the age is 90000000. That exceeds the maximum, so the result is STALE. A negative
            // age, meaning a timestamp in the future, is also treated as STALE.
            final long playlistAgeMillis = now - loader.timestamp;

            if ((maxAgeMillis > 0) &&
                ((playlistAgeMillis < 0) ||
                (playlistAgeMillis > maxAgeMillis))) {
                setStatus(PlaylistStatus.STALE);

                return null;
            }

            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * This and the other status queries read the stored preference rather than the field, so they
     * work from any component.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.renbelix.narodnamuzika.Radio195567.PlaylistManager",
                        Context.MODE_PRIVATE);

        // valueOf throws IllegalArgumentException for a string that is not a constant name. Only
        // setStatus writes this key, and it writes names only.
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, so any saved playlist is accepted however old
     * it is.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent loadIntent =
                new Intent(
                        "com.renbelix.narodnamuzika.Radio195567.PlaylistManager.action.LOAD",
                        null,
                        context,
                        Radio195567_PlaylistManager.class);

        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Matches the start of the action and broadcast strings used here. It does not match the extra
     * keys, which lack the Radio195567 segment.
     */
    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio195567.PlaylistManager.";
    }
}
