/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by intent action, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static is* helpers can read progress from any component without holding the service. A loaded or
 * expanded playlist goes into a static slot that later EXPAND and SAVE requests read, so unless
 * setCurrentPlaylist was called, a LOAD or EXPAND must come first. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the worker and its current loader or expander
 * instead of waiting in the queue.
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

public class Radio194872_PlaylistManager extends IntentService {
    /**
     * Mirrors the last setStatus call; volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL on the main thread and read by the worker; this class never resets it, so
     * after a cancel every later LOAD or EXPAND in this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, and kept here so a cancel or onDestroy can reach the
     * loader that is running.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared by every instance in the process and outlives the service between
     * requests.
     */
    private static Playlist lastLoadedPlaylist;


    public Radio194872_PlaylistManager() {
        super("Radio194872_PlaylistManager");
    }

    public static String getPrefix() {
        return "com.renbelix.narodnamuzika.Radio194872.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which enforces only positive
     * ages; an intent without this extra gets the 86400000 ms (24 hour) default instead.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.action.LOAD", null, context,
                Radio194872_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored value must be an enum constant name, since
     * valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.renbelix.narodnamuzika.Radio194872.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN
                .name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand may end with a
     * save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Callers in this class set it before sending their broadcast, so a receiver that calls
     * getCurrentPlaylist gets the new playlist.
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist) {
        lastLoadedPlaylist = loadedPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return lastLoadedPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (fileLoader != null) {
                    // The loader is cancelled by setting its state directly, which its isCancelled
                    // check then reports.
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so a save in progress is not marked cancelled;
        // loaders of a load are cancelled only if running or pending.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
            (fileLoader.isRunning() || fileLoader.isPending())) {

            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file read, so isLoadingOrExpanding reports true for
                // its whole length.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty filename goes straight to ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load, so a cancel that arrives during the
                    // read discards even a playlist that did load.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio194872_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                localBroadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null playlist means the load wasn't successful, so notify any
                            // interested clients.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the outcome from loadPlaylist: STALE, NOT_FOUND
                            // or ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when the service flag, the loader or the expander was cancelled,
                        // whatever loadPlaylist returned.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist kept by the last load or expand, not one named in the
                // intent.
                final Playlist playlistToExpand = Radio194872_PlaylistManager.getCurrentPlaylist();

                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    Playlist loadedPlaylist = null;
                    String[] files, titles, descriptions, trackTypes;

                    // Each resource ID defaults to 0, which is never a valid resource, so a
                    // missing extra makes getStringArray throw NotFoundException and the expand
                    // ends as ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                    // A save needs the extra set to true and a non-empty filename; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra
                        ("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that came before this request skips building the expander entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.name);

                            if (expander != null) {
                                try {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(typesResId);

                                    // The constructor takes only the id and name, so the other
                                    // metadata is copied over before expanding.
                                    expander.description = playlistToExpand.description;
                                    expander.author = playlistToExpand.author;
                                    expander.category = playlistToExpand.category;
                                    expander.creator = playlistToExpand.creator;
                                    loadedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // missing track data leaves loadedPlaylist null, reported as ERROR_EXPANDING
                                }
                            }
                        }
                    }

                    // A cancelled expander wins even if expand returned a playlist, which is then
                    // dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (loadedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);

                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the original in the static slot
                            // before the broadcast goes out.
                            Radio194872_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        if (save) {
                            // The save runs after the EXPANDED broadcast and moves status to
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(loadedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    broadcastError(null, null);
                }
            } else if ("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist the last load or expand left; when there is none,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlistToSave = Radio194872_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);
            } else if ("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when it ends with status FRESH; on every other path it returns null
     * with STALE, NOT_FOUND or ERROR_LOADING stored, or with the status left unchanged when the
     * loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // Taken before the load, so the file's age is measured from when the request
                // began.
                final long time = System.currentTimeMillis();
                fileLoader.load(this, filename);

                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // With maxAgeMillis 86400000 and a timestamp 1000 ms before time, fileAge is
                    // 1000 and the playlist is fresh; a timestamp later than time gives a negative
                    // age, which also counts as stale.
                    final long fileAge = time - fileLoader.timestamp;

                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // The saved playlist is older than the allowed age.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    loadedPlaylist = fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Every failure path, including a null playlist or a null or empty filename, ends as
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean saved = false;

        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces fileLoader, so while SAVING, onDestroy leaves this loader
            // uncancelled.
            fileLoader = new Playlist.PlaylistLoader(playlistToSave);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    // Set only once save returns without throwing, so an IOException falls through
                    // to ERROR_SAVING below.
                    saved = true;

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.renbelix.narodnamuzika.Radio194872.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the error status before calling; filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcast);
    }
}
