/*
 * Runs playlist work one request at a time on an IntentService worker thread. That work is loading
 * a stored playlist file, expanding the last playlist with track data from string-array resources,
 * and saving a playlist to a file. Each step writes a PlaylistStatus to a volatile field and to
 * private SharedPreferences, so the static readStatus and is... helpers let other components poll
 * progress, and results go out as local broadcasts. The static lastPlaylist links the operations:
 * a successful load or expand sets it, and expand and save read it, so they need it set by an
 * earlier load, expand or setCurrentPlaylist call. ACTION_CANCEL is caught in onStartCommand on
 * the main thread, ahead of the queue, and flags the loader and expander the worker is using.
 */
package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio194808_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read and change these while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistLoader playlistStore;
    private volatile PlaylistExpander expander;
    /**
     * Holds the last status written; broadcastError and the NOT_LOADED broadcast put its name into
     * their intents.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL, and checked after loading and before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, so the broadcasting methods must not run before the service is
     * created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives this service instance; getCurrentPlaylist and setCurrentPlaylist read
     * and replace it from outside.
     */
    private static Playlist lastPlaylist;

    public Radio194808_PlaylistManager()
    {
        super("Radio194808_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        // Builds an explicit intent aimed at this service, so only this class receives the load
        // request.
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Radio194808_PlaylistManager.class
        );

        intent.putExtra(FILENAME, fileName);

        // A maximum age of zero accepts the stored playlist however old it is.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancelling or failing and the
     * file is young enough; otherwise it returns null, writing STALE, NOT_FOUND or ERROR_LOADING
     * where those apply. A cancelled or failed loader that throws nothing writes no status here,
     * so the caller's LOADING stays in place. The new loader is stored in the field first so
     * onStartCommand and onDestroy can cancel it while load runs.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistStore = new PlaylistLoader();

        if (playlistStore != null)
        {
            try
            {
                // Get the current time to work out the age of the playlist
                // file once we've loaded it.
                long begin = System.currentTimeMillis();

                playlistStore.load(this, fileName);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // Age is measured from before the load started: a timestamp two hours older
                    // than begin gives 7,200,000 ms, which passes the default 86,400,000 ms limit.
                    long age = begin - playlistStore.timestamp;

                    // A limit of zero or less accepts any age; otherwise a negative age, meaning a
                    // timestamp later than begin, counts as stale, as does anything over the
                    // limit.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = playlistStore.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);

                        // Update the service with the new playlist...
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // File is older than acceptable limit...
                        writeStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            }
            catch (FileNotFoundException fnf)
            {
                // FileNotFoundException extends IOException, so this handler must stay ahead of
                // the IOException one for NOT_FOUND to be reported.
                writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Dropping the trailing dot gives
        // "com.renbelix.narodnamuzika.Radio194808.PlaylistManager". writeStatus derives the same
        // name, and both must agree. UNKNOWN is returned until a status has been written.
        final String sharedPrefsName = getPrefix().substring(0, getPrefix().length() - 1);
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains("STATUS"))
            {
                // valueOf throws IllegalArgumentException if the stored text names no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * The preference file name is this string minus its final dot, and the action strings below
     * start with it.
     */
    public static String getPrefix()
    {
        return "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.";
    }

    /**
     * Lets callers seed the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * Every path that does not reach the return after a successful save ends with ERROR_SAVING and
     * an error broadcast: a null playlist, a null or empty file name, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            writeStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistLoader(playlist);

            try
            {
                if (playlistStore != null)
                {
                    playlistStore.save(this, fileName);
                    // SAVED is committed before the broadcast, so receivers that call readStatus
                    // on receiving it see the final status.
                    writeStatus(PlaylistStatus.SAVED);

                    // Notify any receivers that the playlist has been saved...
                    Intent intent = new Intent(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);

                    // Everything copacetic.
                    return;
                }

            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so once this returns the static readStatus used by other
     * components sees the new value; the field copy serves broadcastError and onDestroy.
     */
    private void writeStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        SharedPreferences sharedPrefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR carrying the current status field, so callers must write the specific
     * failure status first; a null file name or id is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        // Notify any receivers of the error and the current status...
        Intent intent = new Intent(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());

        if (fileName != null)
        {
            intent.putExtra(FILENAME, fileName);
        }

        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * These helpers read the persisted status, so any component with a context can poll progress
     * without holding this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (Radio194808_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is marked cancelled unless a save is in progress, which lets
        // a save finish; the expander is cancelled whenever it is running or pending.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
        {
            playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /*********************
     * Start of Intent definitions
     **********************/

    /**
     *  Action to load the playlist from a file.
     */
    public static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.action.LOAD";

    /**
     *  Action to expand the playlist from resources.
     */
    public static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.action.EXPAND";

    /**
     *  Action to cancel any background operations in progress.
     */
    public static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.action.CANCEL";

    /**
     *  Action to save the last-loaded playlist to a file.
     */
    public static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.action.SAVE";

    /**
     *  Action to broadcast to indicate the playlist was loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     *  Action to broadcast to indicate the service was unable to load the playlist, and an explanation.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     *  Action to broadcast to indicate the playlist was expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     *  Action to broadcast to indicate the playlist was saved successfully.
     */
    public static final String ACTION_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     *  Action to broadcast if the current operation failed or was cancelled.
     */
    public static final String ACTION_ERROR = "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.ERROR";

    /**
     * Extras that can be passed to the IntentService, and extras that the service can return.
     */

    /**
     * User-defined title (filename) of a playlist.
     */
    static final String FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of a locally-loaded playlist, in milliseconds.
     */
    static final String MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the current status.
     */
    static final String STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";

    /**
     * Distinct identifier of a playlist.
     */
    static final String PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

    static final String FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Whether to save the playlist after expansion.
     */
    static final String SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*********************
     * Start of main service definitions
     **********************/

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // IntentService queues intents and handles them one at a time on its worker, so a
            // cancel handled only in onHandleIntent would wait until the current work ended; here
            // it acts at once on the main thread.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Force stop the service!
                this.stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, and later reaches the empty
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any check so pollers see that work has started, even
                // if the name later proves invalid.
                writeStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME);
                // Limit playlist lifetime to a day if not supplied.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A missing or empty name fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename))
                {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over the load result, so neither the LOADED nor NOT_LOADED
                    // broadcast is sent even if loadPlaylist already passed a playlist to
                    // AudioService.
                    if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())
                        )
                    {
                        // Receivers can read the status to tell what kind of cancellation this was.
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // Notify any receivers that the playlist could not be loaded...
                        Intent responseIntent = new Intent(ACTION_PLAYLIST_NOT_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader failed without throwing.
                        responseIntent.putExtra(STATUS, status.name());
                        responseIntent.putExtra(FILENAME, filename);
    
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                    else if (playlist != null)
                    {
                        // Notify any receivers that the playlist has been loaded...
                        Intent responseIntent = new Intent(ACTION_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Setting lastPlaylist here makes this playlist the source for later
                        // expand and save requests.
                        lastPlaylist = playlist;
                        responseIntent.putExtra(FILENAME, filename);
                        responseIntent.putExtra(PLAYLIST_ID, playlist.id);
    
                        broadcastManager.sendBroadcast(responseIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                writeStatus(PlaylistStatus.EXPANDING);

                String playlistId;
                int fileRes;
                int titleRes;
                int descriptionsRes;
                int trackTypesRes;

                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the source
                // partway through.
                Playlist source = lastPlaylist;

                if (source == null)
                {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = source.id;

                // Missing resource extras default to 0, which is not a valid resource id, so
                // getStringArray throws NotFoundException and the request ends as ERROR_EXPANDING.
                fileRes = intent.getIntExtra(FILES_RES_ID, 0);
                titleRes = intent.getIntExtra(TITLES_RES_ID, 0);
                descriptionsRes = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                trackTypesRes = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                String saveAs = intent.getStringExtra(FILENAME);

                // Saving needs the flag set and a name that is not empty; a null name passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(saveAs) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    // Report the cancellation...
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else if (source != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // Stored in the field before expanding so a cancel that arrives meanwhile
                        // can reach it.
                        expander = new PlaylistExpander(source.id, source.name);

                        if (expander != null)
                        {
                            // Read the string arrays named by the caller.
                            try
                            {
                                String[] fileNames = resources.getStringArray(fileRes);
                                String[] titles = resources.getStringArray(titleRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);

                                // The descriptive fields come from the source, because the
                                // expander is built with only its id and name.
                                expander.description = source.description;
                                expander.author = source.author;
                                expander.category = source.category;
                                expander.creator = source.creator;

                                // Build the expanded playlist.
                                playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                            catch (Resources.NotFoundException e)
                            {
                                // missing track data leaves playlist null: ERROR_EXPANDING
                            }
                        }

                    }
                }

                // Cancellation is checked before the result, so a cancelled expander reports
                // CANCELLED_EXPANDING even if it produced a playlist.
                if (expander != null && expander.isCancelled())
                {
                    // Report the cancellation...
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist == null)
                {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    writeStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);

                    // Notify any receivers that the playlist has been expanded...
                    if (playlist != null)
                    {
                        Intent responseIntent = new Intent(ACTION_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        responseIntent.putExtra(PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(responseIntent);
                    }

                    // Save the expanded playlist if requested.
                    if (saveAfterExpand)
                    {
                        // Receivers have already had the EXPANDED broadcast, and the status moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, saveAs);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                writeStatus(PlaylistStatus.SAVING);

                // Saves whatever lastPlaylist holds from the last load, expand or
                // setCurrentPlaylist; a null value ends in ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand().
            }
        }
    }
}
