package com.renbelix.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Each
 * outcome is reported through a broadcast and the stored status. CANCEL is acted on in
 * onStartCommand() instead, because a queued intent would only be handled after the current work
 * ends.
 */
public class Radio195547_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance. broadcastError() and the NOT_LOADED broadcast copy it into
     * EXTRA_STATUS, while the copy stored in the preferences serves getStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Preferences in which the status is persisted, so that the static getStatus() method can
    // read it even when the service is not running.
    private static final String PREFS_NAME = "com.renbelix.narodnamuzika.Radio195547.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    // Important actions for which to respond
    private static final String ACTION_LOAD = "com.renbelix.narodnamuzika.Radio195547.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.renbelix.narodnamuzika.Radio195547.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.renbelix.narodnamuzika.Radio195547.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.renbelix.narodnamuzika.Radio195547.PlaylistManager.action.CANCEL";

    // Broadcasts we can send out
    private static final String BROADCAST_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio195547.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio195547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio195547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio195547.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.renbelix.narodnamuzika.Radio195547.PlaylistManager.broadcast.ERROR";

    // Extras associated with actions and broadcasts
    private static final String EXTRA_FILENAME = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared by every instance and outlives the service for as long as the
     * process lives. EXPAND and SAVE work on whatever it holds when their intent is handled.
     */
    private static Playlist loadedPlaylist = null;

    /*
     * The loader and the expander do the work on the worker thread of onHandleIntent(), while
     * onStartCommand() and onDestroy() may cancel them from the main thread.  They are volatile
     * so that both threads always see the current objects.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Set when a cancel request has been received
    private volatile boolean cancelled = false;

    // Used to broadcast to listeners when the playlist is loaded, expanded or saved, or on errors
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio195547_PlaylistManager() {
        super("Radio195547_PlaylistManager");
    }
    
    /* Provide utility constructor methods to help prepare our Intent */
    static Intent createLoadIntent(Context context, String filename){
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio195547_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist(). Without this extra,
        // onHandleIntent() would fall back to 86,400,000 ms, that is 24 hours.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    } // end createLoadIntent()

    /**
     * Returns a Playlist object representing the loaded file.  If unable to do so, the
     * stored PlaylistStatus reports the reason.
     *
     * @param xmlFileName The name of the file to load.
     *
     * @param maxplaylistAgeMillis The maximum age (in milliseconds) the loaded playlist may have.
     * If this is greater than 0 and the playlist is older, or its timestamp lies in the future,
     * no playlist is returned and the status is set to STALE.
     *
     * @return the loaded playlist, or null if it could not be loaded, was cancelled or is stale.
     */
    private Playlist loadPlaylist(String xmlFileName, long maxplaylistAgeMillis){
        Playlist loadedPlaylist = null;

        // Create the playlist loader
        loader = new Playlist.PlaylistLoader();
        if (loader == null){
            return loadedPlaylist;
        }

        try{
            // Taking the time before loading keeps the load duration out of the age. With a max
            // age of 86,400,000, a playlist stamped 90,000,000 ms before now is STALE, and so is
            // one stamped 1,000 ms after now.
            long now = System.currentTimeMillis();

            // first load the desired file
            loader.load(this,  xmlFileName);

            // A cancelled or failed load returns null without setting a status here.
            if (loader.isCancelled() || loader.hasFailed()) {
                // the loader was cancelled or failed, so we return null immediately
                return loadedPlaylist;
            }

            long playlistAgeMillis = now - loader.timestamp;

            // don't return the playlist if it is too old
            if (maxplaylistAgeMillis > 0 && (playlistAgeMillis < 0 ||
                    playlistAgeMillis > maxplaylistAgeMillis)) {
                // A stale playlist is never built, so the static loadedPlaylist keeps its previous
                // value.
                setStatus(PlaylistStatus.STALE);
            }
            else {
                // else this playlist is still current, so build it
                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent() decides whether the load counts as
                // cancelled.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
        }
        catch (FileNotFoundException fnfe){
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;

    } // end loadPlaylist()

    /**
     * Gets this PlaylistManager Service's current status, as persisted in the shared
     * preferences.  Works if the service is running as well as when it is not running.
     *
     * @param context The context used to read the shared preferences.
     * @return the stored PlaylistStatus, or UNKNOWN if none has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS_KEY)) {
            // valueOf() throws IllegalArgumentException for a name that is no PlaylistStatus
            // constant, so renaming a constant breaks reading a status stored under the old name.
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    } // end getStatus()

    /**
     * Returns whether the stored status says that a playlist is being expanded.
     *
     * @param context The context used to read the stored status.
     * @return true if the status is EXPANDING; false otherwise.
     */
    static boolean isExpanding(ContextWrapper context){
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    } // end isExpanding()

    /**
     * Returns whether the stored status says that a playlist is being loaded or expanded.
     *
     * @param context The context used to read the stored status.
     * @return true if the status is LOADING or EXPANDING; false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    } // end isLoadingOrExpanding()

    /**
     * Returns whether the stored status says that a playlist is being saved or expanded.
     *
     * @param context The context used to read the stored status.
     * @return true if the status is SAVING or EXPANDING; false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    } // end isSavingOrExpanding()

    /**
     * Returns the prefix shared by the names of this service's actions and broadcasts.
     * @return the prefix, ending with a dot.
     */
    public static String getPrefix(){
        // Matches the ACTION_ and BROADCAST_ names, which all start with PREFS_NAME followed by a
        // dot. The EXTRA_ names use a different prefix.
        return PREFS_NAME + ".";
    } // end getPrefix()

    /**
     * Sets the loaded playlist
     * @param loadedPlaylist The playlist to set as the loaded playlist
     */
    static void setCurrentPlaylist(Playlist loadedPlaylist){
        // Replaces the static playlist that the next EXPAND or SAVE request works on.
        Radio195547_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Saves a playlist to the given file and broadcasts the result
     * @param playlist The playlist to save
     * @param xmlFilename The name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String xmlFilename){
        Intent intent;
        boolean success = false;

        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && xmlFilename != null && !"".equals(xmlFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy() leaves the loader alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist); // pass a playlist to the playlist loader object
            // so it can be saved
            if (loader == null)
                return;

            try {
                // Only IOException is caught; any other exception leaves the status at SAVING.
                loader.save(this, xmlFilename);
                success = true;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Process our results
        if (success){
            setStatus(PlaylistStatus.SAVED);
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, xmlFilename);
            broadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // xmlFilename may be null here; broadcastError() then leaves out the filename extra.
            broadcastError(xmlFilename, null);
        }
    } // end savePlaylist()



    private void setStatus(PlaylistStatus status){

        this.status = status;

        // Get a handle to the preferences
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();

            // commit() finishes the write before returning, so the stored status is in place
            // before any broadcast that follows.
            if (preferencesEditor != null){
                // Update our new status code
                preferencesEditor.putString(PREFS_STATUS_KEY, status.name());

                // Commit our changes, synchronously
                preferencesEditor.commit();
            } // end if preferencesEditor is not null
        } // end if preferences is not null
    } // end setStatus()

    private void broadcastError(String xmlFilename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the instance status, so setStatus() has to be called first, as every caller here
        // does.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (xmlFilename != null) {
            intent.putExtra(EXTRA_FILENAME, xmlFilename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    } // end broadcastError()

    static Playlist getCurrentPlaylist(){
        return loadedPlaylist;
    }

    /**
     * Creates the broadcast sender used throughout the life of the service.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Created once per instance, before any onHandleIntent() call uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    } // end onCreate()


    /**
     * Called when the Radio195547_PlaylistManager service is shutting down.  Cancels a loader
     * that is still working (unless the playlist is being saved) and an expander that is still
     * working.
     */
    @Override
    public void onDestroy() {

        // A loader that is saving is not cancelled, so a save in progress runs to its end while
        // the service stops.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())){
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }


        super.onDestroy();

    } // end onDestroy()

    /**
     * Does the actual work on the worker thread: loading the playlist (ACTION_LOAD), expanding
     * it from string array resources (ACTION_EXPAND) and saving it (ACTION_SAVE).  The results
     * are sent out as local broadcasts.
     *
     * @param intent The Intent holding the action and its extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist currentPlaylist = loadedPlaylist;

            if (ACTION_LOAD.equals(action)) {
                // getStatus() reports LOADING from here until one of the outcomes below overwrites
                // it.
                setStatus(PlaylistStatus.LOADING);

                String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86,400,000 ms default (24 hours) applies only when the extra is absent.
                // createLoadIntent() always passes 0, which turns the age check off.
                long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (xmlFilename == null || "".equals(xmlFilename)) {
                    // We have a failure.  Broadcast it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(xmlFilename, null);
                }
                else {

                    currentPlaylist = loadPlaylist(xmlFilename, maxPlaylistAgeMillis);

                    // report a cancellation instead of the result if the service, the loader
                    // or the expander has been cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null &&
                            expander.isCancelled())) {
                        // Cancellation wins over the result: even a fully loaded playlist is then
                        // neither stored nor broadcast as loaded. cancelled is never reset in this
                        // instance, so every later LOAD handled by it ends here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(xmlFilename, null);
                    }
                    else {
                        if (currentPlaylist != null) {
                            // Broadcast our results
                            if (currentPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Store the playlist in the class for more ease of access
                                loadedPlaylist = currentPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, xmlFilename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

                                // loadedPlaylist was set before this send, so a receiver calling
                                // getCurrentPlaylist() gets the new playlist.
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Loading failed or the playlist is stale; broadcast our results

                            Intent broadcastIntent = new Intent();
                            // EXTRA_STATUS carries whatever status loadPlaylist() left, such as
                            // STALE or NOT_FOUND, telling the receiver why.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Let the receiver know why no playlist was loaded
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, xmlFilename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            }
            else if (ACTION_EXPAND.equals(action)) {
                // isExpanding(), isLoadingOrExpanding() and isSavingOrExpanding() all report true
                // from here on.
                setStatus(PlaylistStatus.EXPANDING);
                boolean savePlaylistAfterExpanding = false;

                // Grab the current playlist
                currentPlaylist = loadedPlaylist;
                // Stays empty when no playlist is loaded.
                String playlistId = "";

                // Resource ids of the string arrays the playlist is expanded with
                int xmlFilesResId = 0;
                int xmlDescriptionsResId = 0;
                int xmlTrackTypesResId = 0;
                int xmlTitlesResId = 0;

                // The expanded playlist, if expansion succeeds
                Playlist playlist = null;

                // The string arrays read from the resources
                String[] files = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                String[] titles = null;

                String xmlFilename = "";

                // Get a local reference to our resources
                Resources res = getResources();

                // We can only expand a loaded playlist
                if (currentPlaylist != null) {

                    playlistId = currentPlaylist.id;

                    // The resources the playlist is expanded with
                    xmlFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    xmlTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    xmlDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    xmlTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // The file to save the expanded playlist to, if asked for
                    xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // With an empty filename the expanded playlist is never saved, whatever
                    // EXTRA_SAVE_AFTER_EXPANDING says.
                    if (!"".equals(xmlFilename)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before this point skips reading the resources and
                    // expanding.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (res != null && currentPlaylist != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.name);

                        if (expander != null) {
                            try {
                                // Initialize our data
                                files = res.getStringArray(xmlFilesResId);
                                titles = res.getStringArray(xmlTitlesResId);
                                descriptions = res.getStringArray(xmlDescriptionsResId);
                                trackTypes = res.getStringArray(xmlTrackTypesResId);

                                // Carry the current playlist's state over to the expander
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;
                                expander.creator = currentPlaylist.creator;

                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                            catch (Resources.NotFoundException e) {
                                // missing track data ends as ERROR_EXPANDING
                                playlist = null;
                            }
                        }
                    } // end if Resources object obtained successfully and loaded playlist is not null

                    // Checked before the result, so an expander cancelled from onStartCommand()
                    // reports CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                    // notify AudioService that the playlist has been expanded
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    // Broadcast our results
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Store the playlist in the class for more ease of access
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // The expanded playlist replaced loadedPlaylist before this send, so
                        // receivers read it through getCurrentPlaylist().
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }



                        // save the expanded playlist if the caller asked for it
                        if (savePlaylistAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so listeners get the expanded
                            // playlist even when saving fails. The status then moves on through
                            // SAVING to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, xmlFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static loadedPlaylist held when the intent was handled. With
                // none, savePlaylist() reports ERROR_SAVING.
                savePlaylist(currentPlaylist, xmlFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    } // end onHandleIntent()

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread while onHandleIntent() may be busy, so the flag and the cancel
        // calls reach a running loader or expander without waiting for the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Unlike onDestroy(), this also cancels a loader that is saving.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent() does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    } // end onStartCommand()

} // end Radio195547_PlaylistManager class
