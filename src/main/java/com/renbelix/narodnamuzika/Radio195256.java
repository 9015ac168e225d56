/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks download and playback state for each track. Where
 * Playlist.isExpandable says so, Radio195256_PlaylistManager loads or expands the playlist as a
 * background service, and its PLAYLIST_* local broadcasts install the result into mPlaylist, the
 * adapter and the audio service. Otherwise onCreate builds the list at once from four parallel
 * string-array resources. Services are bound and receivers registered in onStart, then released in
 * onStop, and AudioServiceReceiver keeps the title, elapsed time and play/pause buttons in step
 * with the player. Row context menus can fetch track info into a two-stage dialog, share a
 * description, or set a track as ringtone, notification or alarm sound after write-settings and
 * storage permission checks; the pending request survives these asynchronous steps in
 * pendingPermissionRequest and pendingTrackIndex.
 */
package com.renbelix.narodnamuzika;

import android.Manifest;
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio195256 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, 
PlaylistAdapter.ContextMenuListener 
{
    /**
     * Lowercased by getEventName, so the event name it builds is "radio_event".
     */
    private static final String EVENT_PREFIX            = "Radio";
    /**
     * Cache file name that cacheConnection passes to mergeAndDeleteCache once the cache service
     * connects, after pointing the service at P_CACHE_FILENAME.
     */
    private static final String CACHE_FILENAME          = "Radio195256_cache.dat";
    /**
     * The cache file the cache service is told to use through setCurrentFile as soon as the
     * binding connects.
     */
    private static final String P_CACHE_FILENAME        = "audio_cache.dat";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each read there is
     * guarded by containsKey, so a missing key leaves the field at its default.
     */
    private static final String P_LASTBADHTML           = "LastBad7Html";
    private static final String P_SHOWINGTRACKINFO      = "ShowingTrackInfo";
    private static final String P_GETTINGTRACKINFO      = "GettingTrackInfo";
    private static final String P_TRACKINFOTITLE        = "TrackInfoTitle";
    private static final String P_TRACKINFOALBUM        = "TrackInfoAlbum";
    private static final String P_TRACKINFOARTIST       = "TrackInfoArtist";
    private static final String P_TRACKINFOYEAR         = "TrackInfoYear";
    /**
     * Key for the multi-line text of stream statistics (status, listeners, bitrate) that
     * showTrackInfo builds for live streams.
     */
    private static final String P_TRACKINFOSHOUTCAST    = "TrackInfoShoutcast";
    private static final String P_TRACKINFODESCRIPTION  = "TrackInfoDescription";
    /**
     * Key for the vertical scroll offset of the track info dialog, read from its ScrollView only
     * while that dialog is showing.
     */
    private static final String P_TRACKINFOSCROLLY      = "TrackInfoScrollY";
    private static final String P_STATUSTEXT            = "StatusText";
    /**
     * Key for refreshAnimating, which tells onCreateOptionsMenu to start the refresh spinner once
     * the menu item exists.
     */
    private static final String P_REFRESH               = "StartProgressWhenActionReady";
    /**
     * Key for needRefresh, which decides whether the refresh item stays in the options menu.
     */
    private static final String P_NEEDREFRESH           = "NeedRefreshAction";
    private static final String P_PLAYLISTEXPANDABLE    = "PlaylistIsExpandable";
    
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Context menu group ids; onContextItemSelected switches on getGroupId, while the item id
     * carries the playlist position of the row. onCreateItemContextMenu adds only GET_TRACK_INFO,
     * SHARE_TRACK and the three SYNC_ groups.
     */
    private static final int SYNC_RING              = 1;
    private static final int SYNC_NOTIFICATION      = 2;
    private static final int SYNC_ALARM             = 3;
    private static final int SHARE_TRACK            = 4;
    private static final int GET_TRACK_INFO         = 6;
    private static final int PLAY_FROM_HERE         = 14;
    private static final int PLAY_FROM_HERE2        = 15;
    private static final int CONTROL_PAUSE          = 16;
    private static final int CONTROL_STOP           = 17;
    private static final int CONTROL_RESET          = 18;
    private static final int CACHE_DELETE           = 19;
    private static final int DOWNLOAD_AND_PLAY      = 11;
    private static final int ENQUEUE_DOWNLOAD       = 12;
    private static final int CANCEL_DOWNLOAD        = 13;
    
    /**
     * Used both as runtime permission request codes and as the sound-type selector;
     * setRingtoneWithPermission and onRequestPermissionsResult map each one to a RingtoneManager
     * type.
     */
    private static final int PERMISSION_REQUEST_RING            = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION    = 2;
    private static final int PERMISSION_REQUEST_ALARM           = 3;
    
    /**
     * Ids for the deprecated managed-dialog API: showDialog creates a dialog through
     * onCreateDialog once and runs onPrepareDialog before each showing.
     */
    private static final int DLG_TRACK_INFO         = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;
    
    /**
     * Passed to parentChecker.isReachable in isParentReachable.
     */
    private static final String adNetworkPack   = "material";
    /**
     * Scroll position updateAdapter uses when no "listIndex" has been saved yet.
     */
    private static final int defaultListIndex   = 0;
    
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate fills it from StationNames.getDefaultIndex; the share paths use it for the
     * station name when no track description is available.
     */
    int stationIndex = -1;
    /**
     * Last text passed to setTrackTitle; kept even when the title view is missing, saved with
     * instance state and written back to the view in onCreate.
     */
    private String statusText;
    /**
     * Background color for the music control bar, taken from onToolbarSwatchReady when it is not
     * -1.
     */
    private int swatchColor;
    /**
     * -1 means no ringtone request is pending. pendingTrackIndex holds the playlist index of the
     * track to use.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    
    // Audio
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask mCacheSyncTask;
    private Playlist mPlaylist;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    
    // Options menu
    private MenuItem refreshItem;
    /**
     * True means a spinner was asked for while refreshItem was still null, so onCreateOptionsMenu
     * starts it as soon as the item exists.
     */
    private boolean refreshAnimating;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    
    /**
     * Tint for the control icons and texts; applyToolbarColor replaces these defaults with a
     * swatch or theme color.
     */
    private int themeColor = 0xdfffffff;
    private int themeTextColor = 0xdfffffff;
    
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * updateAdapter or the audio service connection, which reset it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once both playlist and service exist; onCreate sets it false and
     * the consumers reset it after use.
     */
    private boolean autoPlayFirst;
    
    /**
     * serviceBinding is set before bindService so a second onStart does not bind again while the
     * connection is pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    // Tracks the changing configuration
    private boolean configChanging;

    // Context menu and share features
    private boolean playlistExpandable;
    /**
     * Feature switches checked twice: when building the context menu and again when handling its
     * items, so a stale menu item does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    /**
     * Builds the analytics event name from EVENT_PREFIX, e.g. "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }
    
    /**
     * Asks the shared parentChecker, with the adNetworkPack key, whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, adNetworkPack);
    }
    
    /**
     * The parent class names come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * A swatchColor of -1 means no swatch, so the control bar keeps its background. The title
     * color is always forwarded, and applyToolbarColor treats -1 as a request to use the toolbar
     * theme's text color.
     */
    @Override 
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        
        applyToolbarColor(swatchTitleColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195256_activity_title);
    }
    
    /**
     * Sets up the controls and the list, restores saved state, then either builds the playlist at
     * once or starts or waits on a load through Radio195256_PlaylistManager. It ends by loading
     * the content ad and applying the toolbar color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio195256_activity_title);
        
        // The music_controls stub is filled with radio_controls; NO_ID as the inflated id lets the
        // inflated root keep the id from its own layout, and a failed inflate hides the stub.
        final ViewStub musicControlsStub = 
                (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached yet and gets this activity as its click
        // listener, so taps reach onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // Use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps an index already set, otherwise takes the station default.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);
        
        // Restore settings
        boolean restoredInfo = false;
        // restoredInfo records that a track-info fetch was pending when state was saved, which
        // makes the playlist load below ask for a max age of 0.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(P_SHOWINGTRACKINFO)) {
                showingTrackInfo = 
                        savedInstanceState.getBoolean(P_SHOWINGTRACKINFO);
            }
            if (savedInstanceState.containsKey(P_LASTBADHTML)) {
                lastBadHtml = savedInstanceState.getString(P_LASTBADHTML);
            }
            if (savedInstanceState.containsKey(P_GETTINGTRACKINFO)) {
                trackInfoItem = (AudioItem)savedInstanceState.getParcelable(
                        P_GETTINGTRACKINFO);
                if (trackInfoItem != null)
                    restoredInfo = true;
            }
            if (savedInstanceState.containsKey(P_TRACKINFOTITLE)) {
                trackInfoTitle =
                        savedInstanceState.getString(P_TRACKINFOTITLE);
            }
            if (savedInstanceState.containsKey(P_TRACKINFOALBUM)) {
                trackInfoAlbum =
                        savedInstanceState.getString(P_TRACKINFOALBUM);
            }
            if (savedInstanceState.containsKey(P_TRACKINFOARTIST)) {
                trackInfoArtist =
                        savedInstanceState.getString(P_TRACKINFOARTIST);
            }
            if (savedInstanceState.containsKey(P_TRACKINFOYEAR)) {
                trackInfoYear =
                        savedInstanceState.getString(P_TRACKINFOYEAR);
            }
            if (savedInstanceState.containsKey(P_TRACKINFOSHOUTCAST)) {
                trackInfoShoutcast =
                        savedInstanceState.getString(P_TRACKINFOSHOUTCAST);
            }
            if (savedInstanceState.containsKey(P_TRACKINFODESCRIPTION)) {
                trackInfoDescription =
                        savedInstanceState.getString(P_TRACKINFODESCRIPTION);
            }
            if (savedInstanceState.containsKey(P_TRACKINFOSCROLLY)) {
                trackInfoScrollY =
                        savedInstanceState.getInt(P_TRACKINFOSCROLLY, 0);
            }
            if (savedInstanceState.containsKey(P_STATUSTEXT)) {
                statusText = savedInstanceState.getString(P_STATUSTEXT);
                // The restored status text goes to the title view at once, so the last now-playing
                // text reappears before the service reconnects.
                if (statusText != null)
                    setTrackTitle(statusText);
            }
            if (savedInstanceState.containsKey(P_REFRESH)) {
                refreshAnimating = 
                        savedInstanceState.getBoolean(P_REFRESH);
            }
            if (savedInstanceState.containsKey(P_NEEDREFRESH)) {
                needRefresh = savedInstanceState.getBoolean(P_NEEDREFRESH);
            }
            if (savedInstanceState.containsKey(P_PLAYLISTEXPANDABLE)) {
                playlistExpandable =
                        savedInstanceState.getBoolean(P_PLAYLISTEXPANDABLE);
            }
        }

        // The autoplay extra is read only on a fresh launch, so a rotation does not start the same
        // track again.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
            intent.getBooleanExtra(FromNotification, false);
        }
        autoPlayFirst = false;

        // If the manager is not already loading or expanding, decide here how the playlist is
        // obtained; otherwise its pending broadcast will deliver the list.
        if (! Radio195256_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Radio195256_track_types, 
                    R.array.Radio195256_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age passed to the manager: 86400000 ms (24 hours) normally, and 0 when a
                // track info dialog was showing or being fetched. Example: a fresh launch gives
                // 86400000, while a rotation with the info dialog open gives 0.
                loadPlaylist(!showingTrackInfo && !restoredInfo ? 
                        86400000L : 0L);
            }
            else {
                // Builds the list directly from the files, titles, descriptions and types arrays
                // under a fixed asset path, with automatic expansion, shuffle from getPlaylistMode
                // and repeat off, then shows it.
                Playlist.PlaylistExpander playlistBuilder = 
                        new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio195256/radio_playlist_586937_236164_195256";
                Playlist.PlaylistExpander loadedBuilder = playlistBuilder.withResources(this, 
                        R.array.Radio195256_track_files,
                        R.array.Radio195256_track_titles, 
                        R.array.Radio195256_track_descriptions,
                        R.array.Radio195256_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName = getClass().getName();
                mPlaylist = loadedBuilder.build();
                updateAdapter();
            }
        }
        else {
            // The manager is busy, so only a fresh start recomputes whether the list is
            // expandable; a recreated activity keeps the values restored from the Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = 
                        Playlist.isExpandable(this, 
                                R.array.Radio195256_track_types, 
                                        R.array.Radio195256_track_files);
                needRefresh = playlistExpandable;
            }
            
            // Keeps the refresh spinner running while an expansion started earlier is still in
            // progress.
            if (Radio195256_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load the content ad
        final LinearLayout contentAdLayout = 
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        
        // Remember the current screen rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 makes applyToolbarColor fall back to the toolbar theme's text color until a swatch
        // arrives.
        applyToolbarColor(-1);
    }
    
    /**
     * Returning from the system write-settings screen: if permission is now granted and a request
     * is pending, it continues through setRingtoneWithPermission; otherwise the pending request is
     * dropped. super is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, 
            int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            // Re-check the write settings permission
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && 
                        pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, 
                            pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Before Android M writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * cancelling the dialog by back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).
                setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Stores the pending request, then explains the need for write-settings access. OK opens the
     * system screen for this package with startActivityForResult, so onActivityResult can resume
     * the request; Cancel, any other button or dismissing the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                    "package:com.renbelix.narodnamuzika"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    
    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE, as on devices without phone
     * hardware; a missing manager counts as capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        
        // Check for phone hardware
        TelephonyManager telMgr = (TelephonyManager)
            this.getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null && 
                telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        
        return result;
    }
    
    /**
     * Cancels a running track-info task and drops the item and service references before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        // Cancel any running track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        
        super.onDestroy();
    }
    
    /**
     * Stream URI compared by differsFromLastBad: a live stream whose URI equals it skips the
     * network fetch and shows empty stream info. Saved and restored with instance state.
     */
    volatile String lastBadHtml;
    /**
     * The info task currently running for the track info dialog; cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is up; OK or cancel clears it, and onPrepareDialog fills
     * the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * View of the track info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; parcelled into the Bundle so onCreate can tell that a
     * fetch was interrupted.
     */
    AudioItem trackInfoItem;
    
    private int lastRotation = -1;
    
    private static final String AutoPlayTrack = 
            "AutoPlayTrack";
    private static final String FromNotification =
            "fromNotification";
    
    /**
     * The track list and its linear layout manager, created in onCreate; saveListPosition and
     * updateAdapter use the manager to save and restore the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Reconciles each playlist item's cache record with the files on disk and with what the audio
     * service is doing, then redraws the list if any record changed. The activity field must be
     * assigned before execute, since doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio195256 activity;
        
        @Override
        protected Object doInBackground(final Object... params) {
            // Both the playlist and a bound cache service are required; without them the task
            // changes nothing and reports no change.
            final Playlist playlist = activity.mPlaylist;
            boolean listChanged = false;
            
            if (playlist != null && activity.audioCacheService != null) {
                // Download conditions are sampled once per pass, not per item.
                final boolean downloadOkay = NetworkState.isDownloadAllowed();
                
                // Check for the current item
                if (activity.audioService != null) {
                    // When the service plays a different list, currentItem is the empty item, so
                    // no row counts as current and any PLAYING or STREAMING record is stopped.
                    final boolean sameList = 
                            activity.mPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (! sameList) {
                        currentItem = AudioItem.empty();
                    }
                    else {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    
                    final int listSize = activity.mPlaylist.size();
                    
                    // isCancelled is checked before every item, so the cancel in onStop ends the
                    // pass early.
                    for (int j = 0; j < listSize; j++) {
                        if (isCancelled())
                            break;
                        
                        final AudioItem item = activity.mPlaylist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        final String originUri = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);
                        
                        // Get cache state and any download info
                        if (activity.audioCacheService.hasItem(originUri)) {
                            final CacheItem info =
                                    activity.audioCacheService.getCacheItem(originUri);
                            // A record flagged as downloaded loses the flag when its file is gone.
                            if (info.downloaded) {
                                if (! activity.cachedFileExists(info.fileName)) {
                                    activity.audioCacheService.setDownloaded(
                                            originUri, false);
                                    listChanged = true;
                                }
                            }
                            else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(info.fileName))
                                    activity.audioCacheService.setDownloaded(
                                            originUri, true);
                                else {
                                    activity.audioCacheService.setStatus(
                                            originUri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            
                            final CacheItem.CacheState state = info.state;
                            
                            // Queued downloads are handed back to the cache service only when
                            // downloads are allowed now and the item is downloadable and not a
                            // live stream.
                            if (downloadOkay && state == CacheItem.CacheState.QUEUED) {
                                boolean itemIsPlayable =
                                        (item.isDownloadable() && !item.type.isLiveStream());
                                if (itemIsPlayable)
                                    activity.audioCacheService.enqueueDownload(item.uri);
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (! sameList || ! isCurrent) {
                                    activity.audioCacheService.setStatus(
                                            originUri, 
                                            CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        
                        // The current row mirrors the player: playing gives STREAMING or PLAYING
                        // by isStreaming, paused gives PAUSED, and a stopped player leaves the
                        // record untouched.
                        if (sameList && isCurrent) {
                            boolean playing = activity.audioService.isPlaying();
                            boolean paused = false;
                            if (! playing) {
                                paused = activity.audioService.isPaused();
                            }
                            if (playing) {
                                boolean streaming = activity.audioService.isStreaming();
                                if (streaming) {
                                    activity.audioCacheService.setStatus(originUri, 
                                            CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(originUri, 
                                            CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            }
                            else if (paused) {
                                activity.audioCacheService.setStatus(originUri, 
                                        CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Check for cached items
                    final int listSize = activity.mPlaylist.size();
                    for (int j = 0; j < listSize; j++) {
                        if (isCancelled())
                            break;
                        final AudioItem item = activity.mPlaylist.getItem(j);
                        if (item == null)
                            continue;
                        
                        final String originUri = item.uri;
                        
                        // Get cache state and any download info
                        if (activity.audioCacheService.hasItem(originUri)) {
                            final CacheItem info = 
                                    activity.audioCacheService.getCacheItem(originUri);
                            if (info.downloaded) {
                                if (! activity.cachedFileExists(info.fileName)) {
                                    activity.audioCacheService.setDownloaded(
                                            originUri, false);
                                    listChanged = true;
                                }
                            }
                            else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                if (activity.cachedFileExists(info.fileName))
                                    activity.audioCacheService.setDownloaded(
                                            originUri, true);
                                else
                                    activity.audioCacheService.setStatus(
                                            originUri, CacheItem.CacheState.NONE);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.mPlaylist != null) {
                
            }
            
            // The Boolean is unboxed in onPostExecute to decide on a redraw.
            return new Boolean(listChanged);
        }
        
        @Override
        protected void onCancelled() {
        }
        
        /**
         * Does nothing if the task was cancelled; otherwise redraws every row once when any record
         * changed.
         */
        @Override
        protected void onPostExecute(final Object params) {
            final Boolean listChanged = (Boolean)params;
            
            if (isCancelled())
                return;
            
            if (listChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter<?> adapter = 
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks the
     * path the cache service builds for that name. Example: an empty fileName returns false
     * without touching the file system.
     */
    private boolean cachedFileExists(final String fileName) {
        return audioCacheService != null && fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * True only for a non-null string that differs from lastBadHtml; null, or a match, returns
     * false.
     */
    private boolean differsFromLastBad(final String lastHtml) {
        if (lastHtml != null && ! lastHtml.equals(lastBadHtml))
            return true;
        return false;
    }
    
    /**
     * Turns a fetched result into the track info dialog. Task and item are cleared first, so a
     * state save after this point records no pending fetch, and the UI work is posted to the
     * main-thread handler because it dismisses and shows dialogs.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    
                    String titleShoutcast = "";
                    // A null or empty StreamInfo gives the plain item title; otherwise the song
                    // title follows two line separators and a statistics block is built. Example:
                    // title "Radio A" and song "Song" give "Radio A", a blank line, then "Song".
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        String infoTitle = "";
                        final String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            infoTitle += lineSeparator + lineSeparator +
                            info.getSongTitle();
                        
                        // Statistics lines in order: online or offline status, current and unique
                        // listeners, peak, maximum, and bitrate, each formatted from its string
                        // resource and separated by line separators.
                        titleShoutcast += getString(info.status != 0 ? 
                                R.string.metadata_status_online : 
                                    R.string.metadata_status_offline);
                        titleShoutcast += lineSeparator;
                    
                        titleShoutcast += getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        titleShoutcast += lineSeparator;
                        
                        titleShoutcast += getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners);
                        titleShoutcast += lineSeparator;
                        titleShoutcast += getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners);
                        titleShoutcast += lineSeparator;
                        
                        titleShoutcast += getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                        
                        trackInfoTitle = item.title;
                        if (infoTitle.length() > 0)
                            trackInfoTitle += infoTitle;
                    }
                    trackInfoShoutcast = titleShoutcast;
                    
                    // Artist, album and year are blanked so onPrepareDialog hides those rows, and
                    // the scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    
                    differsFromLastBad(item.uri);
                }
            });
        }
    }
    
    /**
     * Null or empty messages are ignored; the one Toast is created on first use and then only gets
     * new text.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Each tick applies blinkVisible to the time view and then flips it, so the elapsed time
     * blinks. It is started while paused and stopped on play, stop or onStop, where the view is
     * forced visible again.
     */
    private BlinkTimer blinker = 
            new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    
    /**
     * Looks the time view up lazily, and writes nothing when the layout has none.
     */
    private void setTimeText(final String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * A toolbarTextColor of -1 means use the text color of the toolbar_theme attribute; if that
     * attribute does not resolve, themeColor keeps its previous value. The play, pause and stop
     * icons and the title and time texts are then tinted with themeColor.
     */
    private void applyToolbarColor(final int toolbarTextColor) {
        int toolbarColor = toolbarTextColor;
        if (toolbarColor == -1) {
            final int toolbarTheme = 
                    ThemeUtils.resolveAttr(this, 
                            R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = 
                        ThemeUtils.getTextColor(
                                ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = toolbarColor;
            }
        } else {
            themeColor = toolbarColor;
        }
        
        // themeTextColor starts as themeColor and becomes the theme's accent color when
        // toolbar_theme resolves.
        themeTextColor = themeColor;
        final int toolbarTheme = 
                ThemeUtils.resolveAttr(this, 
                        R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeTextColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), 
                    themeColor);
        }
        
        final ImageView playIcon = 
                (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView pauseIcon = 
                (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView nowPlayingText = 
                (TextView)findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(themeColor);
        }
        
        final TextView currentTime = 
                (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        
        final ImageView stopButton = 
                (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Saves the list scroll position and track state on every pause, and ends the
     * configuration-change window.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        // Persist list position
        saveListPosition();
        
        configChanging = false;
    }
    
    /**
     * Coming back from stopped: an expandable list is re-read according to the manager's stored
     * status, expanded again when EXPANDED or loaded with a 24-hour max age when SAVED; any other
     * status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            // Reload or expand the playlist file
            final PlaylistStatus status = 
                    Radio195256_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Called during a configuration change, so configChanging stays true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, 
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Updates the seek bar, if any, and the time text from the service position; -1 shows "0:00".
     * While the service keeps playing it reposts itself 1000 ms later, so the display ticks once a
     * second.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
    
                    // Reposted on the seek bar when one exists, otherwise on the time view below.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    usesTimeDisplay();
                    int position = 
                            audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(
                                position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Fixed switch that always returns true.
     */
    private static boolean usesTimeDisplay() {
        return true;
    }
    
    /**
     * Always false, so the setAutoStart(isCacheEnabled()) calls in audioConnection pass false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }
    
    private static boolean isPodcast() {
        return false;
    }
    
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }
    
    /**
     * Reads the player type, starts and binds the audio service once, binds the cache service, and
     * registers three local receivers that onStop unregisters. refreshPlaybackUi changes nothing
     * until audioService is set by a connection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Start the audio service and bind to it
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent(
                    "com.renbelix.narodnamuzika.audio.action.START", 
                    null,
                    this, 
                    AudioService.class);
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // registers a fresh set.
        if (audioServiceReceiver == null) {
            // Register for AudioService events
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            // Register for SetRingtoneService events
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction(
                    "com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        
        refreshPlaybackUi();
    }
    
    /**
     * Updates the title, time and buttons only while the bound service plays this playlist. The
     * title is rewritten only when titleView is null, which happens after onStop or playTrack
     * cleared it.
     */
    private void refreshPlaybackUi() {
        // Read the current state of the player
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
    
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // removeCallbacks before postDelayed keeps a single progress chain, so the clock
                // does not speed up when this runs repeatedly.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
    
            updatePlayButtons(audioService.isPlaying());
        }
    }
    
    /**
     * True only when the service is bound, a playlist is loaded and the service's list is the same
     * playlist as mPlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        final boolean playingThisPlaylist = 
                audioService != null && mPlaylist != null &&
                mPlaylist.isSamePlaylist(audioService.getPlaylist());
        return playingThisPlaylist;
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters all receivers. titleView and seekBar are
     * dropped so the next refresh looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // Persist the playlist 
        if (playlistExpandable && ! Radio195256_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        
        // Unbind service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcasters
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        
        titleView = null;
        
        seekBar = null;
        
        // The blinker may have hidden the time view, so it is stopped and the view made visible
        // before the activity stops.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }
    
    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, phone hardware for TYPE_RINGTONE. Each failure shows a toast and returns; otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type, and answers with
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int track, int whichRingtone) {
        final String storageState = 
                Environment.getExternalStorageState();
        boolean storageMounted = 
                Environment.MEDIA_MOUNTED.equals(storageState);
        if (storageMounted) {
            if (mPlaylist != null) {
                AudioItem item = null;
                if (mPlaylist.isValidIndex(track)) {
                    item = mPlaylist.getItem(track);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this, 
                                getString(
                                        R.string.unable_to_set_live_stream, 
                                        getRingtoneTypeLabel(whichRingtone)),
                                Toast.LENGTH_LONG).
                                show();
                        return;
                    }

                    if (! isPhoneCapable() && 
                            whichRingtone == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this, 
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).
                                show();
                        return;
                    }
                    
                    // Fire up the intent service
                    final Intent intent = new Intent(this, 
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                            mPlaylist.folder);
                    intent.putExtra(
                            "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                            whichRingtone);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, 
                            getRingtoneTypeLabel(whichRingtone)), 
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * requestCode is one of PERMISSION_REQUEST_RING, _NOTIFICATION or _ALARM and is reused as the
     * permission request code, so onRequestPermissionsResult can map the answer back to the sound
     * type. trackIndex is the track's playlist index. Both are stored first so the dialog and
     * the permission answer can finish the job later.
     */
    private void setRingtoneWithPermission(int requestCode, 
            final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        
        // Should we show an explanation?
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously and
                // request the permission once it has been accepted
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, 
                                    int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission after the explanation
                                    ActivityCompat.requestPermissions(
                                            Radio195256.this,
                                            new String[] {
                                                Manifest.permission.
                                                WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingPermissionRequest);
                                    break;
                                    
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                // No explanation needed, so request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.
                                WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        }
        else {
            // Permission is granted
            switch (requestCode) {
            case PERMISSION_REQUEST_RING:
                setAsRingtone(trackIndex, 
                        RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_NOTIFICATION:
                setAsRingtone(trackIndex, 
                        RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_ALARM: 
                setAsRingtone(trackIndex, 
                        RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Maps the request code back to a sound type and sets it for pendingTrackIndex when the first
     * grant succeeded; an empty grantResults, as after an interrupted request, sets nothing. The
     * pending pair is cleared afterwards for every code, the default included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_RING:
            if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, 
                        RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, 
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, 
                        RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Play hands mPlaylist to the service and starts its current index, or 0 without a playlist;
     * pause and stop send the service actions. Previous and next go to the service only while it
     * plays this list, otherwise they move the local cursor and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(mPlaylist);
                    audioService.playerType = 3;
                    
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, 
                            audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), 
                            null,
                            this, 
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), 
                            null,
                            this, 
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter<?> adapter = 
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = 
                                recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or null repeat mode counts as OFF, so the first tap turns on
                // repeat of the current track.
                Playlist.RepeatMode mode = (mPlaylist != null && mPlaylist.repeatMode != null) ?
                        mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                if (mode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                }
            }
        }
    }
            
    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE as enum names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.renbelix.narodnamuzika.AudioActivity", 
                MODE_PRIVATE);
    }
    
    /**
     * A saved shuffle mode wins; without one the mode comes from the playlist, then the service,
     * then SEQUENTIAL. Enum valueOf throws IllegalArgumentException if the saved name matches no
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ?
                Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Stores the first fully visible row, plus the playback state name and current index when a
     * playlist exists; commit writes synchronously.
     */
    private void saveListPosition() {
        // Persist list position
        if (layoutManager != null) {
            // The first fully visible row; NO_POSITION, as with an empty list or one not laid
            // out yet, is saved as 0.
            int firstVisible = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (mPlaylist != null) {
                        editor.putString("playerState",
                            mPlaylist.playbackState.name());
                        editor.putInt("currentTrack",
                                mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Applies the mode to the service and the local list, persists its name under REPEAT_MODE, and
     * shows the message only when it is non-empty; the options menu passes null, so it shows no
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, 
            final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, which can be the same object
     * after onServiceConnected adopted it, then persists it under PLAYLIST_MODE, where
     * getPlaylistMode reads it first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, 
            final String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * Negative positions are ignored; any other row starts playback at that index.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Each item gets the playlist position as its id and the action as its group. Track info needs
     * a non-null item, and the ringtone entry also needs phone hardware; invalid positions get no
     * menu items at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GET_TRACK_INFO, position, 0, 
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(SYNC_RING, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(SYNC_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(SYNC_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Item id -1 goes to super. The SYNC_ groups resume through setRingtoneWithPermission when
     * settings can be written, or ask for write-settings access first. Cases that end with break
     * fall through to the analytics calls at the end; all other cases return early.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent cacheServiceIntent;
        PendingIntent downloadCompleteIntent;
        Intent intent;
        
        final int index = item.getItemId();
        
        if (index == -1) {
            // Top-level item
            return super.onContextItemSelected(item);
        }
        
        int action = item.getGroupId();
        switch (action) {
        case SYNC_RING:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(
                            PERMISSION_REQUEST_RING, index);
                }
                else {
                    requestWriteSettingsPermission(
                            PERMISSION_REQUEST_RING, index);
                }
            }
            return true;
            
        case SYNC_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(
                            PERMISSION_REQUEST_NOTIFICATION, index);
                }
                else {
                    requestWriteSettingsPermission(
                            PERMISSION_REQUEST_NOTIFICATION, index);
                }
            }
            return true;
            
        case SYNC_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(
                            PERMISSION_REQUEST_ALARM, index);
                }
                else {
                    requestWriteSettingsPermission(
                            PERMISSION_REQUEST_ALARM, index);
                }
            }
            return true;
            
        case SHARE_TRACK:
            if (shareAllowed) {
                // The share text is describeItem's result, or "listening to" the station when that
                // result is empty; without a playlist or item only an error toast is shown.
                Intent sendIntent = null;
                if (mPlaylist != null) {
                    final AudioItem shareItem = 
                            mPlaylist.getItem(index);
                    if (shareItem != null) {
                        String desc = describeItem(shareItem);
                        if (desc.length() == 0) {
                            desc = getString(
                                    R.string.listening_to,
                                    StationNames.getName(
                                            this, stationIndex));
                        }
                        sendIntent =
                                new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, 
                                desc);
                    } else {
                        Toast.makeText(this, 
                                R.string.error_could_not_get_selected_item, 
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            return true;

        // Only records the item and shows the progress dialog; onPrepareDialog then starts the
        // matching info task.
        case GET_TRACK_INFO:
            if (mPlaylist != null) {
                AudioItem selectedItem = 
                        mPlaylist.getItem(index);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    trackInfoItem = selectedItem;
                    showDialog(DLG_GETTING_TRACK_INFO);
                }
            }
            return true;

        case PLAY_FROM_HERE:
            playTrack(index);
            break;

        case PLAY_FROM_HERE2:
            playTrack(index);
            break;

        // Pause and stop act only when the row is the current track of the service's list, and
        // disable autostart first.
        case CONTROL_PAUSE:
            if (audioService != null && mPlaylist != null) {
                boolean sameList = 
                        mPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (sameList && mPlaylist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, 
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            return true;

        case CONTROL_STOP:
            if (audioService != null && mPlaylist != null) {
                boolean sameList = 
                        mPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (sameList && mPlaylist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(
                            audioService.getStopAction(), null,
                            this, 
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            return true;

        // For the current row the player is stopped and the saved progress zeroed; for any other
        // row only the progress is zeroed, which needs the cache service. The list is redrawn
        // after either.
        case CONTROL_RESET:
            if (audioService != null && mPlaylist != null) {
                boolean changed = false;
                boolean sameList = 
                        mPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (sameList && mPlaylist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                mPlaylist.getUri(index), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(
                            mPlaylist.getUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter<?> adapter = 
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            return true;

        // Calls the bound cache service directly, or starts it with a DELETE intent carrying the
        // URI when it is not bound.
        case CACHE_DELETE:
            if (mPlaylist != null) {
                AudioItem cacheItem = 
                        mPlaylist.getItem(index);
                if (cacheItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(cacheItem.uri);
                        return true;
                    }
                    else {
                        cacheServiceIntent =
                                new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                        null, 
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                        cacheServiceIntent.putExtra(
                                "com.renbelix.narodnamuzika.extra.FROM_URI", 
                                cacheItem.uri);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
            }
            return true;

        // Builds a PLAY intent for the audio service with track index, playlist id, manager
        // prefix, title and a pending playlist-load intent, wraps it in a PendingIntent and gives
        // it to the cache service to fire after the download. Fresh request codes from IdGenerator
        // keep these PendingIntents from matching earlier ones, since extras do not make
        // PendingIntents distinct.
        case DOWNLOAD_AND_PLAY:
            if (mPlaylist != null) {
                AudioItem cacheItem = 
                        mPlaylist.getItem(index);
                if (cacheItem != null && cacheItem.isDownloadable() && 
                        ! cacheItem.type.isLiveStream()) {
                    final int autoPlayIntentRequestCode =
                            IdGenerator.next();
                    final Playlist audioList = mPlaylist;
                    final String autoPlayTitle = cacheItem.title;

                    // Create a services intent for launching playback
                    intent = new Intent(
                            "com.renbelix.narodnamuzika.audio.action.PLAY", 
                            null, 
                            this, 
                            AudioService.class);
                    intent.putExtra(
                            "com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    if (audioList != null) {
                        intent.putExtra(
                                "com.renbelix.narodnamuzika.extra.PLAYLIST_ID", 
                                audioList.id);
                    }

                    intent.putExtra(
                            "com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio195256_PlaylistManager.getPrefix());

                    if (autoPlayTitle != null &&
                                ! autoPlayTitle.isEmpty()) {
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE",
                                autoPlayTitle);
                    }

                    Intent loadIntent = Radio195256_PlaylistManager.createLoadIntent(
                            this, 
                            "Radio195256_playlist.json");
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0));
                    // Create an auto play launch intent 
                    // for AudioCacheService
                    downloadCompleteIntent =
                            PendingIntent.getService(
                                    this, 
                                    autoPlayIntentRequestCode, 
                                    intent,
                                    0);

                    // The bound service is called directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY true carries the same PendingIntent.
                    if (downloadCompleteIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    cacheItem.uri,
                                    false,
                                    true, 
                                    downloadCompleteIntent);
                        }
                        else {
                            cacheServiceIntent =
                                    new Intent(
                                            "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", 
                                            null,
                                            getApplicationContext(), 
                                            AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.FROM_URI", 
                                    cacheItem.uri);
                            cacheServiceIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.AUTOPLAY", 
                                    true);
                            cacheServiceIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                    downloadCompleteIntent);
                            startService(cacheServiceIntent);
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            return true;

        // Queues a non-live downloadable item without autoplay, through the bound service or a
        // DOWNLOAD intent with AUTOPLAY false.
        case ENQUEUE_DOWNLOAD:
            if (mPlaylist != null) {
                AudioItem cacheItem = 
                        mPlaylist.getItem(index);
                if (cacheItem != null && cacheItem.isDownloadable() && 
                        ! cacheItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(cacheItem.uri);
                        return true;
                    }
                    else {
                        cacheServiceIntent =
                                new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                        cacheServiceIntent.putExtra(
                                "com.renbelix.narodnamuzika.extra.FROM_URI", 
                                cacheItem.uri);
                        cacheServiceIntent.putExtra(
                                "com.renbelix.narodnamuzika.extra.AUTOPLAY",
                                false);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
            }
            return true;

        // Cancelling needs the bound cache service; when it is not bound nothing happens.
        case CANCEL_DOWNLOAD:
            if (mPlaylist != null && audioCacheService != null) {
                AudioItem cacheItem = 
                        mPlaylist.getItem(index);
                if (cacheItem != null) {
                    audioCacheService.cancelDownload(cacheItem.uri);
                    return true;
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
        
        // Reached only by the cases that break: both play-from-here groups and a started
        // download-and-play.
        getEventName();
        getActivityTitleForAnalytics();
        
        return true;
    }
    
    /**
     * Label for a sound type used in error toasts; any value other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resource;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            resource = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resource = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            resource = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resource);
    }
    
    /**
     * A titled item becomes the title plus an optional "(album, artist, year)" group of the parts
     * present, then the URI when it is shareable; an untitled item falls back to its URI. Example:
     * "Song" with album "A" and year "1999" gives "Song (A, 1999)". The text is always wrapped in
     * the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.title;
            if (result == null)
                result = "";
            if (result.length() > 0) {
                final String album = item.album;
                final String albumArtist = item.artist;
                final String year = item.year;
                boolean hasAlbum =
                        (album != null) && album.length() > 0;
                boolean hasAlbumArtist =
                        (albumArtist != null) && 
                        albumArtist.length() > 0;
                boolean hasYear = (year != null) && year.length() > 0;
                
                if (hasAlbum || hasAlbumArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasAlbumArtist) {
                            result += ", " + albumArtist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbumArtist) {
                        result += albumArtist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    
                    result += item.uri;
                }
            }
            else {
                result = item.uri;
                if (result == null)
                    result = "";
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }
    
    /**
     * Activity keeps each dialog after creating it, so the removeDialog calls elsewhere force a
     * fresh progress dialog next time. Cancelling the progress dialog cancels and forgets the
     * running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DLG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = 
                    new ProgressDialog(this);
            progressDialog.setMessage(
                    getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DLG_GETTING_TRACK_INFO);
                            }
                        }
                    });
            dialog = progressDialog;
            break;
            
        case DLG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; OK and cancel both clear showingTrackInfo.
            trackInfoView = 
                    inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }).
                            create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;    
    }

    /**
     * Runs before every showing. For the progress dialog it starts the fetch that fits the item:
     * stream info for live streams, asset info for bundled files, remote info otherwise. For the
     * info dialog it fills the five sections from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DLG_GETTING_TRACK_INFO:
            final AudioItem selectedItem = trackInfoItem;
            if (selectedItem != null) {
                // A live stream whose URI matches lastBadHtml shows empty info at once instead of
                // starting a StreamInfoTask.
                if (selectedItem.type.isLiveStream()) {
                    boolean newData = differsFromLastBad(
                            selectedItem.uri);
                    if (newData) {
                        trackInfoItem = selectedItem;
                        final Radio195256StreamInfoListener streamInfoListener = 
                                new Radio195256StreamInfoListener(this, selectedItem);
                        final StreamInfoTask streamInfoTask = 
                                new StreamInfoTask(streamInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(
                                new String[] { selectedItem.uri });
                    }
                    else {
                        showTrackInfo(selectedItem, StreamInfo.empty());
                    }
                }
                else {
                    trackInfoItem = selectedItem;
                    final Radio195256TrackInfoListener trackInfoListener = 
                            new Radio195256TrackInfoListener(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = 
                                new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        
                        try {
                            String path;
                            // Folder "F" and uri "a.mp3" open asset "F/a.mp3"; a null or empty
                            // folder opens the uri as it is.
                            final String folder = mPlaylist != null ? mPlaylist.folder : null;
                            if (folder != null && ! "".equals(folder))
                                path = folder +
                                        "/" +
                                        selectedItem.uri;
                            else
                                path = selectedItem.uri;
                            
                            final AssetFileDescriptor afd =
                                    getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GETTING_TRACK_INFO);
                                        showTrackInfo(selectedItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask remoteInfoTask = 
                                new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(
                                new String[] { selectedItem.uri });
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the progress dialog removal is
                // posted to run after this call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
            
        case DLG_TRACK_INFO:
            // Each section's heading, divider and text are shown when its field is non-empty and
            // hidden otherwise; an empty title shows track_has_no_title.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(
                                ((trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ?
                                        trackInfoTitle : 
                                        getString(
                                                R.string.
                                                track_has_no_title)));
                    }
                    final View artistHeading =
                            trackInfoView.findViewById(
                                    R.id.artist_heading);
                    final View artistLine = 
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = ((TextView)
                            trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    final View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = 
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && 
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum); 
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    final View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = 
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && 
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear); 
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast); 
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    final View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = ((TextView)
                            trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && 
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                        
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll offset is applied after the new
                                // description text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }

    /**
     * The share item, when allowed, is forced into the toolbar with its icon; the refresh item
     * stays only when needRefresh is set, and a spinner asked for earlier starts once it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, optionsMenu);
        if (shareMenuAllowed) {
            final MenuItem shareSoundtrack = optionsMenu.findItem(R.id.share);
            if (shareSoundtrack != null) {
                shareSoundtrack.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareSoundtrack != null) {
                    shareSoundtrack.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareSoundtrack.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            optionsMenu.removeItem(R.id.share);
        }
        
        if (needRefresh) {
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * trackInfoItem is stored only when a fetch is pending. The scroll offset is read live from
     * the dialog's ScrollView only while the dialog shows; otherwise the last stored
     * trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save members
        if (trackInfoItem != null) {
            outState.putParcelable(P_GETTINGTRACKINFO, 
                    trackInfoItem);
        }
        outState.putString(P_LASTBADHTML, lastBadHtml);
        outState.putBoolean(P_SHOWINGTRACKINFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(P_TRACKINFOSCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(P_TRACKINFOTITLE, trackInfoTitle);
        outState.putString(P_TRACKINFOALBUM, trackInfoAlbum);
        outState.putString(P_TRACKINFOARTIST, trackInfoArtist);
        outState.putString(P_TRACKINFOYEAR, trackInfoYear);
        outState.putString(P_TRACKINFOSHOUTCAST, trackInfoShoutcast);
        outState.putString(P_TRACKINFODESCRIPTION, trackInfoDescription);
        outState.putBoolean(P_REFRESH, refreshAnimating);
        outState.putBoolean(P_NEEDREFRESH, needRefresh);
        outState.putBoolean(P_PLAYLISTEXPANDABLE, playlistExpandable);
        outState.putString(P_STATUSTEXT, statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Cases that leave handled false, including both shuffle options, still run their action and
     * then let super decide the return value; repeat options count as handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final Playlist.ShuffleMode mode = 
                Playlist.ShuffleMode.SHUFFLE;
        switch (item.getItemId()) {
        // Saves the scroll position before expanding, so updateAdapter can restore it when
        // PLAYLIST_EXPANDED arrives.
        case R.id.refresh:
            // Save list position
            saveListPosition();
            // Expand list
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
            
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(
                        audioService.getStopAction(), 
                        null,
                        this, 
                        audioService.getClass()));
            }
            handled = true;
            break;
            
        // Prefers the service's now-playing text, skipped when it is the no_track placeholder,
        // plus the current item's URI when shareable. Without a current service track the local
        // current item is described, and an empty result falls back to the station name.
        case R.id.share:
            String desc = "";
            // Try the audio service first
            if (audioService != null && 
                    audioService.hasCurrentTrack()) {
                final String title = audioService.getNowPlayingText();
                AudioItem currentItem;
                if (title != null &&
                        title.length() > 0 &&
                        ! title.equals(getString(R.string.no_track))) {
                    desc = getString(R.string.listening_to, title);
                }
                currentItem = audioService.getCurrentItem();
                if (currentItem != null &&
                        currentItem.hasShareableUri()) {
                    if (desc.length() > 0)
                        desc += " ";
                    desc += currentItem.uri;
                }
            }
            else if (mPlaylist != null) {
                if (mPlaylist.getCurrentIndex() != -1) {
                    desc = describeItem(mPlaylist.getCurrentItem());
                }
            }
            // If no description has been assembled, use the station title
            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, StationNames.getName(this, 
                        stationIndex));
            }
            Intent sendIntent = 
                    new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(sendIntent);
            handled = true;
            break;
            
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, 
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        case R.id.shuffle_mode_off:
            setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL, 
                    null);
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(
                    mode, 
                    null);
            break;

        case R.id.repeat_mode_off:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, 
                        null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                        null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                        null);
                handled = true;
            }
            break;
            
        default:
            break;
        }
        
        if (! handled) {
            boolean itemHandled = super.onOptionsItemSelected(item);
            if (! itemHandled) {
                return false;
            }
            // Base activity handled it
        }
        return true;
    }

    /**
     * Hands the manager a playlist holding only path, modes and owner through the static
     * setCurrentPlaylist, plus the ids of the four track arrays, and asks it to save after
     * expanding. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until
     * then.
     */
    private void expandPlaylist() {
        final Context appContext = getApplicationContext();

        final Intent expandIntent =
                new Intent("com.renbelix.narodnamuzika.Radio195256.PlaylistManager.action.EXPAND",
                        null, appContext, Radio195256_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Radio195256/radio_playlist_586937_236164_195256";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        final Playlist playlist = playlistBuilder.build(); 
        Radio195256_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Radio195256_track_files);
        expandIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Radio195256_track_titles);
        expandIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Radio195256_track_descriptions);
        expandIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Radio195256_track_types);

        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", 
                "Radio195256_playlist.json");
        expandIntent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }
    
    /**
     * Asks the manager to load the saved playlist file with the given max age in milliseconds;
     * PLAYLIST_LOADED installs the result and PLAYLIST_NOT_LOADED makes the receiver expand
     * instead.
     */
    private void loadPlaylist(final long expiration) {
        final Intent loadIntent =
                new Intent("com.renbelix.narodnamuzika.Radio195256.PlaylistManager.action.LOAD",
                        null, this, Radio195256_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195256_playlist.json");
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiration);
        startService(loadIntent);
    }
    
    /**
     * The list must be placed in the manager's static slot before the SAVE intent starts, so the
     * service saves this list rather than an older one.
     */
    private void savePlaylist() {
        final Intent saveIntent =
                new Intent("com.renbelix.narodnamuzika.Radio195256.PlaylistManager.action.SAVE",
                        null, this, Radio195256_PlaylistManager.class);
        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", 
                "Radio195256_playlist.json");
        Radio195256_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(saveIntent);
    }
    
    /**
     * Creates the adapter on first use or swaps its playlist, scrolls back to the saved row, then
     * handles any pending autoplay; without a recycler it does nothing.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = 
                    new PlaylistAdapter(this, 
                            this, this, mPlaylist,
                            R.layout.audio_list_row_radio195256);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = 
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        // Restore position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int prevIndex = prefs.getInt("listIndex", defaultListIndex);
            if (layoutManager != null)
                layoutManager.scrollToPosition(prevIndex);
        }

        // Start list playback if the audio service was 
        // not running or the 
        // last playlist is not the same as the one now loaded
        if (mPlaylist != null && 
                audioService != null) {
            // Autoplay runs only if the service is stopped, or paused on a different list.
            // Example: autoPlayTrack 2 with a stopped service plays track 2, while a service
            // paused on this same list is left alone. Both requests are cleared either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = 
                        mPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (! audioService.isStopped() &&
                        (! audioService.isPaused() || sameList)) {
                    // Nothing
                }
                else {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean sameList = 
                        mPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && 
                                ! sameList)) {
                    playTrack(0);
                }
                
                autoPlayFirst = false;
            }
        }
    }
    
    /**
     * Without a menu item yet, refreshAnimating is set so onCreateOptionsMenu starts the spinner
     * later; with one, the action view expands at once and the flag stays false.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        refreshAnimating = (refreshItem == null);
    }
    
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }
    
    /**
     * Moves the local cursor to index, then starts the service on that track with autostart off.
     * titleView is cleared so the next refresh rewrites the title, and an unbound service is bound
     * with the same play intent.
     */
    private void playTrack(final int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so no adapter or an index it cannot resolve means
        // playback does not start.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = 
                adapter != null ? 
                        adapter.getItem(index) : 
                            null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(mPlaylist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, 
                    audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", 
                    index);
            startService(intent);
            titleView = null;
            
            // Bind if service is not already bound
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }
    
    /**
     * statusText is stored even when the view is missing, so the text survives recreation and
     * onCreate can show it again.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }
    
    // Makes the service use the given playlist, keeping its current track
    private void syncServicePlaylist(final Playlist newList) {
        // A service with no list simply takes newList. The callers pass mPlaylist, so when the
        // service already holds that same object only the playback state is copied. A list for a
        // different playlist makes this return without touching the service; for the same playlist
        // the service's current item is located in newList, first by item and then by URI.
        if (audioService != null && newList != null) {
            final Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (! oldList.isIdentical(mPlaylist)) {
                    if (! oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    int selectedIndex = oldList.getCurrentIndex();
                    if (selectedIndex == -1 ||
                            ! AudioItem.areSame(oldList.getItem(selectedIndex), 
                                    audioService.getCurrentItem())) {
                        final AudioItem item =
                                audioService.getCurrentItem();
                        if (item != null) {
                            selectedIndex = newList.indexOf(item);
                            if (selectedIndex == -1) {
                                selectedIndex = newList.indexOfUri(item.uri);
                            }
                        }
                        else {
                            selectedIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(selectedIndex))
                        newList.setCurrentIndex(selectedIndex);
                }
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Assigned by audioConnection when the binding connects and cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * On connect: refresh the UI, start blinking if this list is paused, then either give an empty
     * service mPlaylist or adopt the service's own list object when it is the same playlist, so
     * both point at one cursor. A pending autoplay runs last.
     */
    private ServiceConnection audioConnection = 
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, 
                IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = 
                    (AudioService)binder.serviceRef.get();
            serviceBound = true;
            
            usesTimeDisplay();
            refreshPlaybackUi();
            
            if (audioService != null && 
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            
            if (mPlaylist != null && audioService != null) {
                final Playlist playlist = 
                        audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(mPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                else if (mPlaylist.isSamePlaylist(playlist)) {
                    mPlaylist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                    isCacheEnabled();
                    PlaylistAdapter adapter = 
                            (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }
                isCacheEnabled();
                
                // Start the current track
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }
        // Only clears the bound flag; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    private CacheLoader serviceHolder;
    
    /**
     * Once connected, the cache service is pointed at P_CACHE_FILENAME and then given
     * CACHE_FILENAME to merge, in that order.
     */
    private ServiceConnection cacheConnection = 
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, 
                IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = 
                    (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(P_CACHE_FILENAME);
            audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
            isCacheEnabled();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHolder = null;
            isCacheEnabled();
        }
    };
    
    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED must
     * carry a PlaybackState constant name, because Enum.valueOf throws on null or an unknown name;
     * each state updates title, buttons, blinker and time, and then every row is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateTitle = 
                        intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = 
                        AudioService.PlaybackState.valueOf(stateTitle);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                    
                case Playing:
                    isPodcast();
                    usesTimeDisplay();
                    refreshPlaybackUi();
                    updatePlayButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                // Paused shows the play button and makes the elapsed time blink.
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null)
                        blinker.start();
                    break;
                    
                // Stopped resets progress and time, and blanks the title unless it already shows
                // the no_track placeholder.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = 
                                (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && 
                            ! statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                    
                default:
                    break;
                }
                RecyclerView.Adapter<?> adapter = 
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = 
                            intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(
                            progress));
                } else {
                    usesTimeDisplay();
                    int progress = 
                            intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(
                            progress));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String newText = 
                        intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(
                                    getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorText = 
                        intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Handles the manager's answers. A loaded list gets the saved modes and is installed, synced
     * to the service, shown and saved back; a list that did not load triggers an expansion; an
     * expanded list is installed with repeat off. Only an ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // scroll is computed before mPlaylist is replaced, so it compares the service's
                // list with the previous local list.
                boolean scroll = (audioService != null) && 
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(mPlaylist));
                // A loaded list gets the saved repeat mode (OFF when none is saved); shuffle
                // follows getPlaylistMode.
                final String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                final Playlist.RepeatMode repeatMode = savedRepeat != null ?
                        Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newList =
                        Radio195256_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    mPlaylist = newList;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    
                    updateAdapter();
                    savePlaylist();
                    
                    if (scroll) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.playerType = 3;
                    }
                    isPodcast();
                    usesTimeDisplay();
                    refreshPlaybackUi();
                    
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist not loaded - expand it
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same comparison as for a loaded list, before mPlaylist changes; the expanded
                // list is not saved here because the expand intent asked the manager to save it.
                boolean scroll = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(mPlaylist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newList =
                        Radio195256_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    mPlaylist = newList;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);

                    updateAdapter();
                    
                    if (scroll) {
                        audioService.setPlaylist(mPlaylist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                
                stopRefreshAnimation();
            }
            else if ("com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            }
            else if ("com.renbelix.narodnamuzika.Radio195256.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant when present, since
                // Enum.valueOf throws otherwise.
                final String statusTitle = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                boolean expanding = false;
                if (statusTitle != null) {
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusTitle);
                    switch (status) {
                    case ERROR_EXPANDING:
                        expanding = true;
                        break;
                        
                    case ERROR_SAVING:
                        break;
                        
                    case ERROR_LOADING:
                        break;
                        
                    default:
                        break;
                    }
                }
                if (expanding)
                    stopRefreshAnimation();
            }
        }
    }

    /**
     * A true argument counts only while the service plays this playlist; exactly one of play and
     * pause is visible, pause while playing and play otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying;
        if (playing) {
            playing = isPlayingThisPlaylist();
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
