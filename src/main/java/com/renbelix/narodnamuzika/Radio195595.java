/*
 * Shows a radio playlist as a scrollable list with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives playback through an audio service and a cache service that are bound
 * in onStart and released in onStop. The playlist is either built at once from resource arrays or,
 * when those resources mark it expandable, loaded or expanded by a playlist manager service; the
 * manager's results come back as local broadcasts and replace the shown list. User actions become
 * intents started on the audio service. Its state, position and title broadcasts update the
 * controls, but only while it plays this same playlist. A row's context menu can set the track as
 * ringtone, notification or alarm sound once permissions are granted, share it, manage its cache
 * entry, or open a track info dialog filled by a background lookup, and the info fields and list
 * flags survive recreation through the saved instance state.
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

public class Radio195595 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the storage permission, each also naming a sound kind: applyAudioSetting
     * and onRequestPermissionsResult both switch on them to pick the matching RingtoneManager
     * type, and pendingPermissionRequest holds one of them while a request is open.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the stored sound request.
     */
    private static final int REQUEST_SET_WRITE_SETTINGS = 50;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. They are
     * a separate number space from the permission codes above, so the shared value 2 does not
     * clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most methods null-check
     * it because it stays null until the first connection, and the binder's get() may also hand
     * back null.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStop unbinds only
     * while it is true.
     */
    private boolean serviceBound;
    /**
     * The three receivers are non-null only while registered. onStart creates and registers each
     * one whose field is null, and onStop unregisters it and nulls the field, so a second onStart
     * never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the playlist manager's result after loading or expanding.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText so a recreated activity shows
     * it again, and it is compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * Starts at -1 and is set in onCreate to the default station index; share text uses it to name
     * the station when no track title is available.
     */
    int stationIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private static boolean isFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity and kept across
     * recreation.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Context menu rows for ringtone, notification sound and alarm sound are added only when the
     * matching flag is true, and the ringtone row also needs a cellular phone;
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Sound kind (one of the three request codes above) waiting for a permission answer, or -1. It
     * is always set and cleared together with pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Holds the track position taken from the context menu item ID, which applyAudioSetting and
     * requestWriteSettingsPermission receive as their trackIndex argument; -1 means nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;

    private int toolbarColor;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Replaced on every onStart by the type read from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already showing
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColors; themeColor tints the controls and keeps its
     * last value when the theme supplies none.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;

    /**
     * Set before bindService and cleared in onStop after unbinding, so repeated onStart calls
     * while a bind is still pending do not bind again.
     */
    private boolean serviceBindRequested = false;

    private boolean shareVisible = true;

    /**
     * Visibility phase of the time text while the blinker runs: each tick applies the current
     * phase and then flips it.
     */
    private boolean progressBlinkOn = false;
    /**
     * Created with the activity; track info callbacks post their dialog work through it.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheLoader cacheCallback;

    /**
     * The fields below describe the track info dialog. All are written to the saved state and read
     * back in onCreate, so the dialog content and scroll position survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info lookup is in progress, or null; a non-null value restored in onCreate
     * counts as the dialog being shown.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup task. It is cancelled in onDestroy and when the progress dialog is cancelled,
     * and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Compared by isDifferentFromLastBad with a live stream uri; a match skips the network lookup
     * and shows empty stream info instead. Declared volatile, so every read sees the latest write
     * from any thread.
     */
    volatile String lastBadHtml;

    /**
     * Held only when needRefreshAction is true at menu creation; its action view is expanded and
     * collapsed to serve as the refresh progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Records that refresh progress was requested before the menu item existed, so
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 when none. onServiceConnected or
     * refreshList consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * On connection, takes the service from the binder and refreshes the controls, then reconciles
     * playlists. A service without a list receives this one, and a service already holding the
     * same playlist lends its instance, so the rows show the service's current index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A paused service restores the blinking time text that onStop stopped.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startProgressBlink();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // The list is handed over only when the service's list is null or empty; a service
                // holding a different non-empty playlist keeps it untouched.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting serviceList rather than pushing this activity's copy leaves one
                        // shared instance, so index changes made by the service show up in the
                        // rows.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter ad = (PlaylistAdapter) recyclerView.getAdapter();
                        if (ad != null) {
                            ad.setPlaylist(serviceList);
                        }
                    }
                }
                // An explicit track from the intent wins over pendingAutoPlay, and both are reset
                // so the request plays only once even if the connection is made again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // The current cache file is set first, and only then is mergeAndDeleteCache given the
            // activity-specific file name.
            String cacheFile = "audio_cache.dat";

            audioCacheService.setCurrentFile(cacheFile);
            audioCacheService.mergeAndDeleteCache("Radio195595_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache callback is dropped together with the connection.
            cacheCallback = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195595_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * A primaryColor of -1 means there is no toolbar swatch color, and the controls background
     * stays unchanged. contentColor is always passed on, and applyThemeColors treats -1 there as a
     * request to resolve the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195595_activity_title);

        // The controls placeholder is swapped for the radio controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id given in its own layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already cached, and this activity is its
        // click listener, so all three clicks arrive in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list declares a fixed size, so adapter content changes do not make the RecyclerView
        // remeasure itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) { stationIndex = StationNames.getDefaultIndex(this); }

        boolean showingInfo = false;
        // Restoring mirrors onSaveInstanceState key for key. A stored GettingTrackInfo item marks
        // the info dialog as showing even if ShowingTrackInfo was false, which later makes
        // loadPlaylist use a max age of 0.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) { showingInfo = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view shows the saved status text at once instead of waiting for a service
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreation after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay is false from here on, so only autoPlayTrack can trigger automatic
        // playback.
        pendingAutoPlay = false;

        // When the playlist manager is idle, the list is prepared here. While it is already
        // loading or expanding, the activity waits for its broadcast instead of starting a second
        // job.
        if (!Radio195595_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195595_track_types,
                    R.array.Radio195595_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the oldest saved playlist accepted; while track info is
                // showing, the age limit is 0.
                loadPlaylist((showingTrackInfo || showingInfo) ? 0 : 86400000);
            } else {
                // Without an expandable entry, the playlist is built synchronously from the
                // resource arrays, with shuffle from the saved preference and repeat off, and
                // refreshList creates the adapter at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195595/radio_playlist_586937_236164_195595";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio195595_track_files,
                        R.array.Radio195595_track_titles,
                        R.array.Radio195595_track_descriptions,
                        R.array.Radio195595_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed because no saved value exists;
            // after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio195595_track_types,
                        R.array.Radio195595_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or defers it until the menu
            // exists.
            if (Radio195595_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors resolve the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's scroll position is read from its live ScrollView at save time, so
     * onPrepareDialog can scroll back after recreation. The other fields are stored as they are,
     * null included.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (gettingTrackInfo != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        // The key LastBad7Html must stay identical in onCreate, where it is read back.
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first visible row and the current track before the activity leaves the
        // foreground.
        savePlaybackState();
        // Cleared here, so the flag only spans the window between retaining the instance and
        // pausing.
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being rebuilt for a configuration change; the base
        // implementation's return value is passed through.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // A running track info task is cancelled before the activity goes away, and the references
        // to the pending item and the service are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // When the base class signals a delayed ad load, the content ad is loaded again into the
        // same layout.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked: serviceBound covers an existing connection, and
        // serviceBindRequested covers a bind whose onServiceConnected has not arrived yet.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and the PLAYER_TYPE extra travel with the bind intent;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound with its own START action; its connection sets the cache file
        // when it arrives.
        if (!cacheServiceBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so they only see broadcasts sent
        // through it inside this process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start the service is not bound yet, so this returns without change;
        // onServiceConnected calls it again.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the activity stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio195595_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync pass is cancelled and dropped; its loop checks isCancelled between
        // tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also resets serviceBindRequested, so the next onStart binds again;
        // audioService keeps its reference.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Pending progress ticks are removed, so the updater stops reposting while the activity is
        // stopped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped and looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        // Blinking and the refresh spinner stop; updateRefreshProgress or onCreateOptionsMenu can
        // start the spinner again later.
        stopProgressBlink();
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After returning to an expandable playlist, the manager's last status decides the next
        // step: EXPANDED runs expansion again, SAVED reloads the file with a 24-hour max age, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195595_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the action bar with its icon when shareVisible is true and
        // removed otherwise. The refresh item stays only for expandable playlists and is kept in
        // refreshMenuItem.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the item is known.
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class overload that takes the inflater and returns its result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // success marks items handled here; any other item goes to the superclass. The shuffle
        // cases never set it, so after changing the mode they are also passed to the superclass
        // and its answer is returned.
        boolean success = false;

        switch(item.getItemId()) {
            // Repeat choices need a playlist; without one they fall through to the superclass.
            // setRepeatMode gets no toast text from the menu.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                // Stop is reported as handled even when the service is not bound.
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                success = true;
                break;
            }

            case R.id.goto_current_track: {
                // This item only shows a message, even when a track is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            }

            case R.id.refresh: {
                // The list position is saved before the manager rebuilds the playlist from
                // resources.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            }

            case R.id.share: {
                // Share text precedence: first the service's now-playing text, when it has a
                // current track and that text is not no_track, with the track uri appended when
                // shareable; then the local playlist's current item; then the station name. For
                // example, now playing "Song" with a shareable uri u gives listening_to("Song"), a
                // space, then u.
                String title = "";

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (title.length() > 0) { title = title + " "; }
                        title = title + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = getListeningToText(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                // Sent as an implicit plain-text ACTION_SEND, without a chooser.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                success = true;
                break;
            }
        }

        if (success) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) { return; }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each added row uses the list position as its item id and the action as its group id, and
        // onContextItemSelected reads both back; an invalid position gets no rows at all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info row is added only when the item exists; the sound and share rows depend
                // only on their flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 carries no list position and goes straight to the superclass.
        if (item.getItemId() != -1) {
            switch(item.getGroupId()) {
                case 1:{ // Ringtone
                    // For the three sound kinds, the system write-settings permission is checked
                    // first. Without it, the user is sent to the settings screen and
                    // onActivityResult continues; with it, applyAudioSetting handles the storage
                    // permission and starts the service.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applyAudioSetting(PERMISSION_REQUEST_SET_RINGTONE, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, item.getItemId());
                        }
                        return true;
                    }
                    break;
                }

                case 2: { // Notification sound
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            applyAudioSetting(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, item.getItemId());
                        }
                        return true;
                    }
                    break;
                }

                case 3: { // Alarm sound
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            applyAudioSetting(PERMISSION_REQUEST_SET_ALARM_SOUND, item.getItemId());
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, item.getItemId());
                        }
                        return true;
                    }
                    break;
                }

                case 4: { // Share
                    // When no intent was built, an error toast has already been shown, and the
                    // break below still returns true.
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(item.getItemId());
                            if (audioItem != null) {
                                String title = getListeningToText(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }

                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the lookup.
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // The play command is wrapped in a PendingIntent and handed to the cache service
                // together with the download, with autoplay on. It names the track, the playlist
                // id and the manager prefix, and it carries a second PendingIntent that loads the
                // saved playlist file.
                case 11: { // Play and save
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep each PendingIntent from
                            // being matched to an earlier one built from an equal intent.
                            int requestCode = IdGenerator.next();
                            Playlist thisPlaylist = playlist;
                            String title = audioItem.title;

                            Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", item.getItemId());
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null) {
                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195595_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio195595_PlaylistManager.createLoadIntent(this, "Radio195595_playlist.json");
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                            // A null PendingIntent ends here with an error message, and the menu
                            // event still counts as handled.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the service bound, the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD intent that starts
                            // the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }

                case 12: { // Save to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        // Only downloadable items that are not live streams can be saved. A bound
                        // cache service queues the uri; otherwise a DOWNLOAD intent without
                        // autoplay is sent.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }

                case 13: { // Cancel download
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row.
                case 14: // Play
                case 15: {
                    playTrack(item.getItemId());
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }

                case 16: { // Pause
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; other rows fall to the break and the shared return true.
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThis && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc);
                            return true;
                        }
                    }
                    break;
                }

                case 17: { // Stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThis && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc);
                            return true;
                        }
                    }
                    break;
                }

                case 18: { // Reset progress
                    // For the row playing from this playlist, playback stops and its saved
                    // progress becomes 0. For any other row, the progress is reset only when the
                    // cache service is bound. Rows are redrawn only when something was handled.
                    if ((audioService != null) && (playlist != null)) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean handled = false;
                        if (playingThis && playlist.isCurrentIndex(item.getItemId())) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                            }
                            handled = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                case 19: { // Delete from cache
                    // Deletion goes straight to a bound cache service, or else through a DELETE
                    // intent that starts it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(item.getItemId());
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every group that breaks out of the switch is reported as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * True only for a non-null string that differs from lastBadHtml. For example, with lastBadHtml
     * null, "u" gives true; with lastBadHtml equal to "u", "u" gives false; null always gives
     * false.
     */
    private boolean isDifferentFromLastBad(String newBadHtml) {
        if ((newBadHtml != null) && !newBadHtml.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist; nothing happens while the service is unbound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svc.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    svc.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(svc);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise they
                // only move the local current index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null) { ad.notifyDataSetChanged(); }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null) { ad.notifyDataSetChanged(); }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }  else if (id == R.id.indicator_shuffle) {
                // The toggle reads the mode through getPlaylistMode, so a saved preference decides
                // the current state ahead of the playlist's own mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }  else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                // playlist the current mode counts as OFF, so a press selects ONE_TRACK.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break; }
                    case ONE_TRACK: { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break; }
                    case ALL_TRACKS: { setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break; }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: when the permission now holds, the stored
        // request resumes in applyAudioSetting, which still checks the storage permission;
        // otherwise the request is dropped.
        if (requestCode == REQUEST_SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    applyAudioSetting(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code names the kind of sound (1 ringtone, 2 notification, 3 alarm).
        // pendingTrackIndex carries the track position. An empty
        // grantResults array, which the platform delivers when the request is interrupted, counts
        // as a denial.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending values are cleared for every request code, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // fills them on every showDialog.
        Dialog dialog = null;
        AlertDialog.Builder builder;
        ProgressDialog pd;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so state saved afterwards no longer
                // records the dialog as open.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup, forgets the item, and
                // removes the dialog so it is built anew next time; with no task running, nothing
                // happens.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv = null;
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream details, description) shows its heading,
        // divider and text only when its value is non-empty. An empty title shows
        // track_has_no_title instead.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View line3 = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (line3 != null) { line3.setVisibility(View.VISIBLE); }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (line3 != null) { line3.setVisibility(View.GONE); }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                line3 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (line3 != null) { line3.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (line3 != null) { line3.setVisibility(View.GONE); }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                line3 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (line3 != null) { line3.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (line3 != null) { line3.setVisibility(View.GONE); }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                line3 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (line3 != null) { line3.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (line3 != null) { line3.setVisibility(View.GONE); }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                line3 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                    if (line3 != null) { line3.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog is laid out, when the
                        // restored offset can take effect.
                        ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            final ScrollView scrollView = sv;
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) { headingView.setVisibility(View.GONE); }
                    if (line3 != null) { line3.setVisibility(View.GONE); }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts here because onPrepareDialog runs each time the progress dialog is
            // shown.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams fetch stream info unless the uri equals lastBadHtml; in that case
                // empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingTrackInfo = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        trackInfoTask = new StreamInfoTask(callback);
                        ((StreamInfoTask) trackInfoTask).execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    // On completion, the callback clears the task references and posts the dialog
                    // swap to the main handler. A null result falls back to the item's own title,
                    // artist and album.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            final TrackInfo info = trackInfo;
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = (info != null) ? info.title : item.title;
                                        trackInfoArtist = (info != null) ? info.artist : item.artist;
                                        trackInfoAlbum = (info != null) ? info.album : item.album;
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the app's assets, prefixed by the playlist
                    // folder when one is set: folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String trackPath = item.uri;

                            String folderName = (playlist != null) ? playlist.folder : null;
                            if ((folderName != null) && !"".equals(folderName)) {
                                trackPath = folderName + "/" + trackPath;
                            }

                            ((AssetInfoTask) trackInfoTask).execute(
                                    new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        } catch (IOException e) {
                            // An asset that cannot be opened still shows the dialog with the
                            // item's own data, because a null StreamInfo selects the plain branch
                            // of showTrackInfo.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other source is read by the remote task from the item's uri.
                        trackInfoTask = new RemoteInfoTask(callback);
                        ((RemoteInfoTask) trackInfoTask).execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to look up, so the progress dialog is removed
                // on a later pass of the main loop.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the task references at once and does the dialog work on the main handler: it removes
     * the progress dialog, fills the fields, and shows the info dialog.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (mainHandler != null) {
            final AudioItem infoItem = item;
            final StreamInfo streamInfo = info;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Stream details are used only when info is non-null and not the very object
                    // returned by StreamInfo.empty(); this is a reference comparison.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        // The song title goes into its own paragraph: item title "Radio" with song
                        // "Tune" gives "Radio", two line breaks, then "Tune"; an empty song title
                        // leaves the item title alone.
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ?
                                infoItem.title + newline + newline + streamInfo.getSongTitle() : infoItem.title;

                        StringBuilder sb = new StringBuilder();
                        // The lines, in order: online or offline (any non-zero status reads as
                        // online), current and unique listeners, peak, maximum, and bitrate,
                        // separated by the system line separator.
                        sb.append((streamInfo.status != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = infoItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item, and the scroll offset restarts
                    // at the top.
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(infoItem.uri);
                }
            });
        }
    }

    /**
     * The request is stored in the pending fields before any prompt, because the answers arrive
     * later in callbacks. If the storage permission is missing, a rationale dialog or a direct
     * request follows and onRequestPermissionsResult finishes the job; if it is granted, the
     * service starts now and the pending fields are cleared.
     */
    private void applyAudioSetting(int permissionRequest, int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the pending field at click time as the request code, so the
                                // result arrives with the sound kind chosen in the menu.
                                ActivityCompat.requestPermissions(Radio195595.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // The request code is the sound kind, which onRequestPermissionsResult switches
                // on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // Any other value starts nothing but still clears the pending fields.
            switch (permissionRequest) {
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String dialogText,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and callers tell them apart by the which argument. A
        // cancel by back press or an outside touch goes to cancelListener.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(dialogText)
                .setPositiveButton(R.string.ok, confirmListener)
                .setNegativeButton(R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResource = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: { nameResource = R.string.ringtone; break; }
            case RingtoneManager.TYPE_NOTIFICATION: { nameResource = R.string.notification_sound; break; }
            case RingtoneManager.TYPE_ALARM: { nameResource = R.string.alarm_sound; break; }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(nameResource);
    }

    /**
     * Stores the request, then asks whether to open the system screen for this package's
     * write-settings permission. The answer returns in onActivityResult under
     * REQUEST_SET_WRITE_SETTINGS; declining or cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(int permissionRequest, final int trackIndex) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Checks run in order, and each failure shows a message and stops: external storage
        // mounted, playlist present, a valid index with an item, not a live stream, and, for
        // ringtones, a cellular phone.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text. With a title, any non-empty album, artist and year are added in that
     * order inside parentheses: title "T", album "A", no artist and year "1990" give "T (A,
     * 1990)". A shareable uri follows after a space. Without a title, the uri is used, and a null
     * item gives empty text, still wrapped in listening_to.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                // The local named genre holds the item's year field.
                String genre = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);

                if (hasAlbum || hasArtist || hasGenre) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasGenre) {
                            title = title + ", " + genre;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasGenre) {
                            title = title + ", " + genre;
                        }
                    } else if (hasGenre) {
                        title = title + genre;
                    }
                    title = title + ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void setTrackTitle(String title) {
        // The status text is stored even when no title view exists, so it can still be saved and
        // shown later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and when the service plays this playlist; in
        // every other case the play button shows.
        boolean playing = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopProgressBlink() {
        // Only stops when the time view is known, and leaves the text visible, since the blinker
        // may have stopped on the invisible phase.
        if ((progressBlinker != null) && (timeCurrentView != null)) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekProgress() {
        // Puts the seek bar at 0 and the time at "0:00".
        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isCachedFilePresent(String path) {
        // False when the cache service is unbound or the path is null or empty; otherwise it
        // checks for a file at the path the cache service maps it to.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Moves the local current index first, then reads the item through the adapter; playback is
     * requested only when the item exists and the service reference is set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                startService(svc);
                // The cached title view is dropped, so updateNowPlayingUi writes the title again.
                trackTitleView = null;
                // This branch runs only with audioService set; when the connection flag is false,
                // the same play intent is also used to bind.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with a LOADED or NOT_LOADED broadcast; the max age limits how old
        // the saved file may be.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.action.LOAD", null, this, Radio195595_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195595_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.action.SAVE", null, this, Radio195595_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195595_playlist.json");
        // The playlist goes to the manager through its static setter before the service is
        // started.
        Radio195595_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // The expander here carries only the path and modes; the manager receives the resource
        // array ids, fills the list, and saves it under the file name loadPlaylist reads. The
        // spinner runs until EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195595_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195595/radio_playlist_586937_236164_195595";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195595_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195595_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195595_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195595_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195595_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195595_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshProgress();
    }

    private void refreshList() {
        // Creates the adapter on first use; later calls only swap its playlist.
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195595));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or to 0 when none is saved.
            int trackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(trackIndex); }
        }

        // Once the service is bound, auto-play starts only when the service is stopped, or paused
        // on a different playlist, and the request is consumed either way.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Sameness is decided by isSamePlaylist, not by identity; the result is false while the
        // service or the list is missing.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: the saved PLAYLIST_MODE, then the playlist's mode, then the service's, then
        // SEQUENTIAL. An unknown saved name makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant for system settings, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasCellularPhone() {
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means no
        // cellular phone.
        TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        } else {
            return false;
        }
    }

    private void updateRefreshProgress() {
        boolean waitingForControl = false;

        // Without a menu item yet, the request is remembered in startProgressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            waitingForControl = true;
        }
        startProgressWhenReady = waitingForControl;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateNowPlayingUi() {
        // Acts only when the service plays this playlist. The title is written only while the view
        // is not yet cached, so the new now-playing text appears after playTrack or onStop drops
        // the view.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // A position of -1 shows "0:00".
                String reportedProgress = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(reportedProgress);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any queued tick is removed before one is posted 1000 ms later, so only
                        // one updater chain runs.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible; commit writes
            // synchronously.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == -1) { itemIndex = 0; }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    // The playback state name and the current index are written only when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the service, to the local playlist and to REPEAT_MODE, which the LOADED
        // broadcast reads back.
        if (audioService != null) { audioService.setRepeatMode(mode); }
        if (playlist != null) { playlist.repeatMode = mode; }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) { showToast(toastMessage); }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Both the local playlist and the service's playlist get the mode, since they may be
        // different objects; PLAYLIST_MODE is read back by getPlaylistMode.
        if (playlist != null) { playlist.shuffleMode = mode; }

        Playlist aPlaylist = null;
        if (audioService != null) { aPlaylist = audioService.getPlaylist(); }
        if (aPlaylist != null) { aPlaylist.shuffleMode = mode; }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) { showToast(toastMessage); }
    }

    /**
     * A named preference file, separate from the activity-private file that getPreferences uses
     * for the list position.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE); }

    private void showToast(String toastMessage) {
        // Null or empty messages are ignored.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Both callers assign playlist = newPlaylist first, so isIdentical compares the
        // service's list with the new one. If they differ and are not even the same list, the
        // service keeps its own list and nothing is handed over. A service with no list at all is
        // given the new one as is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                if (!existingPlaylist.isIdentical(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1 or points at an item other than the one it
                    // plays, the played item is searched for in the new list, first by equality
                    // and then by uri. With no played item the index becomes -1 and is not
                    // applied.
                    int trackIndex = existingPlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(
                            existingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied even when the lists are identical, and
                // then the new list replaces the service's.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the
                // previous list: true when the service has no list or holds the same playlist.
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat comes from the saved REPEAT_MODE, OFF when none is saved. Shuffle comes
                // from getPlaylistMode.
                SharedPreferences prefs = getPrefs();
                String savedRepeat = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode mode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio195595_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A paused service restores the blinking time text.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startProgressBlink();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist when it could not be loaded.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Unlike the loaded case, repeat is always OFF after expanding.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio195595_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist arrived.
                stopRefreshProgress();
            } else if (!"com.renbelix.narodnamuzika.Radio195595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195595.PlaylistManager.broadcast.ERROR".equals(action)) {
                // SAVED broadcasts are ignored, and only ERROR reaches here. ERROR_EXPANDING stops
                // the spinner, the other statuses change nothing, and an unknown status name makes
                // valueOf throw.
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All service broadcasts are ignored unless the service plays this playlist.
            if (!isPlayingThisPlaylist()) { return; }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Paused shows the play button and makes the time text blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    }

                    // Stopped resets the progress and clears the title unless it already shows
                    // no_track.
                    case Stopped: {
                        resetSeekProgress();
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    }

                    // Preparing shows the new title and the pause button at once, with the
                    // progress back at 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                }

                // Rows are redrawn after every state change so each row can reflect the new state.
                RecyclerView.Adapter ad = recyclerView.getAdapter();
                if (ad != null) { ad.notifyDataSetChanged(); }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is used both as seekbar progress and as the time for
                // TimeFormatter.format, so both share one unit.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title does not already show no_track.
                if ((newText != null) && (newText.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }

                setTrackTitle(newText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on storage and the player.
    final class CacheSyncTask extends AsyncTask {
        Radio195595 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Rules per cached track: a downloaded flag without a file is
            // cleared. A DOWNLOADED status without the flag is confirmed or reset to NONE
            // depending on the file. QUEUED tracks are queued again when downloads are allowed.
            // PLAYING or STREAMING on any track but the one the service plays from this list
            // becomes STOPPED.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is done without a playlist and a bound cache service.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one. Every check using isCurrent also requires playingThis, so no
                    // track is treated as playing in that case.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the track the service is playing from this list, the cache
                            // status mirrors the player: STREAMING or PLAYING while playing,
                            // PAUSED while paused, and left alone otherwise.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flag is reconciled with the
                    // files; play states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is passed on to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs every 1000 ms while the service plays, reposting itself through the seek bar or,
     * without one, through the time view; a paused or stopped service ends the chain. A position
     * of -1 shows "0:00".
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the time text between visible and invisible, and only while the time view
     * is known.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * A value of -1 resolves the tint from the toolbar theme's text color, keeping the previous
     * themeColor when no toolbar theme is set; any other value is used as is. The result tints the
     * play, pause and stop icons and colors the title and time text.
     */
    private void applyThemeColors(int percussionColor) {
        int theme = 0;

        if (percussionColor == -1) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                percussionColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = percussionColor;
            } else {
                percussionColor = themeColor;
            }
        } else {
            themeColor = percussionColor;
        }

        // toolbarTextColor becomes the theme's accent color, with themeColor passed as the second
        // argument, or stays themeColor when there is no toolbar theme.
        toolbarTextColor = themeColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
