/*
 * Runs a radio playlist screen: it shows tracks built from resource arrays or loaded and expanded
 * by Radio194811_PlaylistManager, and drives playback through a bound AudioService and caching
 * through a bound AudioCacheService. onStart binds both services and registers three local
 * broadcast receivers; onStop saves, unbinds and unregisters them, so the service fields may be
 * null between those calls. Playlist-manager broadcasts replace the playlist field, reconcile it
 * with the playlist the audio service already holds and refresh the RecyclerView adapter.
 * Audio-service broadcasts update the title, elapsed time, seek bar and play/pause buttons only
 * while the service is playing this playlist. Context-menu actions run a background track-info
 * fetch behind a progress dialog, start cache downloads, or pass a track through write-settings
 * and storage permission steps to SetRingtoneService.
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
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * callback of the PlaylistAdapter created in refreshList, so taps on rows come back into playTrack
 * and context-menu requests into onCreateItemContextMenu.
 */
public class Radio194811 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shown playlist. It is replaced wholesale when the playlist manager reports a load or expand,
     * and swapped for the service's own instance in playerConnection when both describe the same
     * playlist, so other code should read the field each time instead of keeping an old reference.
     */
    private Playlist playlist;
    /**
     * Asks for the first track to be played once both the playlist and the service are available;
     * each place that acts on it clears it again.
     */
    private boolean playOnConnect;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start, -1 meaning
     * none. Whichever of onServiceConnected or refreshList first sees both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the framework asks for the non-configuration instance and cleared again in onPause.
     */
    private boolean configRetained;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour from the toolbar swatch, applied to the control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Starting colours, overwritten by applyToolbarColors from the toolbar theme or from the value
     * the base class passes in.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding is raised before
     * bindService so a repeated onStart does not bind again while a connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection once the cache service connects; onStart binds again only while it is
     * false.
     */
    private boolean audioCacheBound;
    /**
     * Service references taken from the binders in the two connections; they stay null until the
     * callbacks run.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Feature switches for the context menu. With these values only the share entry is added, and
     * the ringtone, notification and alarm groups do nothing in onContextItemSelected.
     */
    private boolean ringtoneSupported = false;
    private boolean notificationSupported = false;
    private boolean alarmSupported = false;
    private boolean shareSupported = true;

    /**
     * Keeps the share action in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Last text passed to setTrackTitle. It is saved and reapplied on recreation, and compared
     * against the no-track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * True when the track arrays must be expanded by the playlist manager service instead of being
     * built directly; it decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Drives the paused-state blink of the elapsed time: each tick applies blinkVisible, then
     * flips it for the next tick. It starts on Paused and on reconnecting to a paused playlist,
     * and stops on Preparing, Playing, Stopped and onStop, each stop also forcing the time view
     * visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the elapsed time between visible and invisible
            if (currentTimeView != null) {
                // The flag holds the visibility for this tick, so the view alternates between
                // visible and invisible on successive ticks.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to post dialog removal and the details dialog after track-info work
     * finishes.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;


    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null value means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the animation then. It is also saved across recreation.
     */
    private boolean refreshInProgress;
    private LocalBroadcastManager localBroadcastManager;

    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheQuery;
    /**
     * Refresh menu item, kept only when needRefresh is true; start and stop of the refresh
     * animation act on it when present.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept; it is set from the expandability of the playlist.
     */
    private boolean needRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Reused by showToast so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast = null;

    // Track info dialog state
    private View trackInfoView;
    /**
     * True while the details dialog is up. Its OK button and cancel clear it, onSaveInstanceState
     * saves it, and onCreate uses it to choose the max age for loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Saved vertical scroll of the details dialog's scroll view, restored by a posted scroll in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text rows of the details dialog, filled by showTrackInfo and read by onPrepareDialog; a null
     * or empty value hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. While it is non-null it is saved with the instance
     * state, and onCreate then treats the recreation as restoring the dialog.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml against a live stream's uri; a stream whose uri equals it is not
     * fetched and shows empty info instead.
     */
    volatile String lastBadHtml;

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACKINFO = 3;

    /**
     * pendingPermRequest holds the REQUEST_* kind and pendingPermType the track index while the
     * permission dialogs and system screens are open; both return to -1 when a flow ends or is
     * declined.
     */
    private int pendingPermRequest = -1;
    private int pendingPermType = -1;

    /**
     * Player type from PodcastPreferences, refreshed on every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * Station index used to name the station in share texts when no track text is available; set
     * from StationNames in onCreate.
     */
    int stationIndex = -1;

    /**
     * Preference key for the first fully visible row, written by savePlaybackState and read by
     * refreshList.
     */
    private static final String LISTINDEX = "listIndex";

    /**
     * Request kinds, used both as runtime permission request codes and as the selector in
     * setTrackAsSound; ringtone maps to sound type 1, notification to 2 and alarm to 4.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194811_activity_title);
    }

    private static String getAnalyticsEventName() {
        // Lowercases the type word and appends "_event", giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in a string-array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class must run first because it sets the content view and toolbar that the
        // lookups below depend on.
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194811_activity_title);

        // Inflates the radio control bar into the music_controls stub; View.NO_ID leaves the
        // inflated root with the id from its own layout. If nothing is inflated the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached; a button absent from the layout
        // just gets no listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter the list's own
        // size, letting it skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve savedInstanceState
        if (stationIndex == -1) {
            // stationIndex starts at -1, so the default station is chosen on the first creation of
            // this object.
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // Restores the details-dialog fields and toolbar flags. A pending fetch (a saved
        // GettingTrackInfo item) also counts as restoring, which changes the max age used when
        // loading below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored title back into the view.
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // See if we need to auto-start
        Intent startIntent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so recreating the screen does not start
        // the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-start of the first track is off at creation; only autoPlayTrack can trigger
        // playback from the intent.
        playOnConnect = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built synchronously from the resource arrays. When the manager is already
        // busy, its broadcast will deliver the playlist and only the spinner is resumed.
        if (!Radio194811_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194811_track_types,
                    R.array.Radio194811_track_files);
            if (playlistExpandable) {
                // When the details dialog is showing or being restored, a max age of 0 is
                // requested instead of 86400000 ms.
                needRefresh = true;
                // Start loading the playlist
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {

                // Non-expandable case: the playlist is built directly from the four resource
                // arrays with automatic expansion, the saved shuffle mode, repeat OFF and this
                // class as owner, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194811/radio_playlist_586937_236164_194811";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio194811_track_files, R.array.Radio194811_track_titles,
                        R.array.Radio194811_track_descriptions, R.array.Radio194811_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; a restored instance already read both
            // flags from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194811_track_types,
                        R.array.Radio194811_track_files);
            }

            // The spinner is resumed only for an expansion, not for a plain load.
            if (Radio194811_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the display rotation member field
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface.ROTATION_* constants.
            displayRotation = display.getRotation();
        }

        // -1 means no explicit colour, so the text colour is taken from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad once the base class signals a delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a preference change made elsewhere applies on return.
        playbackType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and the player type extra; onServiceConnected
        // completes the setup once the binder arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
                    Radio194811.this, AudioService.class);
            audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running; cacheConnection then
        // points it at its cache file.
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null, so it is registered once per start/stop cycle;
        // onStop unregisters and nulls it.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Usually a no-op here because the service connects later; onServiceConnected calls it
        // again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // On return after a stop, an expandable playlist follows the manager's recorded status:
        // EXPANDED starts a new expansion, SAVED reloads the saved file, and other statuses do
        // nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194811_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state each time the screen loses focus.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onStop() {
        // The playlist is saved and both services released here so nothing stays bound while the
        // screen is hidden.
        super.onStop();

        // Save the playlist & playback status
        if (playlistExpandable && !Radio194811_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so no second save is queued beside
            // a running job; an expansion saves its own result because expandPlaylist asks for
            // SAVE_AFTER_EXPANDING.
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) also interrupts the background thread; the task checks isCancelled on
            // each item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the audio service
        if (serviceBound) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }

        // Unregister broadcast receivers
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

        if (currentTimeView != null) {
            // Stops the once-per-second time updates scheduled on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so the next title or seek update looks them up again.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blink again if playback is still paused on return.
        if (blinkHandler != null) {
            // The time view is forced visible so it does not stay hidden mid-blink.
            blinkHandler.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Also clears refreshInProgress, so a pending spinner request is forgotten until a new one
        // is made.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and the pending item dropped so no result arrives for a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; the value itself comes from the base class.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Handle onSaveInstanceState event by saving state of dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys must match those read in onCreate. The dialog's scroll offset is captured only
        // while it is showing and its view exists; otherwise no TrackInfoScrollY is written and
        // onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private boolean isNewBadHtml(String html) {
        // True only for a non-null string that differs from lastBadHtml; null input gives false.
        // Example: with lastBadHtml null, "x" gives true.
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the details dialog each optional row, made of a heading, a divider and a text view,
        // is shown only when its value is non-empty, so one inflated view serves tracks with
        // different data. A missing title falls back to track_has_no_title.
        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : this.getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (value != null) value.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                value = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (value != null) value.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                value = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (value != null) value.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (value != null) value.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                value = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (value != null) {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until the view has been laid out with the new
                        // text, so the saved offset can take effect.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (value != null) value.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACKINFO) {
            // Preparing the progress dialog also starts the fetch. Live streams run StreamInfoTask
            // on the uri, asset items open a file descriptor under the playlist folder for
            // AssetInfoTask, and other items run RemoteInfoTask; each listener hands the result to
            // showTrackInfo, which closes this dialog.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml is not fetched and goes straight
                    // to empty info.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        // Fetch live stream info
                        TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo ti) {
                                // Pass the result to showTrackInfo(..) for rendering
                                showTrackInfo(item, ti);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(cb);
                        // The task is stored so cancelling the progress dialog or onDestroy can
                        // cancel it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                } else {
                    gettingTrackInfoItem = item;
                    TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(StreamInfo ti) {
                            // Pass the result to showTrackInfo(..) for rendering
                            showTrackInfo(item, ti);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(cb);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String aFolder = playlist != null ? playlist.folder : null;
                            String assetPath;
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder opens "a.mp3".
                            if (aFolder != null && !"".equals(aFolder)) {
                                assetPath = aFolder + "/" + url;
                            } else {
                                assetPath = url;
                            }
                            AssetFileDescriptor fd = this.getAssets()
                                    .openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // On failure the pending state is cleared and the dialog removal is
                            // posted so it runs after showDialog has finished showing the dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACKINFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(cb);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, for example after a recreation without one, so the spinner is
                // dismissed at once.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACKINFO:
                // Show track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view; both OK and cancel clear
                // showingTrackInfo.
                final View dialogView = trackInfoView = factory
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(dialogView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }).create();
                break;
            case DIALOG_GETTING_TRACKINFO:
                // Show progress spinner
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch, forgets the pending item and
                // removes the dialog so it is created fresh next time.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACKINFO);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing with Back goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; a single Toast is created lazily and its text
        // replaced on each call.
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void applyToolbarColors(int defaultValue) {

        // Any value other than -1 is used as the text colour directly; -1 reads it from the
        // toolbar theme, and a theme id of 0 means the attribute did not resolve, leaving the
        // colour unchanged.
        if (defaultValue != -1) {
            textColor = defaultValue;
        } else {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }

        // The tint starts as the text colour and becomes the theme's accent colour when the
        // toolbar theme resolves.
        tintColor = textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // SRC_IN recolours the button icons to the text colour while keeping their shapes.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int defaultValue) {

        // A swatch of -1 means no colour was found and the bar keeps its background; defaultValue
        // is passed on to applyToolbarColors either way.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(defaultValue);
    }

    /**
     * ServiceConnection object that binds the audio service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once the bind from onStart or playTrack succeeds, then finishes
        // the link between this screen and the service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the audio service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The binder holds a reference to the service object. serviceBound is set before
            // updatePlaybackUi so the UI update sees a live service.
            serviceBound = true;
            updatePlaybackUi();

            // Restarts the blink that onStop stopped when returning to this playlist while paused.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }

            // Reconciliation: an empty or missing service playlist receives ours; when the service
            // holds the same playlist, its instance wins and our field and adapter switch to it so
            // position and state are shared; a different playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    // Check service playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Service has no playlist, assign ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        boolean sameAsService = playlist.isSamePlaylist(servicePlaylist);
                        if (sameAsService) {
                            // Use service playlist
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // Update list adapter
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A pending autoPlayTrack takes priority over playOnConnect; each is cleared
                    // once acted on, and neither runs without a playlist.
                    if (autoPlayTrack >= 0) {
                        // Start playback
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playOnConnect = false;
                    } else if (playOnConnect) {
                        // Start playback
                        playTrack(0);
                        playOnConnect = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here.
            serviceBound = false;
        }
    };

    /**
     * ServiceConnection object that binds the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // After binding, the service is pointed at the shared cache file and this screen's own
            // cache file is merged into it and deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194811_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Drops the cache query tied to the lost connection.
            cacheQuery = null;
        }
    };

    /**
     * Broadcast receiver for audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Quit if the broadcast is about a different playlist
            if (!isPlayingThisPlaylist()) {
                // Broadcasts from the service are ignored while it plays some other playlist, so
                // this screen never shows another list's progress.
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf needs the STATE extra to hold an exact enum name.
                String stateStr = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing resets the seek bar and time to 0:00, shows the pause button and
                    // takes the title from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true); // show pause button
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        // updatePlaybackUi schedules the once-per-second progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true); // show pause button
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time.
                        updatePlayPauseButtons(false); // show play button
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop drops the cached one. The
                        // title is blanked unless it already shows the no-track text, so a stale
                        // track name does not stay after stopping.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false); // show play button
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Redraws every row so per-row playback indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                // Both branches show the position as time text; only the first also moves the seek
                // bar.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. While the service is stopped, other text
                // becomes an empty title unless the title already shows the no-track string.
                // Example: stopped, title "Song A", new text "Song B" gives "".
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message is ignored.
                String msg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playlist loaded from the saved file.
            if ("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean shouldPlay = false;

                // Only hand the playlist to the service if it has none or already plays ours
                if (audioService != null) {
                    // The comparison uses the old playlist field, before it is replaced below.
                    // shouldPlay stays false without a service, so the service calls further down
                    // only run when it exists.
                    Playlist sp = audioService.getPlaylist();
                    shouldPlay = sp == null || sp.isSamePlaylist(playlist);
                }

                // The loaded playlist comes from a saved file. Repeat is the saved REPEAT_MODE (OFF
                // when none is saved) and shuffle is taken from getShuffleMode.
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                // PLAYLIST_MODE and REPEAT_MODE are written by setShuffleMode and setRepeatMode;
                // valueOf needs the exact enum name stored there.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands over the result through a static holder; null leaves the
                // screen unchanged.
                final Playlist newPlaylist = Radio194811_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore settings set before expand/load
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciles with the service before showing and saving, so the saved file and
                    // the list reflect the service's current track.
                    syncWithServicePlaylist(playlist);

                    // Refresh the on-screen list
                    refreshList();

                    // Update saved playlist
                    savePlaylist();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // No usable saved file, so the list is rebuilt by expansion, whose result arrives
                // later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Unlike LOADED, repeat is forced to OFF instead of read from preferences, the
                // list is not saved here because the expand request asked the manager to save, and
                // the spinner stops even when no playlist arrived.
                boolean shouldPlay = false;

                // Only hand the playlist to the service if it has none or already plays ours
                if (audioService != null) {
                    Playlist sp = audioService.getPlaylist();
                    shouldPlay = sp == null || sp.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Radio194811_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Restore settings set before expand/load
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // Refresh the on-screen list
                    refreshList();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // changes the screen, by stopping the spinner.
                String status = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus psts = PlaylistStatus.valueOf(status);

                    switch (psts) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Make the newly loaded playlist follow the track the audio service is playing
     * and hand it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a playlist. When the service has no playlist,
        // newPlaylist is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers set the field to newPlaylist before calling, so this asks whether
                // the service already holds that very playlist; if so, only the playback state is
                // copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing a different playlist keeps it, and newPlaylist is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item being played;
                    // otherwise that item is searched in the new list, first with indexOf and then
                    // by uri.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Look up the track playing in the audio service
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            // First look for a matching item
                            newIndex = newPlaylist.indexOf(track);
                            if (newIndex == -1) {
                                // If no matching item, look for a matching file name
                                newIndex = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes over the service's playback state so its rows show the
                // right status.
                newPlaylist.playbackState = audioService.getState();
            }
            // The player type is set together with the playlist, as everywhere this screen hands a
            // playlist over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Broadcast receiver for ring tone set service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both result actions are received but leave the screen unchanged.
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handle settings choices
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position and playback state first, then starts a fresh expansion,
            // which also starts the spinner.
            case R.id.refresh:
                // Save track list position and setting
                savePlaybackState();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat entries need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_all:
                // Set repeat all mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                // Set repeat off mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                // Set repeat single mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // The share text uses the service's now-playing text, unless empty or the no-track
            // string, plus the playing item's uri when shareable; with no current service track,
            // the playlist's current item is formatted instead, and the station name fills in when
            // nothing was found.
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;

            // The shuffle choice is stored and applied without a toast.
            case R.id.shuffle_mode_off:
                // Set shuffle off mode
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                // Set shuffle on mode
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a started-service intent using the service's own stop
                    // action.
                    intent = new Intent(audioService.getStopAction(), null, Radio194811.this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {

        // clean up
        trackInfoTask = null;
        // Clearing the pending state first means a recreation from here on does not restart the
        // fetch, since only a non-null item is saved.
        gettingTrackInfoItem = null;

        if (handler != null) {
            // Post so that the progress dialog gets dismissed before the track info dialog is shown
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACKINFO);

                    String title = "";
                    String shoutcast = "";

                    // Lines in the title and status text are joined with the platform line
                    // separator.
                    String internalCrLf = System.getProperty("line.separator");
                    // Stream info counts as missing when it is null or the very object
                    // StreamInfo.empty() returns. The comparison is by reference.
                    if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                        // No stream metadata
                        title = item.title;
                    } else {
                        // Title (could contain linefeed)
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio A" and song title "Tune" give "Radio A",
                            // a blank line, then "Tune".
                            title = item.title + internalCrLf + internalCrLf
                                    + trackInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // A non-zero status is reported as online; the status block then lists
                        // listeners, peak, maximum and bitrate on separate lines.
                        boolean online = trackInfo.status != 0;

                        // Streaming status, listeners and bitrate
                        shoutcast = getString(online ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + internalCrLf
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + internalCrLf
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + internalCrLf
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + internalCrLf
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Save the track info for re-creating the dialog
                    trackInfoTitle = title;
                    // Artist, album and year are blanked so their rows are hidden; the description
                    // comes from the item and the scroll position resets to the top.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the track info dialog
                    showDialog(DIALOG_TRACKINFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void expandPlaylist() {

        // Builds a playlist with the same path, expand mode, shuffle and repeat settings as
        // onCreate, without the resource arrays, and parks it in the manager's static slot; the
        // intent gives the manager the four array ids, the file to save to, and asks it to save
        // after expanding.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194811_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio194811/radio_playlist_586937_236164_194811";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio194811_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194811_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194811_track_titles);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194811_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194811_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194811_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshAnimation();
    }

    private void refreshList() {

        // Nothing to refresh before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as context and as its listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(Radio194811.this, Radio194811.this, Radio194811.this, this.playlist,
                            R.layout.audio_list_row_radio194811));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scrolls back to the row saved by savePlaybackState, or the top when none was saved.
        SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
        if (data != null) {
            int savedIndex = data.getInt(LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A pending autoPlayTrack plays only if the service is stopped or paused on another
            // playlist, so a track already playing here is not restarted; the request is dropped
            // either way. Example: paused on this same playlist gives no playback and
            // autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean playSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending play request there is nothing more to do.
                if (!playOnConnect) {
                    return;
                }
                boolean playSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playSameList)) {
                    playTrack(0);
                }
            }
            playOnConnect = false;
        }

    }

    /**
     * A named preference file, separate from getPreferences(Context.MODE_PRIVATE), which holds the list position and
     * playback state.
     */
    private SharedPreferences getAudioPreferences() {
        // setRepeatMode and setShuffleMode write REPEAT_MODE and PLAYLIST_MODE here; the list
        // position is kept in getPreferences instead.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved JSON file, passing the max age; the outcome arrives at
     * playlistReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {

        // Request the expanded playlist
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.action.LOAD", null, this,
                Radio194811_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194811_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Handle onContextItemSelected event
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id the action, matching the menu.add
        // calls in onCreateItemContextMenu; id -1 goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem ti = playlist.getItem(index);
                    if (ti != null) {
                        boolean isStream = ti.type.isLiveStream();
                        // showDialog then calls onPrepareDialog for the progress dialog, which
                        // starts the fetch for this item.
                        gettingTrackInfoItem = ti;
                        showDialog(DIALOG_GETTING_TRACKINFO);
                    }
                }
                break;
            case 1:
                // Sound actions first need the write-settings right; setTrackAsSound then checks
                // storage permission.
                if (ringtoneSupported) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationSupported) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmSupported) {
                    if (canWriteSettings()) {
                        setTrackAsSound(REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;
            case 4:
                // Share builds the text from the selected row, falling back to the station name
                // when that text is empty; a missing playlist or item shows an error toast
                // instead.
                if (shareSupported) {
                    String shareMessage = "";
                    boolean error = false;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem ti = playlist.getItem(index);
                        if (ti != null) {
                            shareMessage = buildNowPlayingText(ti);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                        } else {
                            error = true;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        error = true;
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (!error) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    // Download and play: the cache service gets a PendingIntent that starts
                    // AudioService with PLAY for this index and playlist, plus a nested
                    // PendingIntent that reloads the saved playlist file. Each PendingIntent gets
                    // its own request code from IdGenerator, so they do not replace each other.
                    AudioItem ti = playlist.getItem(index);
                    if (ti != null && ti.isDownloadable() && !ti.type.isLiveStream()) {
                        // Intent the cache service sends when the file has been cached
                        int requestCode = IdGenerator.next();
                        Playlist curPlaylist = playlist;

                        String title = ti.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (curPlaylist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio194811_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }

                        // Pass the playlist load intent as a pending intent to the playIntent
                        Intent loadIntent = Radio194811_PlaylistManager.createLoadIntent(this,
                                "Radio194811_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        // Create the pending intent for the AudioCacheService
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the same
                            // autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(ti.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", ti.uri);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Cache item
                if (playlist != null) {
                    // Queues a download only, with no autoplay; live streams and items that are
                    // not downloadable are skipped.
                    AudioItem ti = playlist.getItem(index);
                    if (ti != null && ti.isDownloadable() && !ti.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(ti.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", ti.uri);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel caching
                if (playlist != null && audioCacheService != null) {
                    AudioItem ti = playlist.getItem(index);
                    if (ti != null) {
                        audioCacheService.cancelDownload(ti.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Make item current and play
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when the service holds this playlist and the
                    // selected row is its current item.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }
                }
                break;
            case 18:
                // Stop and clear progress
                if (audioService != null && playlist != null) {
                    // Stops playback when the row is the current one, and resets the row's saved
                    // progress to 0 whenever the cache service is bound; the list redraws only
                    // when something changed.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean refresh = false;
                    if (isCurrent && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String fileName = playlist.getUri(index);
                            audioCacheService.setProgress(fileName, 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        String fileName = playlist.getUri(index);
                        audioCacheService.setProgress(fileName, 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    // Deletes the cached copy through the bound service, or by a DELETE intent
                    // when it is not bound.
                    AudioItem ti = playlist.getItem(index);
                    if (ti != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(ti.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", ti.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private String buildNowPlayingText(AudioItem ti) {
        // Formats "title (artist, album, year)", skipping empty parts, then appends a shareable
        // uri. Example: title "T", artist "A", year "Y", no album gives "T (A, Y)". Without a
        // title the uri alone is used; the result is wrapped in the listening_to string.
        String name = "";
        if (ti != null) {

            // Get the text to share
            String trackName = ti.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = ti.artist;
                String album = ti.album;
                String year = ti.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                name = trackName;
                if (ti.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += ti.uri;
                }
            } else if (ti.uri != null && ti.uri.length() > 0) {
                name = ti.uri;
            }
        }

        return getString(R.string.listening_to, name);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0. commit writes
            // synchronously, so the values are on disk before onPause returns.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences data = getPreferences(Context.MODE_PRIVATE);
            if (data != null) {
                SharedPreferences.Editor editor = data.edit();
                if (editor != null) {
                    editor.putInt(LISTINDEX, firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handle onCreateOptionsMenu event
     */
    @Override
    public boolean onCreateOptionsMenu(Menu theMenu) {
        // The share item is shown as an action when there is room, or removed. The refresh item is
        // kept only when needRefresh is true, and a spinner requested earlier starts now that the
        // item exists.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, theMenu);

        // Change drawable of the share menu item, if needed
        if (shareMenuVisible) {
            MenuItem item = theMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            theMenu.removeItem(R.id.share);
        }
        // Save the refresh menu item, or remove if not enabled
        if (needRefresh) {
            refreshMenuItem = theMenu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            theMenu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, theMenu, false);
    }

    /**
     * Handle onPrepareOptionsMenu event
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Leaves the menu as the base class prepares it.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int selectedPosition) {
        // Group ids encode the action and item ids the position, read back in
        // onContextItemSelected; an invalid position gives an empty menu, and the ringtone entry
        // also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(selectedPosition)) {
            AudioItem ti = playlist.getItem(selectedPosition);
            if (ti != null) {
                menu.setHeaderTitle(ti.title);
                menu.add(6, selectedPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneSupported && hasTelephony()) {
                menu.add(1,
                        selectedPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSupported) {
                menu.add(2,
                        selectedPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSupported) {
                menu.add(3,
                        selectedPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareSupported) {
                menu.add(4,
                        selectedPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean canWriteSettings() {
        boolean allowed = false;
        // Settings.System.canWrite exists from API 23 (M); below that the write-settings right is
        // granted at install, so the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }
        return allowed;
    }

    private void requestWriteSettingsPermission(int type, int trackNum) {
        // Stores kind and index, then asks the user; OK opens the system write-settings screen for
        // this package with request code 50, continued in onActivityResult. Declining or
        // cancelling clears both values.
        pendingPermRequest = type;
        pendingPermType = trackNum;
        showChoiceDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen, a granted right continues the stored request in
        // setTrackAsSound, which checks storage permission next; otherwise both pending values are
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermType != -1) {
                    setTrackAsSound(pendingPermRequest, pendingPermType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request codes are the REQUEST_* kinds sent from setTrackAsSound; on a grant the stored
        // index is used with sound type 1, 2 or 4. Pending values are cleared whatever the result.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermType, 1);
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermType, 2);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a
        // device without a phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handle onClick event for play/pause/stop/prev/next buttons
     */
    @Override
    public void onClick(View view) {
        Intent audioIntent;
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service, then asks it to play the playlist's current
            // index, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause play
                if (audioService != null) {
                    audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // Check if the current playlist is active
                if (isPlayingThisPlaylist()) {
                    // Move the audio service back
                    audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    // Move now playing track, but don't start playing.  User must
                    // press play button to start playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Check if the current playlist is active
                if (isPlayingThisPlaylist()) {
                    // Forward audio service
                    audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    // Move now playing track, but don't start playing.
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode sm = getShuffleMode();
                if (sm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without
                // a playlist it counts as OFF, so the first tap chooses ONE_TRACK.
                Playlist.RepeatMode rm = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatOption, String statusMessage) {
        // Applies the mode to the service and the playlist and persists REPEAT_MODE, which the
        // PLAYLIST_LOADED handler reads back; a null or empty message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatOption);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatOption;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatOption.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleOption, String statusMessage) {
        // Updates both our playlist and the service's, which may be the same object, and persists
        // PLAYLIST_MODE, which getShuffleMode prefers over any playlist value.
        if (playlist != null) {
            playlist.shuffleMode = shuffleOption;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleOption;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleOption.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either the service or the playlist is missing, or when the service holds a
        // different playlist.
        boolean result = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of lookup: the saved preference, then our playlist, then the service, then
        // SEQUENTIAL. A saved value must be an exact enum name for valueOf.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void setCurrentTimeText(String timeText) {
        // The view is found lazily and cached; the call does nothing when the layout lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so it can still be saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updatePlaybackUi() {
        // Acts only while the service plays this playlist. The title is read only when
        // trackTitleView is unset, as after onStop or playTrack. Position -1 shows 0:00. While
        // playing, one progress tick is scheduled a second ahead after removing any earlier one,
        // so ticks do not pile up.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                int position;
                // Update the play time
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Call update time progress runnable
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing, on the seek bar when present and
     * otherwise on the time view, so updates end when playback stops; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        // Update the progress bar
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Update the play time
                    position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Call update time progress runnable
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying;
        // The pause button shows only when playing is true and the service plays this playlist;
        // otherwise the play button shows, so at most one of the two is visible.
        if (playing && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play the tapped list item
     */
    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int trackIndex) {
        // Sets the index on our playlist first, then reads the item through the adapter; without
        // an item or a service nothing is sent. The title view reference is dropped so
        // updatePlaybackUi re-reads the now-playing text. If the service is not bound yet, the
        // same intent is used to bind and onServiceConnected updates the screen.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, Radio194811.this, audioService.getClass());
            audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackAsSound(int type, int trackNum) {
        // Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted: if not, shows a
        // rationale dialog first or asks directly with the kind as request code, the answer
        // arriving in onRequestPermissionsResult; if granted, maps the kind to sound type 1, 2 or
        // 4 and clears the pending values.
        pendingPermRequest = type;
        pendingPermType = trackNum;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio194811.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio194811.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case REQUEST_RINGTONE:
                    setItemAsSound(trackNum, 1);
                    break;
                case REQUEST_NOTIFICATION:
                    setItemAsSound(trackNum, 2);
                    break;
                case REQUEST_ALARM:
                    setItemAsSound(trackNum, 4);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    private void setItemAsSound(int index, int type) {
        // Start ringtone service and inform user
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Only types 1, 2 and 4 are valid; any other value throws IllegalArgumentException.
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private boolean isCachedFileAvailable(String path) {
        // False without a bound cache service or with a null or empty path; otherwise checks that
        // the file at the path the service resolves exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with files on disk and with
     * what the service is playing. It returns true when any entry changed so onPostExecute redraws
     * the list, and it checks isCancelled on each item so onStop's cancel ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean invalidate = false;
            if (playlist != null && audioCacheService != null) {

                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Outside the service's playlist, items are compared against
                    // AudioItem.empty(), so isSameAs matches none of them as current.
                    AudioItem currentItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int currentTrackNum = playlist.size();
                    for (int i = 0; i < currentTrackNum; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);
                                // An entry marked downloaded loses the flag when its file is
                                // missing. A DOWNLOADED state without
                                // the flag gets the flag if the file exists, and otherwise falls
                                // back to NONE.
                                if (cacheItem.downloaded) {
                                    boolean avail = isCachedFileAvailable(cacheItem.fileName);
                                    if (!avail) {
                                        audioCacheService.setDownloaded(key, false);
                                        invalidate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean avail = isCachedFileAvailable(cacheItem.fileName);
                                    if (avail) {
                                        audioCacheService.setDownloaded(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    invalidate = true;
                                }
                                // QUEUED entries are re-queued only when downloads are allowed and
                                // the item is downloadable and not a stream; PLAYING or STREAMING
                                // entries that are not the service's current item become STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    boolean allow = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                                    if (allow) {
                                        audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !isCurrentItem) {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        invalidate = true;
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (isCurrentList && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    audioCacheService.setStatus(key, state);
                                    invalidate = true;
                                } else if (audioService.isPaused()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                    audioCacheService.setStatus(key, state);
                                    invalidate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, since there is no playing item
                    // to compare against.
                    int currentTrackNum = playlist.size();
                    for (int i = 0; i < currentTrackNum; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean avail = isCachedFileAvailable(cacheItem.fileName);
                                    if (!avail) {
                                        audioCacheService.setDownloaded(key, false);
                                        invalidate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean avail = isCachedFileAvailable(cacheItem.fileName);
                                    if (avail) {
                                        audioCacheService.setDownloaded(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    invalidate = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cService = audioCacheService;
            }
            return new Boolean(invalidate);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled and some entry changed.
            if (!isCancelled() && result) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Start refresh animation in action bar
     */
    private void startRefreshAnimation() {
        // Before the menu item exists the request is kept in refreshInProgress for
        // onCreateOptionsMenu; otherwise the action view is expanded and the flag cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Stop refresh animation in action bar
     */
    private void stopRefreshAnimation() {
        // The flag is cleared even when there is no menu item, so a later menu creation does not
        // start the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void savePlaylist() {

        // Make sure the last saved playlist is updated with the current state
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194811.PlaylistManager.action.SAVE", null, this,
                Radio194811_PlaylistManager.class);
        // The playlist goes into the manager's static slot before startService, since the intent
        // carries only the file name.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194811_playlist.json");
        Radio194811_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
