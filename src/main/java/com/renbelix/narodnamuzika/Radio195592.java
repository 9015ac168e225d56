/*
 * Shows one radio playlist and drives its playback through a bound AudioService, with download
 * state kept by a bound AudioCacheService. onCreate builds the playlist from resource arrays at
 * once or, when they need expanding, asks the Radio195592_PlaylistManager service, whose result
 * returns as a local broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, onStop releases them, and onServiceConnected reconciles this playlist
 * with the service's. Buttons, row taps and row context menus become service intents or calls,
 * while AudioServiceReceiver and a one-second poll keep the title, the time and the play or pause
 * buttons current.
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
 * The adapter created in setupList is handed this activity in three argument slots. Row taps reach
 * onItemClick and row menus reach onCreateItemContextMenu through the two PlaylistAdapter
 * interfaces, while onClick serves the control buttons.
 */
public class Radio195592 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    int stationIndex = -1;
    /**
     * Last palette color received by onToolbarSwatchReady; it becomes the background of the music
     * controls and is kept when a later swatch is -1.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle, kept even when the title view is missing.
     * It survives rotation through the StatusText bundle key and is compared with the no_track
     * string when playback stops or the now-playing text changes.
     */
    private String statusText;
    private static boolean enabledByDefault = true;
    /**
     * Request code and row index of a sound-setting request that is waiting on the write-settings
     * screen or the storage permission dialog. -1 in both means nothing is pending, and the
     * cancel, denial and completion paths shown here put both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * existing toast rather than creating another one.
     */
    private Toast toast = null;
    /**
     * Color applied to the play, pause and stop icons and to the title and time labels;
     * applyThemeColors replaces this default from the toolbar theme or from the swatch text color.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Accent color derived in applyThemeColors from the toolbar theme, with textColor as its
     * fallback.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still point
     * at the service from the previous binding.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and the unbind in onStop. serviceBinding
     * marks a bindService call already issued, so onStart does not bind a second time before the
     * connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null exactly while it is registered with localBroadcast: onStart
     * creates and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cache service instance from the cache binding; cacheBound mirrors whether that binding is
     * held. The download, enqueue and delete menu actions fall back to starting AudioCacheService
     * with an intent when the instance is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Flags that decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; showShareAction instead controls the share item in the
     * options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink runnable applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * track info callbacks run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none. It is consumed
     * once, by onServiceConnected or setupList, whichever has both the playlist and the service
     * first, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the audio service. Besides recording the instance it syncs the two playlists
     * and starts any pending automatic playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is the app's own ServiceBinder, so the running AudioService instance is
            // taken straight from its serviceRef.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist sync below, using the activity's
            // current playlist to decide whether the service is playing this list.
            refreshPlaybackUi();
            // onStop stops the blinker, so a reconnect while this playlist is paused starts it
            // again.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // A non-empty service playlist matching this one replaces the activity's instance, so
            // both share one current index and state. A missing or empty service playlist receives
            // the activity's. A non-empty service playlist of another list is left alone, and
            // playlist keeps its own.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(svcList);
                    if (samePlaylist) {
                        playlist = svcList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack wins over startPlayOnReady, and both are cleared afterwards so a
                // later reconnect does not start playback again. Example: launched with
                // AutoPlayTrack 3, the first connection plays track 3 and leaves autoPlayTrack at
                // -1. If playlist is still null here, both stay set for setupList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayOnReady = false;
                } else if (startPlayOnReady) {
                    playTrack(0);
                    startPlayOnReady = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // Once bound, the cache service is pointed at the shared audio_cache.dat file and
            // given this activity's own cache file name for mergeAndDeleteCache.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195592_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheConnection is dropped together with the binding.
            cacheConnection = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time label has been found. After applying the current
            // visibility it flips blinkVisible, so successive runs alternate between visible and
            // invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and reposts itself after 1000 ms only while the
     * service reports playing, so the chain ends on its own after a pause or stop.
     * refreshPlaybackUi starts it and onStop removes it.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The label then shows 0:00,
                    // while the seek bar still receives -1 as its progress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(updateProgressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the label is updated. setCurrentTimeText has already
                // looked up currentTimeView by this point, and the repost goes through that view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(updateProgressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * A toolbarColor of -1 means no explicit color: the text color then comes from the
     * toolbar_theme attribute and stays unchanged when that attribute is absent. Any other value
     * is used as the text color directly. onCreate passes -1 and onToolbarSwatchReady passes the
     * swatch text color.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = toolbarColor;
        }
        // tintColor starts equal to textColor and becomes the themed accent only when
        // toolbar_theme resolves.
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        // Each control is looked up again rather than read from the cached fields, and any missing
        // view is skipped.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Lower-cases the activity type, so the result is radio_event.
     */
    private static String getEventName() {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    /**
     * Static, so all instances of this screen share one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * True when the track resource arrays must be expanded by Radio195592_PlaylistManager instead
     * of being built directly. It is saved across rotation and decides whether onStop saves and
     * onRestart reloads the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both the playlist and the service are ready. onCreate clears
     * it, and onServiceConnected and setupList consume it.
     */
    private boolean startPlayOnReady;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when the activity is kept across a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * View inflated for the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, applied by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. An empty or null value hides that section, and each is saved
     * in and restored from the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null while the progress dialog is up and is
     * saved as a parcelable, so a rotation can resume the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by isNewHtml: when a live stream's URL equals it, the fetch is skipped
     * and empty stream info is shown. Volatile, so a write on one thread is seen by reads on
     * others.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be visible. Its OK button and cancel clear it, and it is
     * restored from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It can be replaced by the service's instance in
     * onServiceConnected or by the manager's in PlaylistManagerReceiver, so code holding an older
     * reference may hold a different object.
     */
    private Playlist playlist;
    private CacheLoader cacheConnection;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * seekBar and trackTitleView are nulled in onStop and looked up again lazily. A null
     * trackTitleView also tells refreshPlaybackUi to write the title again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Found in onCreate, and looked up again by updatePlayPauseButtons if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refresh item from the inflated options menu, or null when the menu is not built yet or the
     * refresh action was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when a refresh spinner was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts it once the item is there.
     */
    private boolean refreshSpinning;

    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Codes 1 to 3 go to ActivityCompat.requestPermissions and into pendingRequestCode, and
     * onRequestPermissionsResult maps them to sound types 1, 2 and 4. Code 50 identifies the
     * system write-settings screen in onActivityResult.
     */
    final static int FILE_PERMISSION_FOR_RINGTONE = 1;
    final static int FILE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    final static int FILE_PERMISSION_FOR_ALARM_SOUND = 3;
    private final static int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Ids for the managed showDialog mechanism: DIALOG_TRACK_INFO shows the details, and
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the fetch.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu stores the action in the group id and the
     * row index in the item id, and onContextItemSelected switches on the group.
     */
    private final static int CONTEXT_MENU_RINGTONE = 1;
    private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private final static int CONTEXT_MENU_ALARM_SOUND = 3;
    private final static int CONTEXT_MENU_SHARE = 4;
    private final static int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private final static int CONTEXT_MENU_ENQUEUE_DOWNLOAD_AND_PLAY = 11;
    private final static int CONTEXT_MENU_ENQUEUE_DOWNLOAD = 12;
    private final static int CONTEXT_MENU_ENQUEUE_CANCEL = 13;
    private final static int CONTEXT_MENU_PLAY = 14;
    private final static int CONTEXT_MENU_GOTO_TRACK = 15;
    private final static int CONTEXT_MENU_PAUSE = 16;
    private final static int CONTEXT_MENU_STOP = 17;
    private final static int CONTEXT_MENU_RESET_PROGRESS = 18;
    private final static int CONTEXT_MENU_ENQUEUE_DELETE = 19;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int titleRes = R.string.Radio195592_activity_title;
        return getString(titleRes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared ParentChecker whether the parent named material can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        String parent = "material";
        return parentChecker.isReachable(this, parent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns false for null and for a value equal to lastBadHtml, and true otherwise. Example:
     * with lastBadHtml null, any non-null URL counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist file, passing maxAgeMillis as
     * the accepted age; callers pass 0 or one day (1000 * 60 * 60 * 24 = 86,400,000 ms). The
     * outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, as PLAYLIST_NOT_LOADED (which
     * triggers expandPlaylist), or as ERROR.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String filename = "Radio195592_playlist.json";
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio195592.PlaylistManager.action.LOAD",
                null, this, Radio195592_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The controls and the list must exist before state restoration calls setTrackTitle and before
     * setupList attaches the adapter. The instance state is read before the playlist branch
     * because it decides the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);
        // extras is the saved instance state, not the launching intent's extras, and it is null on
        // a fresh launch.
        Bundle extras = savedInstanceState;

        localBroadcast = LocalBroadcastManager.getInstance(this);

        int toolbarTitleRes = R.string.Radio195592_activity_title;

        this.setToolbarTitle(toolbarTitleRes);

        // Replaces the music_controls stub with the radio_controls layout. An inflated id of -1
        // (View.NO_ID) keeps the id of the layout's root view.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            int layoutRes = R.layout.radio_controls;

            viewStub.setLayoutResource(layoutRes);
            int inflatedId = -1;

            viewStub.setInflatedId(inflatedId);
            View view = viewStub.inflate();

            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only for controls present in the inflated layout.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        this.stopButton = (ImageButton) findViewById(R.id.stop);
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, so it can skip relaying out the list container.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means no station index has been chosen yet. The chosen value is also passed to
        // StationNames.getName for the share fallback.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // restoringTrackInfo is true when the info dialog was showing or a fetch was in progress.
        // In that case the playlist is loaded below with a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (extras != null) {
            showingTrackInfo = extras.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // These keys are the same strings written in onSaveInstanceState, so renaming one side
            // breaks restoration.
            lastBadHtml = extras.getString("LastBad7Html");
            trackInfoItem = (AudioItem) extras.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = extras.getString("TrackInfoTitle");
            trackInfoAlbum = extras.getString("TrackInfoAlbum");
            trackInfoArtist = extras.getString("TrackInfoArtist");
            trackInfoYear = extras.getString("TrackInfoYear");
            trackInfoShoutcast = extras.getString("TrackInfoShoutcast");
            trackInfoDescription = extras.getString("TrackInfoDescription");
            trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);
            statusText = extras.getString("StatusText");
            // Restored status text is written back to the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The StartProgressWhenActionReady key carries refreshSpinning.
            refreshSpinning = extras.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = extras.getBoolean("NeedRefreshAction");
            playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // Read only on a fresh launch. After rotation savedInstanceState is non-null, so the same
        // AutoPlayTrack extra does not start playback a second time.
        if (intent != null && savedInstanceState == null) {
            String name = "AutoPlayTrack";
            int defaultValue = -1;

            autoPlayTrack = intent.getIntExtra(name, defaultValue);
            String fromNotificationName = "fromNotification";
            boolean fromNotification = intent.getBooleanExtra(fromNotificationName, false);
        }

        startPlayOnReady = false;

        // If the manager is already loading or expanding, no second request is sent. The playlist
        // arrives later through PlaylistManagerReceiver, and the spinner is shown only for an
        // expansion.
        boolean isBusy = Radio195592_PlaylistManager.isLoadingOrExpanding(this);
        if (!isBusy) {
            // Expandable resource arrays go through the manager service asynchronously; other
            // arrays become a playlist right here, and the list is shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195592_track_types, R.array.Radio195592_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is one day on a normal launch and 0 when the info dialog or its fetch is
                // being restored.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 1000 * 60 * 60 * 24;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // Builds the playlist synchronously from the four resource arrays, with automatic
                // expansion, the saved shuffle mode and repeat off. ownerClassName ties it to this
                // activity's class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String name = "Radio195592/radio_playlist_586937_236164_195592";

                expander.path = name;
                int typesResId = R.array.Radio195592_track_types;
                int filesResId = R.array.Radio195592_track_files;
                int titlesResId = R.array.Radio195592_track_titles;
                int descriptionsResId = R.array.Radio195592_track_descriptions;
                expander = expander.withResources(this, filesResId, titlesResId, descriptionsResId, typesResId);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                expander.shuffleMode = shuffleMode;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        } else {
            // With no saved state the flags are recomputed from the resources; with saved state
            // they were already restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio195592_track_types, R.array.Radio195592_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio195592_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        int streamType = AudioManager.STREAM_MUSIC;

        setVolumeControlStream(streamType);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // If no display is returned, the rotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colors until a swatch arrives in onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs on their first showDialog. Later showDialog calls reuse them and only
     * onPrepareDialog runs, unless removeDialog has dropped them. Any other id goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Context context;
        ProgressDialog dialog;
        int messageRes;

        if (id != DIALOG_TRACK_INFO) {
            if (id == DIALOG_GETTING_TRACK_INFO) {
                context = this;
                dialog = new ProgressDialog(context);

                messageRes = R.string.getting_track_info;
                CharSequence text = getString(messageRes);

                dialog.setMessage(text);
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the pending item and
                // removes the dialog, so the next request builds a fresh one.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                dialog.setOnCancelListener(listener);
                return dialog;
            }
        } else {
            Dialog alertDialog;

            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            LayoutInflater inflater = LayoutInflater.from(this);
            int layout = R.layout.audio_track_info;
            trackInfoView = inflater.inflate(layout, null);
            context = this;
            int titleRes = R.string.track_info_dialog_title;
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context).setTitle(titleRes).setView(trackInfoView);
            // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not shown again
            // after rotation.
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            };
            android.support.v7.app.AlertDialog.Builder dialogBuilder = builder.setPositiveButton(R.string.ok, onClickListener);
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            };
            dialogBuilder = dialogBuilder.setOnCancelListener(cancelListener);
            alertDialog = dialogBuilder.create();
            return alertDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * When showShareAction is set, the share item is forced into the toolbar with the share icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is true, and a
     * spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater menuInflater = getMenuInflater();
        int menuRes = R.menu.radio_list_options_menu;
        menuInflater.inflate(menuRes, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                int showAction = MenuItem.SHOW_AS_ACTION_ALWAYS;

                item.setShowAsAction(showAction);
            }
            if (item != null) {
                int showAs = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(showAs);
                int iconRes = R.drawable.ic_share_black_24dp;
                item.setIcon(iconRes);
            }
        } else {
            int shareId = R.id.share;
            menu.removeItem(shareId);
        }

        if (needRefreshAction) {
            int refreshId = R.id.refresh;
            refreshMenuItem = menu.findItem(refreshId);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            int refreshId = R.id.refresh;
            menu.removeItem(refreshId);
        }

        // The superclass overload receives the inflater and the menu after this class has adjusted
        // the items.
        result = super.onCreateOptionsMenu(menuInflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        // The content ad is reloaded into the same layout onCreate used.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its result does not arrive after the activity is
        // gone, and the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here set result to true. Anything left false, including the shuffle items, is
     * passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saves the list position first, then asks the manager to rebuild the playlist from
            // resources and shows the spinner.
            case R.id.refresh: {
                savePrefs();
                expandPlaylist();
                String eventName = getEventName();
                String value = getActivityTitleForAnalytics();

                result = true;
                break;
            }
            // Share text comes from, in order, the service's now-playing text plus a shareable
            // URI, then the activity playlist's current item through buildNowPlayingText, and
            // finally the station name from StationNames. Example: now-playing text Song with a
            // shareable URI U gives listening_to applied to Song, followed by a space and U.
            case R.id.share: {
                String textToShare = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // A blank title and the no_track placeholder are not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        int stringRes = R.string.listening_to;
                        textToShare = getString(stringRes, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean showUri = currentItem.hasShareableUri();
                        if (showUri) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text here means neither source gave anything, so the station chosen in
                // onCreate is used.
                if (textToShare.length() == 0) {
                    int stringRes = R.string.listening_to;
                    String stationName = StationNames.getName(this, stationIndex);
                    textToShare = getString(stringRes, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String extraKey = Intent.EXTRA_TEXT;

                intent.putExtra(extraKey, textToShare);
                startActivity(intent);
                result = true;
                break;
            }
            // Shuffle items pass a null message, so no toast is shown, and they leave result false
            // so the superclass also sees the item.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = null;
                setShuffleMode(newMode, message);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                String message = null;
                setShuffleMode(newMode, message);
                result = false;
                break;
            }
            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = null;
                    setRepeatMode(repeatMode, message);
                    result = true;
                }
                break;
            // Stop is sent as an intent carrying the service's stop action rather than as a direct
            // call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * List position and playback state are saved on each pause, and the retain flag set by
     * onRetainCustomNonConfigurationInstance is reset.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePrefs();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the view from the trackInfo fields each time it is shown; for the
     * progress dialog, starts the matching fetch task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // A missing or empty title shows the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = "";
                    title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        int titleRes = R.string.track_has_no_title;
                        title = getString(titleRes);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistTrackLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section follows the same rule: a non-empty value shows the heading, the
                // divider line and the text, and an empty or null value hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        int vis = View.VISIBLE;
                        artistHeading.setVisibility(vis);
                    }
                    if (artistTrackLine != null) {
                        int vis = View.VISIBLE;
                        artistTrackLine.setVisibility(vis);
                    }
                    if (artistText != null) {
                        String text = "";
                        text = trackInfoArtist;
                        artistText.setText(text);
                        int vis = View.VISIBLE;
                        artistText.setVisibility(vis);
                    }
                } else {
                    if (artistHeading != null) {
                        int vis = View.GONE;
                        artistHeading.setVisibility(vis);
                    }
                    if (artistTrackLine != null) {
                        int vis = View.GONE;
                        artistTrackLine.setVisibility(vis);
                    }
                    if (artistText != null) {
                        int vis = View.GONE;
                        artistText.setVisibility(vis);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumTrackLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        int vis = View.VISIBLE;
                        albumHeading.setVisibility(vis);
                    }
                    if (albumTrackLine != null) {
                        int vis = View.VISIBLE;
                        albumTrackLine.setVisibility(vis);
                    }
                    if (albumText != null) {
                        String text = "";
                        text = trackInfoAlbum;
                        albumText.setText(text);
                        int vis = View.VISIBLE;
                        albumText.setVisibility(vis);
                    }
                } else {
                    if (albumHeading != null) {
                        int vis = View.GONE;
                        albumHeading.setVisibility(vis);
                    }
                    if (albumTrackLine != null) {
                        int vis = View.GONE;
                        albumTrackLine.setVisibility(vis);
                    }
                    if (albumText != null) {
                        int vis = View.GONE;
                        albumText.setVisibility(vis);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearTrackLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        int vis = View.VISIBLE;
                        yearHeading.setVisibility(vis);
                    }
                    if (yearTrackLine != null) {
                        int vis = View.VISIBLE;
                        yearTrackLine.setVisibility(vis);
                    }
                    if (yearText != null) {
                        String text = "";
                        text = trackInfoYear;
                        yearText.setText(text);
                        int vis = View.VISIBLE;
                        yearText.setVisibility(vis);
                    }
                } else {
                    if (yearHeading != null) {
                        int vis = View.GONE;
                        yearHeading.setVisibility(vis);
                    }
                    if (yearTrackLine != null) {
                        int vis = View.GONE;
                        yearTrackLine.setVisibility(vis);
                    }
                    if (yearText != null) {
                        int vis = View.GONE;
                        yearText.setVisibility(vis);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastTrackLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        int vis = View.VISIBLE;
                        shoutcastHeading.setVisibility(vis);
                    }
                    if (shoutcastTrackLine != null) {
                        int vis = View.VISIBLE;
                        shoutcastTrackLine.setVisibility(vis);
                    }
                    if (shoutcastText != null) {
                        String text = "";
                        text = trackInfoShoutcast;
                        shoutcastText.setText(text);
                        int vis = View.VISIBLE;
                        shoutcastText.setVisibility(vis);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        int vis = View.GONE;
                        shoutcastHeading.setVisibility(vis);
                    }
                    if (shoutcastTrackLine != null) {
                        int vis = View.GONE;
                        shoutcastTrackLine.setVisibility(vis);
                    }
                    if (shoutcastText != null) {
                        int vis = View.GONE;
                        shoutcastText.setVisibility(vis);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTrackLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        int vis = View.VISIBLE;
                        descriptionHeading.setVisibility(vis);
                    }
                    if (descriptionTrackLine != null) {
                        int vis = View.VISIBLE;
                        descriptionTrackLine.setVisibility(vis);
                    }
                    if (descriptionText != null) {
                        String text = "";
                        text = trackInfoDescription;
                        descriptionText.setText(text);
                        int vis = View.VISIBLE;
                        descriptionText.setVisibility(vis);
                        // The saved scroll offset is applied in a post, after the dialog content
                        // has been laid out. showTrackInfo resets it to 0 for a newly fetched
                        // track.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable action;
                            action = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(action);
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        int vis = View.GONE;
                        descriptionHeading.setVisibility(vis);
                    }
                    if (descriptionTrackLine != null) {
                        int vis = View.GONE;
                        descriptionTrackLine.setVisibility(vis);
                    }
                    if (descriptionText != null) {
                        int vis = View.GONE;
                        descriptionText.setVisibility(vis);
                    }
                }
            }
        } else {
            // Chooses the fetch by item kind: live streams read stream info from their URL, asset
            // tracks read from the packaged file, and other tracks read from their URI. Each
            // listener routes the result to showTrackInfo.
            if (id == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream URL equal to lastBadHtml is not fetched. The dialog opens at
                    // once with StreamInfo.empty(), which fillTrackInfo treats as no stream data.
                    if (item.type.isLiveStream()) {
                        String url;
                        url = item.uri;
                        if (isNewHtml(url)) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{url});
                        } else {
                            StreamInfo trackInfo = StreamInfo.empty();
                            showTrackInfo(item, trackInfo);
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        // Asset paths are prefixed with the playlist folder when one is set.
                        // Example: folder radio and uri a.mp3 open radio/a.mp3, while a null or
                        // empty folder opens a.mp3 as it is.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            String url = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            boolean useSub = true;
                            if (audioFolder == null || audioFolder.equals("")) {
                                useSub = false;
                            }
                            if (useSub) {
                                url = audioFolder + "/" + url;
                            }
                            try {
                                AssetFileDescriptor fd;
                                fd = getAssets().openFd(url);
                                AssetFileDescriptor[] fds;
                                fds = new AssetFileDescriptor[1];
                                fds[0] = fd;
                                assetTask.execute(fds);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio195592.this, R.string.error_getting_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch. The dialog removal and the
                    // error toast are posted, so they run after this preparation has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio195592.this, R.string.error_getting_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Maps the request code to the sound type (1 ringtone, 2 notification, 4 alarm, as in
     * getSoundTypeName) and sets the pending track when the first permission was granted; a denial
     * or an empty result does nothing. The pending fields are reset afterwards for every code,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case FILE_PERMISSION_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case FILE_PERMISSION_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case FILE_PERMISSION_FOR_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only: an EXPANDED status triggers a fresh expansion, and SAVED
     * triggers a load of the saved file with a one-day max age. Other statuses leave the playlist
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus pl_st;
            pl_st = Radio195592_PlaylistManager.readStatus(this);
            if (pl_st == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pl_st == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records that the activity is kept across a configuration change; the superclass still
     * supplies the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate restores, under the same keys. The scroll offset is read from the
     * dialog only while it is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                String key = "TrackInfoScrollY";
                bundle.putInt(key, trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services and registers the three local receivers unless that is
     * already done, then refreshes the controls. audioService may still hold the instance from an
     * earlier binding here, so that refresh can run before the new connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a repeated onStart during the pending
            // bind does nothing.
            serviceBinding = true;
            // The bind intent carries the START action and player type 3, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                    AudioService.class);
            String playerTypeName = "com.renbelix.narodnamuzika.extra.PLAYER_TYPE";
            startIntent.putExtra(playerTypeName, 3);
            ServiceConnection connection = audioServiceConnection;
            int delayMicrosecs = Context.BIND_AUTO_CREATE;
            bindService(startIntent, connection, delayMicrosecs);
        }

        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts for state, now-playing text, position, track change and errors, each
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            String action = "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED";
            IntentFilter filter;
            filter = new IntentFilter(action);
            action = "com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);
            action = "com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED";
            filter.addAction(action);
            action = "com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED";
            filter.addAction(action);
            action = "com.renbelix.narodnamuzika.broadcast.ERROR";
            filter.addAction(action);
            String categoryDefault = Intent.CATEGORY_DEFAULT;
            filter.addCategory(categoryDefault);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            String action = "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter;
            filter = new IntentFilter(action);
            action = "com.renbelix.narodnamuzika.SetRingtoneService.ERROR";
            filter.addAction(action);
            String categoryDefault = Intent.CATEGORY_DEFAULT;
            filter.addCategory(categoryDefault);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Load, save, expand and error results from the playlist manager; a playlist requested in
        // onCreate arrives through this receiver.
        if (playlistManagerReceiver == null) {
            String action = "com.renbelix.narodnamuzika.Radio195592.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter;
            filter = new IntentFilter(action);
            action = "com.renbelix.narodnamuzika.Radio195592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action = "com.renbelix.narodnamuzika.Radio195592.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action = "com.renbelix.narodnamuzika.Radio195592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "com.renbelix.narodnamuzika.Radio195592.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);
            String categoryDefault = Intent.CATEGORY_DEFAULT;
            filter.addCategory(categoryDefault);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases what onStart acquired.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio195592_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            ServiceConnection connection = audioServiceConnection;
            unbindService(connection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the one-second position poll.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(updateProgressRunnable);
        }
        // Cached views are dropped so they are looked up afresh, and the null title view makes the
        // next refreshPlaybackUi write the title.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        // Collapses the spinner and clears refreshSpinning.
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 means no palette color: the controls' background is then left as it is, but
     * text colors are still applied from textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Looks the label up lazily and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects position in the playlist, then asks the service to play it. The item comes from the
     * adapter, so with no adapter, no item or no service only the selection changes.
     * trackTitleView is nulled so refreshPlaybackUi writes the new now-playing text. If the
     * service is not bound, the play intent is also used to bind.
     */
    private void playTrack(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter a;
        a = (PlaylistAdapter) recyclerView.getAdapter();
        if (a != null) {
            item = a.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            String action = audioService.getPlayAction();
            Context context = this;

            Intent startIntent = new Intent(action, null, context, audioService.getClass());
            String key = "com.renbelix.narodnamuzika.extra.TRACK_INDEX";
            startIntent.putExtra(key, position);
            startService(startIntent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                ServiceConnection connection = audioServiceConnection;
                int delayMicrosecs = Context.BIND_AUTO_CREATE;
                bindService(startIntent, connection, delayMicrosecs);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Devices whose TelephonyManager reports PHONE_TYPE_NONE have no phone; a missing manager is
     * treated as having one.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * statusText is stored even when no title view exists, so it is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Types 1, 2 and 4 map to the ringtone, notification and alarm strings; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result = "";

        int res;
        switch (soundType) {
            case 2:
                res = R.string.notification_sound;
                break;
            case 4:
                res = R.string.alarm_sound;
                break;
            case 1:
                res = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        result = getString(res);

        return result;
    }

    /**
     * With the menu item present, the spinner action view is expanded now and refreshSpinning
     * stays false. Without it, refreshSpinning is set so onCreateOptionsMenu starts the spinner
     * later. Example: a call from onCreate while the manager is expanding, before the menu exists,
     * leaves refreshSpinning true.
     */
    private void startRefreshSpinner() {
        boolean start = true;
        if (refreshMenuItem != null) {
            start = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        refreshSpinning = start;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * getPreferences file that holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        String name = "com.renbelix.narodnamuzika.AudioActivity";
        int mode = MODE_PRIVATE;
        return getSharedPreferences(name, mode);
    }

    /**
     * Sources in order: the saved PLAYLIST_MODE, then the playlist's mode, then the service's,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index; commit writes synchronously. Nothing is saved before
     * the layout manager exists.
     */
    private void savePrefs() {
        if (layoutManager != null) {
            int index;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, then persists it under PLAYLIST_MODE. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                String value = mode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes through the service's setter and onto the activity's playlist, then is
     * persisted under REPEAT_MODE, which the PLAYLIST_LOADED handling reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                String value = mode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. An empty template
     * with path, modes and owner class is handed over through setCurrentPlaylist, since the intent
     * carries only resource ids, the file name and SAVE_AFTER_EXPANDING. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent;
        Context c = getApplicationContext();
        String action = "com.renbelix.narodnamuzika.Radio195592.PlaylistManager.action.EXPAND";
        intent = new Intent(action, null, c, Radio195592_PlaylistManager.class);

        Context context = this;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Radio195592/radio_playlist_586937_236164_195592";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195592_PlaylistManager.setCurrentPlaylist(expander.build());
        int filesResId = R.array.Radio195592_track_files;
        int titlesResId = R.array.Radio195592_track_titles;
        int descriptionsResId = R.array.Radio195592_track_descriptions;
        int trackTypesResId = R.array.Radio195592_track_types;
        String extraName = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
        intent.putExtra(extraName, filesResId);
        extraName = "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
        intent.putExtra(extraName, titlesResId);
        extraName = "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        intent.putExtra(extraName, descriptionsResId);
        extraName = "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        intent.putExtra(extraName, trackTypesResId);
        String filename = "Radio195592_playlist.json";
        extraName = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";
        intent.putExtra(extraName, filename);
        extraName = "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        intent.putExtra(extraName, true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The playlist to save is passed through the manager's static setCurrentPlaylist, and the
     * intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195592.PlaylistManager.action.SAVE", null, this,
                Radio195592_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195592_playlist.json");
        Radio195592_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved
     * listIndex, then starts any pending automatic playback.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195592));
        } else {
            PlaylistAdapter a;
            a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = "listIndex";
            int defValue = 0;
            int lastIndex = prefs.getInt(name, defValue);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
        // Pending playback starts only when the service is stopped, or paused on a different
        // playlist. Example: autoPlayTrack 2 with the service paused on this same playlist does
        // not restart it, but autoPlayTrack is still reset to -1. Without a service both requests
        // stay for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(svcList);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayOnReady) {
                Playlist svcList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(svcList);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlayOnReady = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist target) {
        // If the service holds a playlist that is neither identical to the activity's playlist nor
        // the same list as target, nothing changes. For the same list, the service's selection is
        // carried over, and its playback state is copied onto target before target replaces the
        // service's playlist.
        if (audioService != null && target != null) {
            Playlist svc = audioService.getPlaylist();
            if (svc != null) {
                Playlist.prepare();
                if (!svc.isIdentical(playlist)) {
                    if (!svc.isSamePlaylist(target)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise that item is searched for in target, first by item and then
                    // by URI. Example: service index 4 holds an item other than current item X,
                    // and X sits at 7 in target, so target selects 7.
                    int selected = svc.getCurrentIndex();
                    if ((selected == -1) || !AudioItem.areSame(svc.getItem(selected), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selected = target.indexOf(item);
                            if (selected == -1) {
                                selected = target.indexOfUri(item.uri);
                            }
                        } else {
                            selected = -1;
                        }
                    }
                    // -1 or any other invalid index leaves target's selection unchanged.
                    if (target.isValidIndex(selected)) {
                        target.setCurrentIndex(selected);
                    }
                }
                target.playbackState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * The fetch is over, so the task and the item are cleared at once. The dialog work is posted
     * to the main-thread handler so it runs there, whichever thread calls the listener.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // A newly fetched track's details start scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the dialog texts from the item and, unless info is null or the empty instance, from
     * its stream metadata. Example: item title Radio and song title Tune give Radio, two line
     * separators, then Tune. The stream block lists online or offline (status 0 is offline),
     * current, unique, peak and maximum listeners, and bitrate. Artist, album and year are
     * cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // The check uses reference equality, so only the instance returned by StreamInfo.empty()
        // counts as empty.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * In the background, reconciles the cache record of each playlist track with the files on disk
     * and with the service's playback state, and returns whether anything changed so that
     * onPostExecute can redraw the list. owner must be set before execute, since each access goes
     * through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio195592 owner;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean result = false;

            Object resultObj = null;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                String trackUri;
                if (owner.audioService != null) {
                    AudioItem currentItem;
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int trackCount;
                    trackCount = owner.playlist.size();
                    int index;
                    // The loop checks isCancelled before each track, so a cancel from onStop ends
                    // it between tracks.
                    for (index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        trackUri = null;
                        if (item != null) {
                            trackUri = item.uri;
                            // currentItem is the empty item when the service plays another
                            // playlist, so no track here counts as playing.
                            boolean isPlayingTrack = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = null;
                                cacheItem = owner.audioCacheService.getCacheItem(trackUri);
                                boolean fileExists;
                                String filename;
                                // A record marked downloaded whose file is missing is unmarked. A
                                // record not marked but in DOWNLOADED state is marked when its
                                // file exists and reset to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    fileExists = false;
                                    if (owner.audioCacheService != null) {
                                        filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String path;
                                            path = owner.audioCacheService.getFilePath(filename);
                                            if (new File(path).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(trackUri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = false;
                                        if (owner.audioCacheService != null) {
                                            filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String path;
                                                path = owner.audioCacheService.getFilePath(filename);
                                                if (new File(path).exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            owner.audioCacheService.setDownloaded(trackUri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                // Queued items go to the download queue when the network allows
                                // it, skipping live streams and items that cannot be downloaded.
                                // An item still shown as playing or streaming that is not the
                                // current track of this playlist is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingTrack || !isSamePlaylist) {
                                        owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; other states leave its record alone.
                            if (isSamePlaylist && isPlayingTrack) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState;
                                    if (owner.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    owner.audioCacheService.setStatus(trackUri, cacheState);
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left
                    // untouched.
                    int trackCount, index;
                    trackCount = owner.playlist.size();
                    for (index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = owner.playlist.getItem(index);
                        trackUri = null;
                        if (item != null) {
                            trackUri = item.uri;
                            if (owner.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = null;
                                cacheItem = owner.audioCacheService.getCacheItem(trackUri);
                                boolean fileExists;
                                String filename;
                                if (cacheItem.downloaded) {
                                    fileExists = false;
                                    if (owner.audioCacheService != null) {
                                        filename = cacheItem.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String path;
                                            path = owner.audioCacheService.getFilePath(filename);
                                            if (new File(path).exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setDownloaded(trackUri, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = false;
                                        if (owner.audioCacheService != null) {
                                            filename = cacheItem.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String path;
                                                path = owner.audioCacheService.getFilePath(filename);
                                                if (new File(path).exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                        if (fileExists) {
                                            owner.audioCacheService.setDownloaded(trackUri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean carries whether any record changed.
            resultObj = new Boolean(result);

            return resultObj;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache does not redraw the list.
         */
        @Override
        protected final void onPostExecute(Object resultData) {
            boolean result = ((Boolean) resultData).booleanValue();
            if (!isCancelled()) {
                if (result) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter a;
                        a = owner.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the controls only when the service is playing this playlist: the title (only when
     * trackTitleView was dropped), the time label and the play or pause button. While playing, the
     * one-second poll is removed and posted again, so no second chain starts from here.
     */
    private void refreshPlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(updateProgressRunnable);
                            currentTimeView.postDelayed(updateProgressRunnable, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * False when the service or the playlist is missing; otherwise the playlist's isSamePlaylist
     * decides.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return result;
    }

    /**
     * Title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". With only album "B" it
     * gives "Song (B)". When hasShareableUri is true, the URI follows after a space. Without a title, the
     * URI is the whole text. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist, hasAlbum, hasYear;
                hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the URI becomes the text; a null or empty URI leaves it empty,
                // so listening_to gets an empty argument.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks that external storage is mounted, that a playlist and a valid index exist, that the
     * track is not a live stream and, for type 1, that the device has telephony; each failure
     * shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * type, and it reports back to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        boolean canWriteExt = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            canWriteExt = true;
        }
        if (canWriteExt) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(type);
                        int formatId = R.string.unable_to_set_live_stream;
                        String message = getString(formatId, soundTypeName);
                        int durationType = Toast.LENGTH_LONG;
                        Toast.makeText(this, message, durationType).show();
                        return;
                    }
                    Context context;
                    if (!hasTelephony()) {
                        boolean notSupported = false;
                        // Only the ringtone (type 1) is refused on devices without telephony;
                        // notification and alarm sounds go ahead.
                        if (type == 1) {
                            notSupported = true;
                        }
                        if (notSupported) {
                            context = this;
                            int resId = R.string.unable_to_set_ringtone_on_wifi;
                            int durationType = Toast.LENGTH_LONG;
                            Toast.makeText(context, resId, durationType).show();
                            return;
                        }
                    }
                    context = this;
                    Intent intent = new Intent(context, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Context context = this;
                    int resId = R.string.error_could_not_get_selected_item;
                    int durationType = Toast.LENGTH_LONG;
                    Toast.makeText(context, resId, durationType).show();
                }
            } else {
                Context context = this;
                int resId = R.string.error_no_playlist;
                int durationType = Toast.LENGTH_LONG;
                Toast.makeText(context, resId, durationType).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(type);
            int formatId = R.string.unable_to_set_no_external_storage;
            String message = getString(formatId, soundTypeName);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, message, duration).show();
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Below API 23 (M) write access counts as granted; from 23 on, Settings.System.canWrite
     * answers.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the pending request, then asks for confirmation. The positive button opens the system
     * write-settings screen for this package, whose return is handled in onActivityResult under
     * code 50; the other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int permissionRequestId, int trackIndex) {
        pendingRequestCode = permissionRequestId;
        pendingTrackIndex = trackIndex;
        int message = R.string.write_settings_permission_request;
        String text = getString(message);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.renbelix.narodnamuzika");
                        intent.setData(uri);
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(text, listener, cancelListener);
    }

    /**
     * On return from the write-settings screen, a granted permission continues with the storage
     * permission for the saved request, and a refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound. With storage permission already granted, the sound is set
     * right away and the pending request cleared. Otherwise a rationale dialog is shown first when
     * the platform asks for one, and the request ends in onRequestPermissionsResult.
     */
    private void requestSoundPermission(int permissionRequestId, int trackIndex) {
        boolean alreadyGranted = false;

        pendingRequestCode = permissionRequestId;
        pendingTrackIndex = trackIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionState = ContextCompat.checkSelfPermission(this, permission);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            alreadyGranted = true;
        }
        if (!alreadyGranted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRationale) {
                int message = R.string.file_save_permission_request;
                String text = getString(message);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The rationale path requests with pendingRequestCode, which was
                                // set to permissionRequestId above.
                                ActivityCompat.requestPermissions(Radio195592.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(text, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio195592.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestId);
            }
        } else {
            switch (permissionRequestId) {
                case FILE_PERMISSION_FOR_RINGTONE: {
                    setAsSound(trackIndex, 1);
                    break;
                }
                case FILE_PERMISSION_FOR_NOTIFICATION_SOUND: {
                    setAsSound(trackIndex, 2);
                    break;
                }
                case FILE_PERMISSION_FOR_ALARM_SOUND: {
                    setAsSound(trackIndex, 4);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        Context context = this;
        new android.support.v7.app.AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when show is true and the service holds this playlist; otherwise
     * play shows. Example: show true while the service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing = false;
        if (show && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The item id carries the row index and the group id the action, as set in
     * onCreateItemContextMenu; an id of -1 skips to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Stores the selected item and shows the progress dialog; onPrepareDialog then
                // starts the fetch for it.
                case CONTEXT_MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                // Setting a sound runs in two steps: first the write-settings permission if it is
                // missing, then the storage permission, with the row index kept in the pending
                // fields.
                case CONTEXT_MENU_RINGTONE:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestSoundPermission(FILE_PERMISSION_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(FILE_PERMISSION_FOR_RINGTONE, index);
                        }
                        result = true;
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestSoundPermission(FILE_PERMISSION_FOR_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(FILE_PERMISSION_FOR_NOTIFICATION_SOUND, index);
                        }
                        result = true;
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestSoundPermission(FILE_PERMISSION_FOR_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(FILE_PERMISSION_FOR_ALARM_SOUND, index);
                        }
                        result = true;
                    }
                    break;
                // Shares the row's text from buildNowPlayingText; a missing playlist or item shows
                // an error toast instead.
                case CONTEXT_MENU_SHARE:
                    if (canShare) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(index);
                            if (shareItem != null) {
                                String textToShare = buildNowPlayingText(shareItem);
                                if (textToShare.length() == 0) {
                                    int stringRes = R.string.listening_to;
                                    String stationName = StationNames.getName(this, stationIndex);
                                    textToShare = getString(stringRes, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                String extraKey = Intent.EXTRA_TEXT;

                                intent.putExtra(extraKey, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            result = true;
                        }
                    }
                    break;
                // Play and go-to both start the row through playTrack.
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_GOTO_TRACK: {
                    playTrack(index);
                    String eventName = getEventName();
                    String value = getActivityTitleForAnalytics();
                    result = true;
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the row is
                // playable; the row index itself is not sent.
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingTrack && playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent;
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            result = true;
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingTrack && playlist.isPlayable(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent;
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            result = true;
                        }
                    }
                    break;
                // When this playlist is active the service stops first; the stored progress for
                // the row's URI is then set to 0 in the cache and the list is redrawn. On the
                // other path, without a cache service nothing changes.
                case CONTEXT_MENU_RESET_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        boolean isPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlayingTrack && playlist.isPlayable(index)) {
                            update = true;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter a;
                            a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                                result = true;
                            }
                        }
                    }
                    break;
                // Download then play, for downloadable non-live items only. A PLAY intent for
                // AudioService carrying the row index, player type, playlist id, manager prefix
                // and title is wrapped in a PendingIntent, along with a PendingIntent that reloads
                // the saved playlist file. Fresh IdGenerator request codes keep these
                // PendingIntents from matching earlier ones, since extras do not count when
                // PendingIntents are compared.
                case CONTEXT_MENU_ENQUEUE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem toDownload = playlist.getItem(index);
                        if (toDownload != null) {
                            boolean cached = toDownload.isDownloadable();
                            if (!toDownload.type.isLiveStream()) {
                                if (cached) {
                                    int requestId;
                                    requestId = IdGenerator.next();
                                    Playlist currentList = playlist;
                                    String title = toDownload.title;
                                    Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    String key;
                                    key = "com.renbelix.narodnamuzika.extra.TRACK_INDEX";
                                    intent.putExtra(key, index);
                                    key = "com.renbelix.narodnamuzika.extra.PLAYER_TYPE";
                                    intent.putExtra(key, 3);
                                    if (currentList != null) {
                                        key = "com.renbelix.narodnamuzika.extra.PLAYLIST_ID";
                                        intent.putExtra(key, currentList.id);
                                    }
                                    key = "com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX";
                                    intent.putExtra(key, Radio195592_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        key = "com.renbelix.narodnamuzika.extra.TITLE";
                                        intent.putExtra(key, title);
                                    }

                                    Intent loadIntent = Radio195592_PlaylistManager.createLoadIntent(this,
                                            "Radio195592_playlist.json");
                                    int id = IdGenerator.next();
                                    int flags = 0;
                                    PendingIntent loadPendingIntent;
                                    loadPendingIntent = PendingIntent.getService(this, id, loadIntent, flags);
                                    String playlistLoadIntent = "com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT";
                                    intent.putExtra(playlistLoadIntent, loadPendingIntent);
                                    flags = 0;
                                    PendingIntent pi;
                                    pi = PendingIntent.getService(this, requestId, intent, flags);
                                    // The bound cache service receives the PendingIntent with auto
                                    // play off and enqueue on. When unbound, a DOWNLOAD intent
                                    // with AUTOPLAY true and the PendingIntent is sent instead.
                                    if (pi != null) {
                                        if (audioCacheService != null) {
                                            boolean autoPlay = false;
                                            boolean enqueue = true;
                                            audioCacheService.download(toDownload.uri, autoPlay, enqueue, pi);
                                        } else {
                                            String downloadAction = "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD";
                                            Context appContext;
                                            appContext = getApplicationContext();
                                            Intent cacheIntent;
                                            cacheIntent = new Intent(downloadAction, null, appContext, AudioCacheService.class);
                                            String cacheExtraKey = "com.renbelix.narodnamuzika.extra.FROM_URI";
                                            String uri = toDownload.uri;
                                            cacheIntent.putExtra(cacheExtraKey, uri);
                                            cacheExtraKey = "com.renbelix.narodnamuzika.extra.AUTOPLAY";
                                            cacheIntent.putExtra(cacheExtraKey, true);
                                            cacheExtraKey = "com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT";
                                            cacheIntent.putExtra(cacheExtraKey, pi);
                                            startService(cacheIntent);
                                        }
                                        String eventName = getEventName();
                                        String value = getActivityTitleForAnalytics();
                                        result = true;
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Queues the download through the bound cache service or, when unbound, through a
                // DOWNLOAD intent with AUTOPLAY false.
                case CONTEXT_MENU_ENQUEUE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem toDownload = playlist.getItem(index);
                        if (toDownload != null) {
                            boolean cached = toDownload.isDownloadable();
                            if (!toDownload.type.isLiveStream()) {
                                if (cached) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(toDownload.uri);
                                    } else {
                                        String action = "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD";
                                        Context c = getApplicationContext();
                                        Intent intent = new Intent(action, null, c, AudioCacheService.class);
                                        String key = "com.renbelix.narodnamuzika.extra.FROM_URI";
                                        String uri = toDownload.uri;
                                        intent.putExtra(key, uri);
                                        key = "com.renbelix.narodnamuzika.extra.AUTOPLAY";
                                        intent.putExtra(key, false);
                                        startService(intent);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case CONTEXT_MENU_ENQUEUE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem toCancel = playlist.getItem(index);
                        if (toCancel != null) {
                            String key = toCancel.uri;
                            audioCacheService.cancelDownload(key);
                            result = true;
                        }
                    }
                    break;
                // Deletes the cached file through the bound service or, when unbound, through a
                // DELETE intent.
                case CONTEXT_MENU_ENQUEUE_DELETE:
                    if (playlist != null) {
                        AudioItem toDelete = playlist.getItem(index);
                        if (toDelete != null) {
                            if (audioCacheService != null) {
                                String key = toDelete.uri;
                                audioCacheService.deleteCachedFile(key);
                                result = true;
                            } else {
                                String action = "com.renbelix.narodnamuzika.AudioCache.action.DELETE";
                                Context c = getApplicationContext();
                                Intent intent = new Intent(action, null, c, AudioCacheService.class);
                                String key = "com.renbelix.narodnamuzika.extra.FROM_URI";
                                String uri = toDelete.uri;
                                intent.putExtra(key, uri);
                                startService(intent);
                                result = true;
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, skipping the handled
                    // flag below.
                    return super.onContextItemSelected(item);
            }
            // Every known menu group counts as handled, even when nothing could be done.
            result = true;
        }
        if (!result) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and plays its current index. With no
                // playlist the index is 0, and otherwise whatever getCurrentIndex returns is
                // passed, -1 included.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    String action = audioService.getPlayAction();
                    Context context = this;

                    Intent startIntent = new Intent(action, null, context, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    String key = "com.renbelix.narodnamuzika.extra.TRACK_INDEX";
                    startIntent.putExtra(key, index);
                    key = "com.renbelix.narodnamuzika.extra.PLAYER_TYPE";
                    startIntent.putExtra(key, 3);

                    startService(startIntent);

                    String eventName = getEventName();
                    String analyticsTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Context context = this;

                    Intent startIntent = new Intent(action, null, context, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Context context = this;

                    Intent startIntent = new Intent(action, null, context, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are forwarded to it.
                // Otherwise only the local selection moves and the list is redrawn, and without a
                // playlist an error shows.
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getPreviousAction();
                    Context context = this;

                    Intent startIntent = new Intent(action, null, context, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Context context = this;
                    int resId = R.string.error_no_playlist;
                    int durationType = Toast.LENGTH_LONG;
                    Toast.makeText(context, resId, durationType).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    String action = audioService.getNextAction();
                    Context context = this;

                    Intent intentObj = new Intent(action, null, context, audioService.getClass());
                    startService(intentObj);
                } else if (playlist != null) {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.next(reason);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Context context = this;
                    int resId = R.string.error_no_playlist;
                    int durationType = Toast.LENGTH_LONG;
                    Toast.makeText(context, resId, durationType).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode of
                // getPlaylistMode, with a toast naming the new state.
                Playlist.ShuffleMode oldMode = getPlaylistMode();
                Playlist.ShuffleMode newMode;
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    int stringRes = R.string.audio_shuffle_is_on;
                    String message = getString(stringRes);
                    setShuffleMode(newMode, message);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    int stringRes = R.string.audio_shuffle_is_off;
                    String message = getString(stringRes);
                    setShuffleMode(newMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist. Example: ONE_TRACK becomes ALL_TRACKS and shows
                // repeating_all_songs.
                Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.RepeatMode newMode;
                switch (oldMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        int stringRes = R.string.repeating_current_song;
                        String message = getString(stringRes);
                        setRepeatMode(newMode, message);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        stringRes = R.string.repeating_all_songs;
                        message = getString(stringRes);
                        setRepeatMode(newMode, message);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        stringRes = R.string.repeat_is_off;
                        message = getString(stringRes);
                        setRepeatMode(newMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes, such as -1 for no row, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getEventName();

        String v = getActivityTitleForAnalytics();
    }

    /**
     * Menus are built only for valid rows. Each entry uses the action as its group id and the row
     * index as its item id, which onContextItemSelected decodes. A null item gets a generic header
     * and no track info entry, and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            int titleRes;
            if (item != null) {
                String title = item.title;
                contextMenu.setHeaderTitle(title);
                int stringRes = R.string.audio_context_menu_track_info;
                MenuItem menuItem;
                menuItem = contextMenu.add(CONTEXT_MENU_SHOW_TRACK_INFO, index, 0, stringRes);
            } else {
                titleRes = R.string.audio_context_menu_title;
                contextMenu.setHeaderTitle(titleRes);
            }
            if (canSetRingtone && hasTelephony()) {
                int stringRes = R.string.audio_context_menu_ringtone;
                MenuItem menuItem;
                menuItem = contextMenu.add(CONTEXT_MENU_RINGTONE, index, 0, stringRes);
            }
            if (canSetNotificationSound) {
                int stringRes = R.string.audio_context_menu_notification_sound;
                MenuItem menuItem;
                menuItem = contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, stringRes);
            }
            if (canSetAlarmSound) {
                int stringRes = R.string.audio_context_menu_alarm_sound;
                MenuItem menuItem;
                menuItem = contextMenu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, stringRes);
            }
            if (canShare) {
                int stringRes = R.string.audio_context_menu_share;
                MenuItem menuItem;
                menuItem = contextMenu.add(CONTEXT_MENU_SHARE, index, 0, stringRes);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result needs any handling here.
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates this screen from playback broadcasts, ignoring each of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                int defaultValue = 0;
                int playerType = intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", defaultValue);
                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Playing refreshes the controls and stops blinking. Preparing shows the new title
                // and resets the time to 0:00. Paused shows play and blinks the time. Stopped
                // resets the seek bar and the time, shows play, stops blinking and blanks the
                // title unless it is the no_track text.
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, so they reflect the new state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The position falls back to 0 when the SEEK_POSITION extra is missing.
                if (seekBar != null) {
                    String name = "com.renbelix.narodnamuzika.extra.SEEK_POSITION";
                    int defaultValue = 0;
                    int position = intent.getIntExtra(name, defaultValue);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    String name = "com.renbelix.narodnamuzika.extra.SEEK_POSITION";
                    int defaultValue = 0;
                    int position = intent.getIntExtra(name, defaultValue);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Otherwise, while the service is stopped and the title
                // is not already no_track, the title is blanked. Example: text Song arriving after
                // a stop, while the title reads Old, sets an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with their message.
                String msg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service exists and
                // either has no playlist or holds the same list as the old one, and in that case
                // the service gets the new instance below.
                boolean playlistChanged = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // The loaded playlist gets the saved repeat mode and the shuffle mode from
                // getPlaylistMode.
                SharedPreferences prefs = getPrefs();
                String savedRepeatMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the loaded playlist over through its static
                // getCurrentPlaylist; a null result changes nothing.
                Playlist p = Radio195592_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    setupList();
                    // The loaded playlist is written back with savePlaylist after setup.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built from resources instead.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistChanged = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // An expanded playlist starts with repeat off rather than the saved REPEAT_MODE.
                // It is not saved here because the expand request asked the manager to save
                // afterwards.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio195592_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    setupList();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
            } else if ("com.renbelix.narodnamuzika.Radio195592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio195592.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs the spinner stopped.
                    PlaylistStatus pl_st = PlaylistStatus.valueOf(status);
                    switch (pl_st) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
