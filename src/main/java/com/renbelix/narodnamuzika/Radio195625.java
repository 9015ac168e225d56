/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService and
 * a bound AudioCacheService. Both services are bound in onStart and unbound in onStop, and three
 * local broadcast receivers are registered and unregistered in the same two callbacks. The
 * playlist is built directly from resource arrays, or is loaded or expanded by
 * Radio195625_PlaylistManager, which replies with broadcasts. Each reply replaces the playlist
 * field, merges it with the service's playlist through syncPlaylist and redraws the list. Playback
 * commands go to AudioService as started-service intents, and its state, position and now-playing
 * broadcasts update the controls only while it is on this same playlist. Context menu entries
 * start track info lookups, ringtone setting behind two permission steps, sharing and cache
 * downloads; shuffle and repeat choices persist in shared preferences.
 */
package com.renbelix.narodnamuzika;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for Radio195625. Sets up audio playback and playlists.
 */
public class Radio195625 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    //region Constants

    private static final String ANALYTICS_PREFIX = "Radio".toLowerCase() + "_";

    /**
     * Group ids for playlist context menu entries. onContextItemSelected switches on the group id
     * and reads the playlist position from the item id, so one group covers every row.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_DOWNLOAD = 11;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * the fetching dialog starts a lookup task, and the task's result removes that dialog and
     * shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission. They also serve as the type argument of
     * setRingtoneWithPermission and are mapped to RingtoneManager types both there and in
     * onRequestPermissionsResult, so the three sets of values must stay in step.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks it before
     * continuing a pending ringtone request.
     */
    private static final int CHANGE_SYSTEM_SETTINGS_REQUEST = 50;

    // The player type passed to AudioService
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * Keys shared by onSaveInstanceState and the restore block in onCreate; a key renamed on only
     * one side silently restores a default value.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST= "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST= "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Key in this activity's private preferences for the first fully visible list row.
     * saveListState writes it and updatePlaylistView scrolls back to it.
     */
    private static final String PREFS_KEY_PLAYLIST_INDEX = "listIndex";

    /**
     * Extras that onCreate reads only on a fresh start, never on recreation. The track extra
     * becomes autoPlayTrack, which is played once both the service and the playlist are available.
     */
    protected static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    protected static final String INTENT_EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static boolean enabled = true;

    //endregion Constants

    //region Parent activity

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * The parent activity class names come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    //endregion Parent activity

    //region Analytics

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195625_activity_title);
    }

    /**
     * ANALYTICS_PREFIX is "Radio" lowercased plus an underscore, so this returns "radio_event".
     */
    private static String getAnalyticsEventName() { return ANALYTICS_PREFIX + "event"; }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    //endregion Analytics

    //region Station ID

    int stationIndex = -1;

    //endregion Station ID

    //region Permission requests

    // The requested ringtone type if waiting for permission
    private int pendingRingtoneType = -1;
    // The requested track index if waiting for permission
    private int pendingRingtoneIndex = -1;

    //endregion Permission requests

    //region Fields

    private LocalBroadcastManager localBroadcastManager;
    // Our custom toolbar color
    private int toolbarColor;

    /**
     * View references are looked up lazily with findViewById and cached. onStop sets seekBar and
     * trackTitleView back to null, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView; // The current position
    private TextView trackTitleView; // The current track title
    private ImageButton playButton; // The play button if inactive
    private ImageButton pauseButton; // The pause button if active
    private ImageButton stopButton; // The stop button

    // The type of player to use for streams
    private PlayerType streamSource = PlayerType.STREAM;

    // A Toast to inform the user about status changes
    private Toast toast = null;

    // The color for text
    private int textColor = -536870913;
    // The alternative color for text
    private int textColorAlt = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested stops onStart
     * from calling bindService a second time while a bind is pending. onStop clears both flags so
     * the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;

    /**
     * Flags checked both when building the item context menu and when handling its selections.
     * With these starting values the menu offers track info and share, and the ringtone,
     * notification and alarm entries are left out.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * The visibility the blinker applies to the time view on its next tick; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Set from the binders in the service connections below; every use checks for null because
     * commands can arrive before a connection.
     */
    private AudioCacheService cacheService; // The reference to the cache service
    private AudioService audioService; // The reference to the audio service

    /**
     * Created when the activity is constructed, so posted runnables run on that thread. Track info
     * callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler(); // The handler for updating our user interface

    /**
     * A non-null receiver means it is registered. onStart registers only null receivers and onStop
     * unregisters them and sets them to null, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioReceiver; // The receiver for playback broadcasts
    private SetRingtoneReceiver ringtoneReceiver; // The receiver for ringtone setting broadcasts
    private PlaylistManagerReceiver playlistReceiver; // The receiver for playlist loading/saving broadcasts

    protected RecyclerView recyclerView; // The main playlist view
    protected LinearLayoutManager layoutManager; // The layout manager for the playlist view
    private Playlist playlist; // The main playlist

    private CacheLoader cacheHandle;

    /**
     * Cancelled and dropped in onStop so its loop stops between items.
     */
    private CacheSyncTask cacheSyncTask; // AsyncTask for synchronizing cache state with playlist state

    /**
     * Inflated anew each time onCreateDialog builds the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView; // The track info dialog's view
    /**
     * Restored from the bundle and applied to the scroll view after layout in onPrepareDialog;
     * showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY; // The scroll position of the track info view

    // Information for the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set before the fetching dialog is shown; onPrepareDialog reads it to start the lookup. It is
     * saved in the bundle so a lookup can start again after recreation, and it is cleared when a
     * result arrives or the dialog is cancelled.
     */
    AudioItem pendingTrack; // The track currently being loaded for the track info dialog
    /**
     * Held so cancelling the fetching dialog or destroying the activity can cancel the running
     * lookup.
     */
    TrackInfoTask infoTask; // The task that retrieves track info asynchronously

    /**
     * When a live stream's URI equals this value, no stream lookup starts and the dialog shows
     * default info. It is saved and restored with the instance state, and volatile makes writes
     * visible to reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * Read from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1; // The display rotation (-1 for unknown)

    /**
     * True when the resource arrays describe a playlist the manager can expand. Decides whether
     * onCreate loads a saved file or builds the playlist at once, and whether onRestart and onStop
     * deal with the saved file.
     */
    private boolean playlistExpandable; // Whether the playlist needs to be loaded or expanded
    // Whether playback should start as soon as the playlist becomes available
    private boolean autoPlayPending;
    // Whether the activity is being retained across a configuration change
    private boolean configChanging;

    /**
     * A value of -1 means no request. The index comes from the launch intent, and whichever of
     * updatePlaylistView and onServiceConnected first sees both a playlist and a service plays it
     * and resets the field.
     */
    private int autoPlayTrack = -1; // The track to be played after service binding

    /**
     * Null until onCreateOptionsMenu keeps the refresh entry; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem; // The refresh menu item (displays the refresh progress animation)

    /**
     * Records a refresh indicator that was requested before the menu existed; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean refreshInProgress; // Whether the refresh indication is on
    private boolean isShowingTrackInfo;

    /**
     * Whether onCreateOptionsMenu keeps the refresh entry; set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction; // Whether the refresh action menu item should be added

    //endregion Fields

    //region Utility classes and methods

    /*
     * Synchronizes caching state with media playback state, and starts downloads queued for
     * background downloading.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; the task reads and changes the activity's fields and
         * services through it.
         */
        Radio195625 owner;

        @Override
        protected Object doInBackground(Object[] args)
        {
            // Walks every playlist item and brings the cache record for its URI into line with the
            // files on disk and, when the player is bound, with its current track and state. The
            // returned flag tells onPostExecute whether the list needs redrawing.
            boolean updated = false;
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Read once per run, so a network change during the loop does not affect this
                // pass.
                boolean canDownloadInBackground = NetworkState.isDownloadAllowed();
                // If the service is bound, then also check its current track and playing/paused state
                if (owner.audioService != null)
                {
                    // When the service plays another playlist, currentTrack is an empty item. No
                    // local item matches it, so every PLAYING or STREAMING record here is marked
                    // STOPPED below.
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = owner.playlist.size();
                    // The isCancelled test lets cancel(true) from onStop end the walk between
                    // items instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrentUri = audioItem.isSameAs(currentTrack);

                            // Check to see if the item is cached
                            if (owner.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                // A record carries a downloaded flag and a separate state. A
                                // flagged record whose file has gone loses the flag so the row no
                                // longer offers the local copy.
                                if (cacheItem.downloaded)
                                {
                                    // The downloaded flag is cleared when the file is missing.
                                    if (!owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        // The downloaded file is gone
                                        owner.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download that was not yet flagged gets the flag
                                    // if its file exists; otherwise its state goes back to NONE.
                                    // Either way the record changed, so updated is set.
                                    if (owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        // Download has completed but file doesn't exist
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // Get cache state again; it may have changed
                                CacheItem.CacheState state = cacheItem.state;
                                // If we can download in the background and this URI is still queued,
                                // start downloading it
                                if (canDownloadInBackground && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Only queued items that can be downloaded and are not live
                                    // streams go to the download queue; live streams stay queued.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        owner.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentUri))
                                {
                                    // The item is no longer playing in AudioService
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    // Covers an item left in a playing state after the player
                                    // moved to another track or playlist.
                                    updated = true;
                                }
                            }

                            // Update the state of the track that AudioService is on
                            if (isCurrentPlaylist && isCurrentUri)
                            {
                                // The track the player is on gets its state from the player:
                                // playing maps to STREAMING or PLAYING, and paused maps to PAUSED.
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying())
                                {
                                    state = owner.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    // A player that is neither playing nor paused leaves the
                                    // record as it is, and continue skips setting updated for this
                                    // item.
                                    if (!owner.audioService.isPaused()) { continue; }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setStatus(uri, state);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // If the service is not bound, only validate the downloaded files
                    int count = owner.playlist.size();
                    // Without the player only file existence is checked, so records in playing
                    // states are left unchanged.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            // Check to see if the item is cached
                            if (owner.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    // Do nothing if the file is valid
                                    if (owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        // A flagged record with a valid file needs no change, and
                                        // continue keeps it from setting updated.
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // Only unflagged records in the DOWNLOADED state need
                                        // checking here; all others are skipped.
                                        continue;
                                    }
                                    if (owner.cachedFileExists(cacheItem.fileName))
                                    {
                                        owner.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        // Download has completed but file doesn't exist
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a flag or state was written above.
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can read it from the generic Object result.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object arg)
        {
            // Runs on the main thread and redraws the whole list only when the task was not
            // cancelled, something changed and the view still exists.
            Boolean didUpdate = (Boolean) arg;
            if (!isCancelled() && didUpdate && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Always OFF, so every expanded playlist starts with repeat turned off.
     */
    private static Playlist.RepeatMode getPreferredRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getPlaybackOrder()
    {
        // The shuffle mode is taken first from the saved PLAYLIST_MODE preference, then from the
        // local playlist, then from the player, and finally defaults to SEQUENTIAL. For example, a
        // saved "SHUFFLE" wins even over a playlist set to SEQUENTIAL. valueOf throws for a string
        // that is not a mode name; setShuffleMode writes only name() values.
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null) { shuffleMode = playlist.shuffleMode; }
            else
            {
                if (audioService != null) { shuffleMode = audioService.getShuffleMode(); }
                else { shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; }
            }
        }
        return shuffleMode;
    }

    /*
     * Returns true if the given cached file exists in the cache directory.
     */
    private boolean cachedFileExists(String fileName)
    {
        // A null or empty name, or an unbound cache service, counts as missing without touching
        // the disk; otherwise the name is resolved to a path by the cache service.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    //endregion Utility classes and methods

    //region Blink timer

    /*
     * The BlinkTimer handles blinking the playback status label.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick flips the time view between shown and hidden. Starting from false, the
                // first tick hides it, which is why every caller that stops the blinker also sets
                // the view visible again.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(
                            blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = ! blinkVisible;
                }
            }
        }
    );

    //endregion Blink timer

    //region SeekBar progress updater

    /*
     * The progressUpdater takes care of updating the seek bar and current time as the current
     * track plays.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reads the player position and shows it on the seek bar and the time label, with -1
            // shown as "0:00". It reposts itself after 1000 ms only while the player is playing,
            // so the chain ends on pause or stop and refreshPlaybackUi has to start it again.
            if (audioService != null)
            {
                int position = 0;
                if (seekBar != null)
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar when it exists and on the time view otherwise.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //endregion SeekBar progress updater

    //region UI thread methods

    private void setTrackTitle(String status)
    {
        // Kept in statusText so it can be saved in the bundle and compared with the no_track text
        // when a stop arrives.
        statusText = status;

        // trackTitleView is set to null in onStop and playTrack, so this lookup runs again after
        // either one.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }

    private void setCurrentTime(String position)
    {
        // Looked up lazily because the controls are inflated from a stub in onCreate.
        if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null)
        {
            currentTimeView.setText(position);
        }
    }

    private void showToast(String message)
    {
        // A null or empty message shows nothing. One Toast is reused, so quick mode changes
        // replace its text instead of queueing several toasts.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Updates the local playlist view and starts any requested autoplay.
     */
    private void updatePlaylistView()
    {
        // Does nothing before onCreate assigns recyclerView.
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as its click, item click and
            // context menu listener; later calls only swap in the current playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio195625));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row saved by saveListState, or to row 0 when nothing was saved.
            int index = prefs.getInt(PREFS_KEY_PLAYLIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null)
        {
            // Autoplay is handled only once both the player and the playlist exist; otherwise the
            // request waits for onServiceConnected.
            if (audioService != null)
            {
                // If a specific track is meant to autoplay...
                if (autoPlayTrack >= 0)
                {
                    final boolean playlistIsEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Autoplay the track if audio service is stopped, or paused on another playlist
                    if (audioService.isStopped() || (audioService.isPaused() && ! playlistIsEqual))
                    {
                        playTrack(autoPlayTrack);
                    }

                    // Clear out the autoplay track request upon processing the load request
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    // A pending autoplay without a specific track starts at track 0 under the same
                    // conditions.
                    final boolean playlistIsEqual = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && ! playlistIsEqual))
                    {
                        playTrack(0);
                    }
                }
                else { return; } // Return if nothing changed

                autoPlayPending = false;
            }
        }
    }

    //endregion UI thread methods

    //region Playback modes

    private SharedPreferences getAudioPreferences()
    {
        // The file name is not specific to this activity, so any code opening the same name shares
        // these shuffle and repeat settings.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Both the local playlist and the player's playlist get the mode; after a sync they can be
        // the same object.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // The saved name is what getPlaybackOrder reads first, so this choice outlives the
        // playlist objects. commit writes synchronously.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applied through the player's setter and on the local playlist, then saved as
        // REPEAT_MODE, which the PLAYLIST_LOADED handler reads back.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    //endregion Playback modes

    //region Set ringtone

    private void setRingtoneWithPermission(int type, int track)
    {
        // Set pending ringtone attributes
        pendingRingtoneType = type;
        // Stored so the permission callback, the confirm dialog or the settings result can finish
        // the request.
        pendingRingtoneIndex = track;

        // Check to see if we can write to external storage and, if so, set the ringtone
        // Otherwise, request the permission
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // If storage access is missing, the request continues in onRequestPermissionsResult, with
        // the type used as the request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the confirm dialog comes first and only its
            // positive button requests the permission. pendingRingtoneType still holds the type at
            // that point.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Explain to the user why we need to write a file
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        switch (id)
                        {
                            // Continue with permission request
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio195625.this,
                                        new String[]
                                                { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingRingtoneType);
                                break;
                            // Cancel the operation and discard pending attributes
                            case DialogInterface.BUTTON_NEGATIVE:
                            // A negative answer, or any other button, drops the pending request.
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                // Request the write file permission, then wait for a callback
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        type);
            }
            // Returns without clearing the pending fields because the permission callback still
            // needs them.
            return;
        }

        // Permission has been granted; set the ringtone according to the request type
        int requestType = -1;
        // Maps the request code to a RingtoneManager type. An unknown type sets nothing, but the
        // pending fields are still cleared below.
        switch (type)
        {
            case PERMISSION_REQUEST_ALARM:
                requestType = RingtoneManager.TYPE_ALARM;
                setRingtone(track, requestType);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                requestType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(track, requestType);
                break;
            case PERMISSION_REQUEST_RINGTONE:
                requestType = RingtoneManager.TYPE_RINGTONE;
                setRingtone(track, requestType);
                break;
            default:
                break;
        }

        // Clear pending ringtone attributes
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /*
     * Set the desired type of ringtone in Android system settings.
     */
    private void setRingtone(int track, int type)
    {
        // A ringtone may not be set unless external storage is mounted
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // setRingtone works only while external storage is mounted; otherwise a long toast
            // names the requested sound type.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Local copy so the checks and the service intent below use one playlist even if the field
        // changes.
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            // Get the selected AudioItem
            AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
            if (audioItem != null)
            {
                // Live streams cannot be set as a sound, and a toast says so.
                if (audioItem.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (! hasTelephony() && RingtoneManager.TYPE_RINGTONE == type)
                {
                    // A ringtone is refused on devices without a phone radio, while notification
                    // and alarm sounds are still allowed.
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // SetRingtoneService does the work from the item, its folder and the type; its
                    // result broadcasts reach SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        int nameRes;
        // The alarm type is handled first and the other two in the switch. Any other value throws
        // IllegalArgumentException, so callers must pass one of the three RingtoneManager types.
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    //endregion Set ringtone

    //region Track info

    // Shows track info for the given track
    private void showTrackInfo(final AudioItem track, final StreamInfo metadata)
    {
        // The lookup references are cleared at once so a later cancel finds nothing to cancel. The
        // dialog work is posted to the handler, so it runs on the handler's thread.
        infoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null metadata (failed asset open) or the shared empty instance, compared by
                    // reference, gives the track title alone and no stream section.
                    if (metadata == null || metadata == StreamInfo.empty())
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // With a song title the heading becomes the title, a blank line, then the
                        // song title, for example "Station" and "Song" give "Station", an empty
                        // line and "Song". The stream section then lists online or offline (status
                        // 0 means offline), current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        String c = System.getProperty("line.separator");
                        String title = track.title;
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                            title + c + c + metadata.getSongTitle() : title;
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString(
                                metadata.status == 0 ?
                                    R.string.metadata_status_offline : R.string.metadata_status_online);
                        trackInfoShoutcast += c;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += c;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += c;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += c;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the description comes from the item, and the scroll position starts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    // Must be set before showDialog because onPrepareDialog fills nothing when it
                    // is false.
                    isShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentBadHtml(track.uri);
                }
            });
        }
    }

    // Returns true if the given URL is not the last one that returned bad HTML
    private boolean isDifferentBadHtml(String url)
    {
        // A null URL returns false, so a live stream without a URI gets the default info rather
        // than a lookup.
        return url != null && ! url.equals(lastBadHtml);
    }

    //endregion Track info

    //region Playback/UI

    /*
     * Shows the pause button while this playlist is playing, and the play button otherwise.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        // visible means "show pause" and is forced to false unless the player is on this playlist.
        // One button becomes VISIBLE and the other GONE, so only one of play and pause shows at a
        // time.
        visible = visible && isPlayingThisPlaylist();

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setVisibility(visible ? View.GONE : View.VISIBLE); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE); }
    }

    //endregion Playback/UI

    //region AudioServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent args)
        {
            // Broadcasts are ignored while the player is unbound or on another playlist, so other
            // screens' playback does not change these controls.
            String action = args.getAction();

            // Only listen to audio if our playlist is the same as AudioService
            if (! isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                // Called when AudioService changes state
                String stateString = args.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                args.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the now-playing text and the pause button, stops any
                    // blinking and resets the time to "0:00".
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) { seekBar.setProgress(0); }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been set to null in onStop, so it is looked up
                        // again before being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the title unless it shows that there is no track
                        if (statusText != null &&
                            ! statusText.equals(getString(R.string.no_track)))
                        {
                            // The title is cleared on stop unless it already shows the no-track
                            // text.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing restarts the progress updater through refreshPlaybackUi and
                        // stops any blinking.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing blinks the time label until the next state change stops it.
                        if (blinker != null) { blinker.start(); }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                // Called while AudioService updates playback position
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = args.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = args.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = args.getStringExtra(
                        "com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. Non-empty text becomes a blank title when
                // the player is stopped and the current title is not the no-track text, so a
                // stopped player keeps an empty title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when AudioService changes tracks
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // Called when AudioService broadcasts an error
                String msg = args.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                if (msg != null) { setTrackTitle(msg); }
            }
        }
    }

    //endregion AudioServiceReceiver

    //region AudioCacheServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent args)
        {
        }
    }

    //endregion AudioCacheServiceReceiver

    //region SetRingtoneReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    //endregion SetRingtoneReceiver

    //region PlaylistManagerReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the player's
                // playlist with the previous local one. It is true when the player has no playlist
                // or holds that same playlist, and then the new playlist is handed to the player.
                final boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final SharedPreferences prefs = getAudioPreferences();
                // The saved repeat mode, or OFF, and the current shuffle order are carried over to
                // the loaded playlist.
                final String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                final Playlist.RepeatMode oldRepeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode oldShuffleMode = getPlaybackOrder();
                // The manager passes the loaded playlist through its static slot, not through the
                // intent.
                Playlist playlist = Radio195625_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio195625.this.playlist = playlist;
                    Radio195625.this.playlist.repeatMode = oldRepeatMode;
                    Radio195625.this.playlist.shuffleMode = oldShuffleMode;
                    // Merges with the player's playlist first so the current track and state carry
                    // over, then redraws (which can trigger autoplay), then saves the result back
                    // through the manager.
                    syncPlaylist();
                    updatePlaylistView();
                    savePlaylist();
                    if (autoPlay)
                    {
                        audioService.setPlaylist(Radio195625.this.playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                    refreshPlaybackUi();
                    // If AudioService is paused on this playlist, blink the current time
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        // Blinks the time when the player is paused on this playlist, as
                        // onServiceConnected does.
                        boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if (isPaused) { if (blinker != null) { blinker.start(); } }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist; expand it from the resources
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Like PLAYLIST_LOADED, but repeat comes from getPreferredRepeatMode and nothing
                // is saved here, because expandPlaylist asks the manager to save after expanding.
                // The refresh indicator is hidden whether or not a playlist arrived.
                final boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode oldRepeatMode = getPreferredRepeatMode();
                final Playlist.ShuffleMode oldShuffleMode = getPlaybackOrder();
                final Playlist newPlaylist = Radio195625_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist();
                    updatePlaylistView();

                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.renbelix.narodnamuzika.Radio195625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.renbelix.narodnamuzika.Radio195625.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // ERROR_EXPANDING hides the refresh indicator; the other statuses change nothing
                // on screen. valueOf throws for an unknown status name.
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion PlaylistManagerReceiver

    //region Lifecycle methods

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title is set before the controls and list are wired up.
        setToolbarTitle(R.string.Radio195625_activity_title);

        // Inflate the media controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is switched to the radio controls layout. NO_ID lets the inflated root keep its
        // own id instead of taking the stub's id.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View child = viewStub.inflate();

            // Hide the container if no view was inflated
            if (child == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop are wired to onClick here.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        if (stopButton == null) { stopButton = (ImageButton) findViewById(R.id.stop); }
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, which setHasFixedSize declares.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the station ID
        if (stationIndex == -1) { stationIndex = StationNames.getDefaultIndex(this); }

        // Whether track info was showing or being fetched before
        boolean trackInfoPending;
        // trackInfoPending becomes true when the info dialog was showing or a lookup was in
        // progress before recreation; it later keeps a saved playlist from being accepted by age.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            isShowingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);

            // Get the track currently being loaded for track info
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            // A saved pending track means the fetching dialog was up, so track info counts as
            // pending.
            if (pendingTrack != null) { trackInfoPending = true; }

            // Restore any track info
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            // Restore the status message
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // Only a saved title is reapplied; without one the title view keeps its layout text.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Whether the progress element should be started when the action is available
            refreshInProgress = savedInstanceState.getBoolean(
                    BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);

            // Whether the refresh action should be added
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);

            // Restored so onRestart and onStop keep treating the playlist the same way after
            // recreation.
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        Intent args = getIntent();
        // Read only on a fresh start so recreation does not replay the autoplay request.
        if (args != null && savedInstanceState == null)
        {
            autoPlayTrack = args.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);
            args.getBooleanExtra(INTENT_EXTRA_FROM_NOTIFICATION, false);
        }

        // No autoplay is pending at creation; only the explicit track request above can start
        // playback.
        autoPlayPending = false;

        // While the manager is idle, the playlist is loaded or built here; while it is busy, this
        // screen waits for its broadcast.
        if (! Radio195625_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from the saved file with a maximum age of 86400000
            // ms, which is 24 × 3600 × 1000, or 0 when track info is involved. The manager answers
            // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195625_track_types, R.array.Radio195625_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Accept a saved playlist up to one day old, unless track info is involved
                loadPlaylist(! isShowingTrackInfo && ! trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable playlist is built at once from the four resource arrays, with
                // automatic expansion, the current shuffle order, repeat off and this class as
                // owner.
                expander.path = "Radio195625/radio_playlist_586937_236164_195625";

                Playlist.PlaylistExpander resources = expander.withResources(
                        this,
                        R.array.Radio195625_track_files,
                        R.array.Radio195625_track_titles,
                        R.array.Radio195625_track_descriptions,
                        R.array.Radio195625_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getPlaybackOrder();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();

                // Shown immediately, since no manager broadcast will follow for this path.
                updatePlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // value stands.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195625_track_types, R.array.Radio195625_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the refresh action immediately if the expander is running
            if (Radio195625_PlaylistManager.isExpanding(this))
            {
                // Starts the refresh indicator, or defers it until the menu exists.
                showRefreshAction();
            }
        }

        // Allow the media volume to be adjusted
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Configure the ad banner
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Kept at -1 when no display is returned.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to use the toolbar theme's text color.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react here. When the manager finished expanding while this
        // screen was stopped, expandPlaylist sends another expand request; after a save the file
        // is reloaded with the one-day limit.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Handle a playlist that the manager expanded or saved while this activity was stopped
            PlaylistStatus status = Radio195625_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart()
    {
        // The stream player type preference is read on every start.
        super.onStart();

        // Set the stream source
        streamSource = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (! serviceBound && ! serviceBindRequested)
        {
            // The start intent carries the radio player type so the player knows which kind of
            // screen bound it.
            serviceBindRequested = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection selects and merges the cache
        // files.
        if (!cacheBound)
        {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Watch for playback broadcasts
        if (audioReceiver == null)
        {
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
            // process arrive.
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Watch for ringtone setting broadcasts
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Watch for playlist manager broadcasts
        if (playlistReceiver == null)
        {
            // All five manager actions use this screen's prefix, so other screens' manager
            // broadcasts do not match.
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195625.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Does nothing until audioService is set, since refreshPlaybackUi checks the player first.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playlist state are saved on every pause, not only when the
        // activity finishes.
        saveListState();

        // Cleared on each pause and set again in onRetainCustomNonConfigurationInstance, which
        // runs later while a configuration change tears the activity down.
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change before returning
        // the base class's retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_TRACK_INFO:

                // A fresh view is inflated and stored in trackInfoView; OK and cancel clear
                // isShowingTrackInfo so the dialog is not shown again after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                isShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                isShowingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;

            case DIALOG_GETTING_TRACK_INFO:

                // Cancelling the progress dialog cancels the lookup and clears pendingTrack, so
                // the saved state does not start it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrack = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return progressDialog;

            default:

                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                // Nothing is filled unless showTrackInfo marked the dialog as showing and the view
                // exists.
                if (! isShowingTrackInfo || trackInfoView == null) { return; }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each of the five sections below has a heading, a divider and a text view; all
                // three are shown with the value, or all three are GONE when the value is empty.
                View header;
                View line;
                TextView content;

                // Artist
                header = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (header != null) { header.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (content != null)
                    {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) { header.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (content != null) { content.setVisibility(View.GONE); }
                }

                // Album
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                content = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (header != null) { header.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (content != null)
                    {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) { header.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (content != null) { content.setVisibility(View.GONE); }
                }

                // Year
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                content = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (header != null) { header.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (content != null)
                    {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) { header.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (content != null) { content.setVisibility(View.GONE); }
                }

                // Shoutcast metadata
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (header != null) { header.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (content != null)
                    {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header != null) { header.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (content != null) { content.setVisibility(View.GONE); }
                }

                // Description
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                content = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (header != null) { header.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (content != null)
                    {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the dialog's layout; an earlier
                        // scrollTo would be lost.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                            });
                        }
                    }
                }
                else
                {
                    if (header != null) { header.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (content != null) { content.setVisibility(View.GONE); }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Starts one of three lookups: stream info for live streams, asset file info for
                // bundled files, or remote file info for the rest. Each one ends in showTrackInfo.
                final AudioItem audioItem = pendingTrack;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Request stream info unless the stream previously returned bad HTML
                        if (isDifferentBadHtml(audioItem.uri))
                        {
                            pendingTrack = audioItem;

                            StreamInfoTask streamInfoTask;
                            streamInfoTask = new StreamInfoTask(
                                new TrackInfoTask.Listener()
                                {
                                    @Override
                                    public void onTrackInfo(StreamInfo metadata)
                                    {
                                        showTrackInfo(audioItem, metadata);
                                    }
                                }
                            );
                            // Stored so cancelling the dialog or destroying the activity cancels
                            // the lookup.
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            // Show default track info
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = audioItem;

                        TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        if (audioItem.isAsset())
                        {
                            // Check asset file info
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            AssetFileDescriptor fd = null;
                            try
                            {
                                String name = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                // An empty or missing folder uses the URI as the asset name;
                                // otherwise folder "f" and URI "t.mp3" give "f/t.mp3".
                                if (folder != null && ! "".equals(folder))
                                {
                                    name = folder + "/" + name;
                                }

                                fd = getAssets().openFd(name);
                                assetInfoTask.execute(new AssetFileDescriptor[] { fd } );
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the references are cleared and
                                // the dialog shows the basic info with null metadata.
                                e.printStackTrace();
                                // Reset
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // Show the basics of file info
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Check remote file info
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // Without a pending track there is nothing to look up, so the fetching dialog
                    // is removed.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the track whose info is being fetched
        if (pendingTrack != null)
        {
            // Saving the pending track lets onCreate mark track info as pending after recreation.
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);

        // Save whether track info was showing
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, isShowingTrackInfo);

        // Save the scroll position in track info
        if (isShowingTrackInfo && trackInfoView != null)
        {
            // The scroll position is read only while the dialog shows; otherwise no value is saved
            // and onCreate restores 0.
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save any track info data
        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save whether a progress animation is in place
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);

        // Save whether a refresh action should be in place
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);

        // Saved so a recreated screen keeps its choice between loading and building the playlist.
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save any status
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Try to save the playlist if the manager isn't saving it already
        if (playlistExpandable &&
                ! Radio195625_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Try to cancel the cache synchronization task
        if (cacheSyncTask != null)
        {
            // cancel(true) also makes the task's loop stop at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            // Cleared with serviceBound so the next onStart binds again.
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening to broadcasts
        if (audioReceiver != null)
        {
            // Unregistering here pairs with registration in onStart; setting the receivers to null
            // lets onStart register them again.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null)
        {
            // Stops the updater chain posted on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Set to null so they are looked up again; a null trackTitleView also tells
        // refreshPlaybackUi to set the title.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null)
        {
            blinker.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Collapses the refresh action and clears the deferred flag, so a restart does not show a
        // stale indicator.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled so its result does not reach a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Get the result of requesting permission to write to the system settings
        if (requestCode == CHANGE_SYSTEM_SETTINGS_REQUEST)
        {
            // The permission is checked again rather than trusting the result code; if granted and
            // a request is pending, the storage permission step follows. Otherwise the request is
            // dropped.
            if (canWriteSettings())
            {
                // Set the ringtone if the pending type was specified
                if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneIndex);
                }
            }
            else
            {
                // Clear the pending ringtone type
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        // The request codes are the ringtone type constants. A granted result sets the sound for
        // the stored index; empty result arrays mean the request was cancelled.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear out any pending permission requests
        pendingRingtoneType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * The last title text, saved in the bundle and compared with the no-track text when the player
     * stops.
     */
    private String statusText;

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // Set and save the toolbar color
        if (backgroundColor != -1)
        {
            // A background of -1 means no color; otherwise the controls container takes the
            // toolbar color.
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    // Applies the given text color (or the toolbar theme's color for -1) to the controls
    private void applyToolbarColors(int textColorRequest)
    {
        // For -1 the text color comes from the toolbar theme when that attribute resolves, or else
        // the previous textColor is kept. textColorAlt is the theme's accent color, or textColor
        // when no theme resolves.
        if (textColorRequest == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            textColor = textColorRequest;
        }
        textColorAlt = textColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            textColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN so only their shapes take the
        // color; the title and time text use the same color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again when the base class reports a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //endregion Lifecycle methods

    //region Click listener methods

    @Override
    public void onClick(View view)
    {
        // Determines which button was clicked and updates AudioService state accordingly
        if (view == null) { return; }

        int id = view.getId();

        // Play the playlist's current position
        if (id == R.id.play)
        {
            // The playlist is handed to the player before the play intent, which plays the
            // playlist's current index, or 0 without a playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = RADIO_PLAYER_TYPE;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                startService(intent);
                // Resolve the analytics event values
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        // Pause / Resume
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                // Sends the player's pause action; the player decides how to handle it.
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        // Stop
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        // Previous
        else if (id == R.id.prev)
        {
            // When the player is on this playlist, it moves to the previous track. Otherwise only
            // the local current index moves and the list redraws; nothing plays.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                Playlist playlist = Radio195625.this.playlist;
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio195625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Next
        else if (id == R.id.next)
        {
            // The same split applies to next: the player advances, or only the local index moves
            // with a MANUAL reason.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                Playlist playlist = Radio195625.this.playlist;
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio195625.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        // Toggle shuffle mode
        else if (id == R.id.indicator_shuffle)
        {
            // The effective order comes from getPlaybackOrder, so the saved preference decides
            // which way the toggle goes.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        // Toggle repeat mode
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the cycle
            // starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    //endregion Click listener methods

    //region AudioItem click and context menu listeners

    protected void playTrack(int track)
    {
        // The local index is set first. The item comes from the adapter, and playback starts only
        // when both it and the player exist.
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;

        if (audioItem != null && audioService != null)
        {
            // Set the playlist and start our service
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            // Autostart is switched off before the play intent is sent with the track index.
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", track);
            startService(intent);

            // A null title view lets refreshPlaybackUi set the new track's title.
            trackTitleView = null;
            // Without a bind in place, the same intent binds the player and the method returns;
            // onServiceConnected then refreshes the controls.
            if (! serviceBound)
            {
                // Bind to service if binding is not already in place
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int adapterPosition)
    {
        // Negative positions, such as a row without a position, are ignored.
        if (adapterPosition < 0) { return; }

        playTrack(adapterPosition);

        // Resolve the analytics event values
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Displays a context menu with options available for the requested list item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // The position is the item id, which onContextItemSelected uses to find the row.
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add options for specific items
            if (ringtoneAllowed && hasTelephony())
            {
                // The ringtone entry also requires a phone radio, matching the check in
                // setRingtone.
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Performs actions selected from the context menu for a list item. Possible actions
     * include setting the item as system-wide ringtone and caching the remote item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position; -1 goes to the base class.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case MENU_GROUP_TRACK_INFO:
                // Sets pendingTrack and shows the fetching dialog, whose onPrepareDialog starts
                // the lookup. The selection counts as handled even without a playlist or item.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case MENU_GROUP_RINGTONE:
                // A disabled entry breaks out to the final return true. Without the settings
                // permission, the settings step runs first and then the storage step.
                if (! ringtoneAllowed) { break; }
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                }
                return true;

            case MENU_GROUP_NOTIFICATION:
                if (! notificationAllowed) { break; }
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                }
                return true;

            case MENU_GROUP_ALARM:
                if (! alarmAllowed) { break; }
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, index);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                }
                return true;

            case MENU_GROUP_SHARE:
                if (! shareAllowed) { break; }
                // Create a basic sharing Intent
                Intent shareIntent = null;
                // The share text is the track description, or the station name when that is empty.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String text = describeTrack(audioItem);
                        if (text.length() == 0)
                        {
                            text = getString(R.string.listening_to,
                                    StationNames.getName(this, stationIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                    return true;
                }
                break;

            // Downloads a remote, non-live item and plays it when done. The PendingIntent carries
            // the track index, player type, playlist id, manager prefix, optional title and a
            // nested PendingIntent that reloads the saved playlist.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    // Download the item if it is remote and not a live stream, then play it
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                    {
                        // Fresh request codes keep these PendingIntents from matching and
                        // replacing earlier ones with the same intent.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Create a PendingIntent that will tell AudioService to start playback
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195625_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty())
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio195625_PlaylistManager.createLoadIntent(this,
                                "Radio195625_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // The bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent carries the URI and autoplay intent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // Resolve the analytics event values
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues a download of a remote, non-live item without playing it, directly or through
            // a DOWNLOAD intent.
            case 12:
                // Download the item without playing it
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; otherwise the selection falls
            // through to the final return.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case 15:
                playTrack(index);
                // Resolve the analytics event values
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pauses only when the row is the player's current track on this playlist.
            case 16:
                // Pause or resume the current track of this playlist
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Stops only under the same condition.
            case 17:
                // Stop the current track of this playlist
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Resets the saved progress of the row's URI to 0 and, when it is the player's current
            // track, stops playback too; the list redraws afterwards.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean removed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        removed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        removed = true;
                    }

                    if (removed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the downloaded file directly or through a DELETE intent to the cache
            // service.
            case 19:
                // Delete the downloaded file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                            "com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:

                return super.onContextItemSelected(item);
        }

        // Reached after a break, so disabled or unmatched selections are still reported as
        // handled.
        return true;
    }

    //endregion AudioItem click and context menu listeners

    //region Menu implementation details

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as an action with an icon, or removed from the menu.
        if (shareMenuShown)
        {
            // Show the share item as an action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when needRefreshAction is set. A refresh indicator
        // requested before the menu existed is applied now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean found = false;
        switch (item.getItemId())
        {
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(
                        Radio195625.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                found = true;
                break;

            case R.id.refresh:
                // Saves the list position first, then requests a new expansion, which shows the
                // refresh indicator.
                saveListState();
                expandPlaylist();
                // Resolve the analytics event values
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                found = true;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat entries are not handled and go to the base class.
                if (playlist != null)
                {
                    repeatMode =  Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    found = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode =  Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    found = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode =  Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    found = true;
                }
                break;

            case R.id.share:
            {
                // Determine the text to share, if there is any to share
                String text = "";
                // With a current track the text is the listening_to phrase with the now-playing
                // text plus any shareable URI, joined by a space. Otherwise the local current item
                // is described. If nothing results, the station name is used.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        ! nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    // Append a URI if it's relevant
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null)
                    {
                        if (currentTrack.hasShareableUri())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }
                            text += currentTrack.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    String currentTrack = describeTrack(playlist.getCurrentItem());
                    text = currentTrack;
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                found = true;
                break;
            }

            // found stays false, so the base class also receives the shuffle entries and its
            // result is returned.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.stop:

                // The stop entry counts as handled even when the player is unbound.
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                found = true;
                break;

            default:
                break;
        }
        // Return true if this method handled an item; else, call the super class
        if (found) { return true; }
        else
        {
            if (super.onOptionsItemSelected(item)) { return true; }
            else { return false; }
        }
    }

    //endregion Menu implementation details

    //region Service connections

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service runs in our own process, so the binder gives direct access to it
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // Matches the PLAYLIST_LOADED handler: a player paused on this playlist makes the time
            // blink.
            if (audioService != null && isPlayingThisPlaylist())
            {
                // Blink the current time if AudioService is paused on this playlist
                boolean isPaused =
                        audioService.getState() == AudioService.PlaybackState.Paused;
                if (isPaused) { if (blinker != null) { blinker.start(); } }
            }

            // Sync the local playlist with the service's playlist, then start any requested autoplay
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player with no playlist, or an empty one, takes the local playlist. For the
                // same playlist the local field and adapter adopt the player's object so both
                // share one state; a different non-empty playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) { adapter.setPlaylist(servicePlaylist); }
                }
                // Unlike updatePlaylistView, this path plays the requested track without checking
                // the player's state, then clears both requests.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Selects the shared cache file and merges this screen's own cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195625_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Cleared so onStart binds the cache service again.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    //endregion Service connections

    //region Utility methods

    // Returns true unless the device has no phone radio
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE returns
        // false.
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Writing system settings needs a separate permission from Marshmallow on
        boolean canChangeSettings = true;
        // Below Android M the check passes and no extra permission is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canChangeSettings = Settings.System.canWrite(this);
        }
        return canChangeSettings;
    }

    private void requestWriteSettingsPermission(final int type, int index)
    {
        // Set pending ringtone request attributes
        pendingRingtoneType = type;
        // Stored so onActivityResult can continue after the user returns from the settings screen.
        pendingRingtoneIndex = index;

        // Explain to the user why we need system settings permission, and request it
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int id)
            {
                switch (id)
                {
                    // Continue with permission request
                    case DialogInterface.BUTTON_POSITIVE:
                        // The settings screen opens for this package, and its result arrives in
                        // onActivityResult with CHANGE_SYSTEM_SETTINGS_REQUEST.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, CHANGE_SYSTEM_SETTINGS_REQUEST);
                        break;
                    // Cancel the operation and discard pending attributes
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /*
     * Gets a text description of the given audio item.
     */
    private String describeTrack(AudioItem audioItem)
    {
        // Builds the text in the form title (album, artist, year) uri, leaving out empty parts.
        // For example, title "T" with artist "A" and year "Y" gives "T (A, Y)". Without a title
        // only the URI is used, and a null item gives an empty argument. The result is wrapped in
        // listening_to.
        String arg = "";
        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() <= 0)
            {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                {
                    arg = audioItem.uri;
                }
            }
            else
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                arg = trackTitle;
                if (hasAlbum || hasArtist || hasYear)
                {
                    arg += " (";

                    if (hasAlbum)
                    {
                        arg += album;

                        if (hasArtist)
                        {
                            arg += ", " + artist;
                        }

                        if (hasYear)
                        {
                            arg += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        arg += artist;

                        if (hasYear)
                        {
                            arg += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        arg += year;
                    }

                    arg += ")";
                }

                // The URI is appended after a space only when the item reports a shareable URI.
                if (audioItem.hasShareableUri())
                {
                    if (arg.length() > 0)
                    {
                        arg += " ";
                    }
                    arg += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, arg);
    }

    /*
     * Saves the list position and playlist state to be restored when the screen is built again.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 (no row fully visible, or an empty list) is saved as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) { listIndex = 0; }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(Radio195625.PREFS_KEY_PLAYLIST_INDEX, listIndex);

                    // The playback state name and current index are saved too, under playerState
                    // and currentTrack.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showRefreshAction()
    {
        // Expands the refresh action view as the progress indicator. Without the menu item the
        // request is recorded so onCreateOptionsMenu can apply it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            // Show it once the menu item exists
            refreshInProgress = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases so a recreated menu does not show the indicator.
        refreshInProgress = false;
    }

    private void refreshPlaybackUi()
    {
        // Does nothing unless the player is on this playlist.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // Only update the track title if it wasn't already set
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Start the counter to update the current position
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            // Play or pause is shown according to whether the player is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /*
     * Saves the current playlist to a JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio195625.PlaylistManager.action.SAVE",
                null,
                this,
                Radio195625_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195625_playlist.json");
        // The manager reads the playlist from its static slot, so the slot must be set before the
        // service starts.
        Radio195625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Returns true if AudioService is bound and is using the same playlist as this Activity.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False when the player is unbound or no playlist exists.
        boolean isSame = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isSame;
    }

    //endregion Utility methods

    //region Dialog callbacks

    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener)
    {
        // Build a message dialog with ok and cancel buttons
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, onClickListener)
            .setNegativeButton(R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    //endregion Dialog callbacks

    //region Miscellaneous methods

    // Load the saved playlist file, if it is not older than the given age
    private void loadPlaylist(final long maxAgeMillis)
    {
        // The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio195625.PlaylistManager.action.LOAD",
                null,
                this,
                Radio195625_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195625_playlist.json");
        // The maximum age of the saved file in milliseconds.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Ask the playlist manager service to expand the playlist from the resources
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio195625.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio195625_PlaylistManager.class);

        // A base playlist with the current shuffle order and repeat off goes to the manager's
        // static slot before the start. The manager expands it from the resource ids, saves it
        // afterwards and replies with PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195625/radio_playlist_586937_236164_195625";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio195625_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195625_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195625_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195625_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195625_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195625_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress until the manager is done
        showRefreshAction();
    }

    /*
     * Merges the state of AudioService's playlist into the local playlist and hands the local
     * playlist to AudioService.
     */
    protected void syncPlaylist()
    {
        Playlist localPlaylist = playlist;
        // Does nothing until both the player and the local playlist exist.
        if (audioService == null || localPlaylist == null) { return; }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            // An identical playlist needs only its state copied. A different playlist object that
            // is the same playlist gets its current track looked up. Any other playlist returns
            // here, and the player keeps its own.
            if (! servicePlaylist.isIdentical(playlist))
            {
                if (! servicePlaylist.isSamePlaylist(localPlaylist)) { return; }

                // The player's index is kept when it still points at the player's current item.
                // Otherwise the current item is found in the local list by identity and then by
                // URI; for example, a current item found at local index 2 makes 2 the local index.
                int trackIndex = servicePlaylist.getCurrentIndex();
                // If there is no current track, or it isn't the service's current track,
                // look the service's current track up in the local playlist
                if (trackIndex == -1 ||
                    ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null)
                    {
                        trackIndex = localPlaylist.indexOf(currentTrack);
                        if (trackIndex == -1) { trackIndex = localPlaylist.indexOfUri(currentTrack.uri); }
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }
                // ...assign the new current track index to the local playlist.
                if (localPlaylist.isValidIndex(trackIndex))
                {
                    localPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The player's playback state is copied to the local playlist.
            localPlaylist.playbackState = audioService.getState();
        }

        // When the method gets this far, the player has no playlist or the same playlist, and it
        // takes the local copy with the radio player type.
        audioService.setPlaylist(localPlaylist);
        audioService.playerType = RADIO_PLAYER_TYPE;
    }

    //endregion Miscellaneous methods
}
