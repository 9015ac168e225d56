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

/**
 * Activity that lists the radio playlist and controls its playback through {@link AudioService}.
 */
public class Radio194881 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /// <editor-fold defaultstate="collapsed" desc="Declarations">
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog, matched in onCreateDialog and onPrepareDialog: DIALOG_TRACK_INFO
     * is the finished info dialog and this one is the indeterminate progress dialog shown while
     * the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO_LOADING = 3;
    /**
     * Ringtone type values sent to SetRingtoneService and turned into a label by
     * getRingtoneTypeName; any value other than these three makes that method throw.
     */
    private static final int RINGTONE_RINGTONE = 1;
    private static final int RINGTONE_NOTIFICATION = 2;
    private static final int RINGTONE_ALARM = 4;
    /**
     * Context menu group ids, so onContextItemSelected reads the action from the group and the
     * track from the item id; MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM also serve as
     * permission request codes, which lets onRequestPermissionsResult tell which sound to set.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * action that was waiting for that permission.
     */
    private static final int WRITE_SETTINGS_SET_SOMETHING = 50;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), passed as the maximum age of the
     * saved playlist file when asking the playlist manager to load it.
     */
    private static final long ONE_DAY = 86400000L;
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Radio";

    private static boolean enabled = true;
    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last dominant swatch colour from onToolbarSwatchReady, painted as the background of the
     * controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle; it is saved across rotation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and released only in onDestroy, so it is null until the first bind
     * completes; every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the AudioCacheService binding so onStart binds once and onStop unbinds only what it
     * bound.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo values below are what the info dialog shows; setTrackInfo writes them and
     * onSaveInstanceState and onCreate carry them across rotation so the dialog can be rebuilt.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; while it is non-null a fetch counts as in progress, and it
     * is cleared when results arrive, the fetch fails or the progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewInfoHtml: a live stream URL equal to it skips the network fetch and shows
     * empty info. It is volatile so a write from one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist must go through the playlist manager (load, expand, save) rather than
     * being built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView and onServiceConnected start track 0; onCreate resets it to
     * false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains state across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across rotation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item; it becomes true only for an expandable
     * playlist.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is on screen; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen; it is replaced by playlist manager broadcasts and by the service's
     * own instance in onServiceConnected.
     */
    private Playlist playlist;
    private CacheLoader cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index into StationNames, set to the default on first creation; used for the station-name
     * fallback when sharing.
     */
    int stationIndex = -1;
    /**
     * Action and track index waiting for permission results; -1 in both means nothing is waiting,
     * and every outcome (grant, denial or cancel) resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingChoiceType = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the controls, replaced by applyToolbarColors from the toolbar theme or the colour
     * it is given.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives; onStart checks both so a second bind is not issued while one is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries appear, and each selection handler checks its
     * own flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Chooses between pinning the share item to the toolbar and removing it from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity (the main thread), so posted runnables
     * touch dialogs and views there.
     */
    private final Handler handler = new Handler();

    /**
     * Bundle keys under which progressActive and refreshNeeded are saved and restored.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION =
            "NeedRefreshAction";

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when there is none;
     * refreshPlaylistView or onServiceConnected uses it once and then sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns the analytics event name for this activity type.
     */
    private static String getAnalyticsEventName() {
        // "Radio".toLowerCase() + "_event" gives "radio_event".
        return ACTIVITY_TYPE_FOR_ANALYTICS.toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches for this screen: seek bar off, time display on, now-playing text on,
     * cache sync off.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Repeat mode used when neither the playlist nor the preferences give one; here it is OFF.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }
    // </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="Overrides">
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker, passing "material" along with this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main holds the controls ViewStub, the recycler and the content ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String screenName = getString(R.string.Radio194881_activity_title);
        return screenName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the screen, restores dialog and refresh state after rotation, and then either builds
     * the playlist directly or leaves it to the playlist manager, whose broadcasts deliver it
     * later. Service binding happens in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194881_activity_title);

        // Inflate the radio playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub may be absent from the layout; when it is present, it is replaced by
        // radio_controls, and if inflation returns nothing it is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id set in radio_controls instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once, wired to this activity's onClick, and skipped when the
        // layout has no such id.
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

        // The recycler must exist in audio_main, because it is used below without a null check;
        // setHasFixedSize tells it that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled with the default when no station index has been set yet.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // True when the track info dialog is showing or its data is being fetched
        boolean trackInfoActive;
        // After rotation, dialog state comes back from the bundle; a saved pending item forces
        // trackInfoActive to true even if the dialog was not showing, so an interrupted fetch
        // still counts as active.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed back into the title view at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the deferred animation flag and the refresh item flag that
            // onCreateOptionsMenu reads.
            progressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        // Extras are read only on first creation, so a rotation does not repeat the auto-play
        // request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is off for this screen; only an explicit AutoPlayTrack index starts
        // playback.
        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so nothing is started here.
        if (!Radio194881_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194881_track_types,
                    R.array.Radio194881_track_files);
            // The max age is ONE_DAY when no info dialog is active and 0L otherwise; for example,
            // on a fresh launch it is 86,400,000 ms, while after a rotation with the dialog open
            // it is 0.
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoActive ? ONE_DAY : 0L);
            } else {
                // Non-expandable case: the playlist is built synchronously from the four resource
                // arrays, with the stored shuffle mode, repeat OFF and this class as owner, and is
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio194881/radio_playlist_" + Integer.toString(586937) + "_" + Integer.toString(236164) + "_" + Integer.toString(194881);
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio194881_track_files,
                        R.array.Radio194881_track_titles,
                        R.array.Radio194881_track_descriptions,
                        R.array.Radio194881_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, first creation works out the expandable flag here; after
            // rotation the restored value is kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194881_track_types,
                        R.array.Radio194881_track_files);
            }
            // The refresh animation is shown for an expand only, not for a plain load.
            if (Radio194881_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Current display rotation, recorded once at creation.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors to derive the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad whenever the base class signals a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is resynced on restart: status EXPANDED runs the expansion
        // again, SAVED reloads the file with a one-day max age, and any other status is left
        // alone.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio194881_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Playlist was expanded but not saved, expand it again
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Playlist was saved, reload it
                startPlaylistLoad(ONE_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; on restore, its presence is what marks a
        // fetch as interrupted.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is read from the live dialog view only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Lets onCreate and onCreateOptionsMenu bring back the refresh item and any deferred
        // animation.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches the control bar buttons by view id; play, pause and stop need a bound service and
     * do nothing before it connects.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local playlist to the service and starts the play action at the
            // playlist's current index, or 0 without a playlist, with the same player type value
            // used elsewhere here.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as intents to the already bound service class.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist, the service moves to the previous track;
            // otherwise only the local current index moves and the list is redrawn to mark the new
            // row; with no playlist at all a toast is shown.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            // Same rule as previous, with the local step recorded as a MANUAL advance.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL,
            // each with a confirming toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist or no mode set
            // the default OFF is the starting point, so the first press gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : getDefaultRepeatMode();
            switch (repeatMode) {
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

    /**
     * Items that leave itemSelected false are passed to the base class, which decides the return
     * value; the shuffle items set their mode and still fall through to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected;
        switch (item.getItemId()) {
            case R.id.refresh:
                itemSelected = true;
                // Stores scroll and track state before the expansion replaces the playlist;
                // expandPlaylist also starts the refresh animation.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                itemSelected = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                itemSelected = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                itemSelected = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat menu items act only when a playlist exists; otherwise they fall through
                // to the base class.
                if (playlist != null) {
                    itemSelected = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemSelected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    itemSelected = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemSelected = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    itemSelected = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemSelected = false;
                }
                break;
            case R.id.stop:
                itemSelected = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Share text comes from the service's now-playing text when it has a current track,
            // followed by the track URI when it is shareable; otherwise it describes the local
            // current item; if still empty it names the station.
            case R.id.share:
                itemSelected = true;
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    // Example: now-playing "Song" and a shareable URI "u" give the listening_to
                    // text for "Song" followed by " u".
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        // Include stream/podcast URI in the message
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeNowPlaying(playlist.getCurrentItem());
                }
                // Only the service branch can leave the text empty here, when the title is missing
                // or the placeholder and the URI is not shareable.
                if (message.length() == 0) {
                    // No current track to share, so share station name instead
                    String stationName = StationNames.getName(
                            Radio194881.this, stationIndex);
                    message = getString(R.string.listening_to, stationName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            default:
                itemSelected = false;
                break;
        }

        if (!itemSelected) {
            boolean superClassHandled = super.onOptionsItemSelected(item);
            if (superClassHandled) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the radio options menu, then pins or removes the share item and keeps or
        // removes the refresh item.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item reference is stored so start and stop of the animation can expand and
        // collapse its action view; a deferred animation starts now that the item exists.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            // Without refreshNeeded the reference is dropped, so later animation calls only update
            // progressActive.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes are MENU_* values; on a grant the waiting action runs for
        // pendingChoiceType, the track index. A denial, or an empty result array from a cancelled
        // request, does nothing.
        switch (requestCode) {
            case MENU_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so set the ringtone
                    startSetRingtoneService(pendingChoiceType, RINGTONE_RINGTONE);
                }
                break;
            }
            case MENU_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so set the notification sound
                    startSetRingtoneService(pendingChoiceType, RINGTONE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, so set the alarm sound
                    startSetRingtoneService(pendingChoiceType, RINGTONE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending state is cleared after every result, including codes handled by the base class.
        pendingRequestCode = -1;
        pendingChoiceType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: the result code does not say whether access
        // was given, so it is checked again; if given, the flow moves on to the storage permission
        // step with the saved code and index.
        if (requestCode == WRITE_SETTINGS_SET_SOMETHING) {
            // Check if WRITE_SETTINGS was granted
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingChoiceType != -1) {
                    int typeValue = pendingChoiceType;
                    requestStoragePermissionThenSet(pendingRequestCode, typeValue);
                }
            } else {
                // Access not given, so the waiting action is dropped.
                pendingRequestCode = -1;
                pendingChoiceType = -1;
            }
        }
        // The base class always sees the result too.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds both track info dialogs; their contents are filled each time they are shown, in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is inflated anew for each dialog instance and kept in trackInfoView for
                // onPrepareDialog and onSaveInstanceState.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Radio194881.this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                // OK and cancel both clear showingTrackInfo, so a later rotation does not reopen
                // the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(R.string.ok, listener);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                builder.setOnCancelListener(cancelListener);

                dialog = builder.create();
            }
            break;
            case DIALOG_TRACK_INFO_LOADING: {
                // Progress dialog with an indeterminate spinner; cancelling it stops the running
                // fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Set message
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling clears the task and the pending item, so onSaveInstanceState
                        // no longer records a fetch in progress.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog, not dismiss, so the next showDialog builds a fresh
                            // dialog.
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);

                dialog = progressDialog;
            } break;
            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, so the info fields are refreshed each time, and for the progress
     * dialog it is where the fetch starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fields are filled only after showTrackInfo has set showingTrackInfo and the view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleField = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleField != null) {
                        String title;
                        // A null or empty title shows the track_has_no_title placeholder.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleField.setText(title);
                    }

                    // Set Artist field
                    View db;
                    View dc;
                    TextView dd;
                    // Each optional field has a heading, a divider line and a text view: all three
                    // are shown with the text when the value is non-empty and hidden otherwise.
                    // setTrackInfo always sets artist, album and year to "", so those three stay
                    // hidden for info it produces.
                    db = trackInfoView.findViewById(R.id.artist_heading);
                    dc = trackInfoView.findViewById(R.id.artist_line);
                    dd = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        // Show the artist information
                        if (db != null) {
                            db.setVisibility(View.VISIBLE);
                        }
                        if (dc != null) {
                            dc.setVisibility(View.VISIBLE);
                        }
                        if (dd != null) {
                            dd.setText(trackInfoArtist);
                            dd.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the artist information
                        if (db != null) {
                            db.setVisibility(View.GONE);
                        }
                        if (dc != null) {
                            dc.setVisibility(View.GONE);
                        }
                        if (dd != null) {
                            dd.setVisibility(View.GONE);
                        }
                    }

                    // Set Album field
                    View da;
                    da = trackInfoView.findViewById(R.id.album_heading);
                    dc = trackInfoView.findViewById(R.id.album_line);
                    dd = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        // Show the album information
                        if (da != null) {
                            da.setVisibility(View.VISIBLE);
                        }
                        if (dc != null) {
                            dc.setVisibility(View.VISIBLE);
                        }
                        if (dd != null) {
                            dd.setText(trackInfoAlbum);
                            dd.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the album information
                        if (da != null) {
                            da.setVisibility(View.GONE);
                        }
                        if (dc != null) {
                            dc.setVisibility(View.GONE);
                        }
                        if (dd != null) {
                            dd.setVisibility(View.GONE);
                        }
                    }

                    // Set Year field
                    db = trackInfoView.findViewById(R.id.year_heading);
                    dc = trackInfoView.findViewById(R.id.year_line);
                    dd = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        // Show the year information
                        if (db != null) {
                            db.setVisibility(View.VISIBLE);
                        }
                        if (dc != null) {
                            dc.setVisibility(View.VISIBLE);
                        }
                        if (dd != null) {
                            dd.setText(trackInfoYear);
                            dd.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the year information
                        if (db != null) {
                            db.setVisibility(View.GONE);
                        }
                        if (dc != null) {
                            dc.setVisibility(View.GONE);
                        }
                        if (dd != null) {
                            dd.setVisibility(View.GONE);
                        }
                    }

                    // Set Shoutcast info field
                    db = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dc = trackInfoView.findViewById(R.id.shoutcast_line);
                    dd = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream statistics block built by setTrackInfo; it is empty, and
                    // therefore hidden, when no stream info arrived.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        // Show the Shoutcast information
                        if (db != null) {
                            db.setVisibility(View.VISIBLE);
                        }
                        if (dc != null) {
                            dc.setVisibility(View.VISIBLE);
                        }
                        if (dd != null) {
                            dd.setText(trackInfoShoutcast);
                            dd.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Hide the Shoutcast information
                        if (db != null) {
                            db.setVisibility(View.GONE);
                        }
                        if (dc != null) {
                            dc.setVisibility(View.GONE);
                        }
                        if (dd != null) {
                            dd.setVisibility(View.GONE);
                        }
                    }

                    // Set track description field
                    db = trackInfoView.findViewById(R.id.description_heading);
                    dc = trackInfoView.findViewById(R.id.description_line);
                    dd = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The description is the only field that restores scrolling, because it is the
                    // long one.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        // Show the track description
                        if (db != null) {
                            db.setVisibility(View.VISIBLE);
                        }
                        if (dc != null) {
                            dc.setVisibility(View.VISIBLE);
                        }
                        if (dd != null) {
                            dd.setText(trackInfoDescription);
                            dd.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout; trackInfoScrollY is 0
                            // for a new dialog and the saved value after rotation.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        // Hide the track description
                        if (db != null) {
                            db.setVisibility(View.GONE);
                        }
                        if (dc != null) {
                            dc.setVisibility(View.GONE);
                        }
                        if (dd != null) {
                            dd.setVisibility(View.GONE);
                        }
                    }
                }
            } break;
            case DIALOG_TRACK_INFO_LOADING: {
                // Starts the fetch that suits the pending item; with no pending item the progress
                // dialog removes itself.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live stream: metadata is fetched from the stream URL unless the URL equals
                    // lastBadHtml, in which case empty info is shown straight away.
                    if (audioItem.type.isLiveStream()) {
                        String streamUrlString = audioItem.uri;
                        boolean newUrl = isNewInfoHtml(streamUrlString);
                        if (newUrl) {
                            pendingTrackInfoItem = audioItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };
                            // The task reports through the listener, which calls showTrackInfo;
                            // trackInfoTask keeps it so cancel and onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            String[] params = {streamUrlString};
                            task.execute(params);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Non-stream items: packaged assets are read locally and anything else is
                        // fetched from its URI.
                        pendingTrackInfoItem = audioItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String assetName = audioItem.uri;
                                // The asset path gets the playlist folder as a prefix when one is
                                // set; for example, folder "music" and URI "a.mp3" open
                                // "music/a.mp3", while a null or empty folder opens "a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    assetName = audioFolder + "/" + assetName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);

                                AssetFileDescriptor[] taskParams = {assetFileDescriptor};
                                task.execute(taskParams);

                            } catch (IOException ex) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // empty info is posted, so the progress dialog is still replaced
                                // by a result.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    final AudioItem item = audioItem;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote items are read from their URI by RemoteInfoTask.
                            String url = audioItem.uri;
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            String[] params = {url};
                            task.execute(params);
                        }
                    }
                } else {
                    // Posted so the removal runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_LOADING);
                            }
                        });
                    }
                }
            } break;
        }
    }

    /**
     * Reads the player type, starts binding to both services, registers the three local receivers
     * if needed and refreshes the controls from the service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The START action intent carries the player type; BIND_AUTO_CREATE creates the service if
        // it is not running, and serviceBinding stops a second bind before the connection arrives.
        if (!serviceBound && !serviceBinding) {
            // Start and bind to the service
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            int playerType = 3;
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", playerType);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start unless already bound.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            // Filter for service broadcast message intents
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register to receive service status broadcasts
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            // Filter for ringtone service broadcast message intents
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register to receive ringtone service broadcasts
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the playlist manager's loaded, not loaded, saved, expanded and error
        // broadcasts.
        if (playlistManagerReceiver == null) {
            // Filter for playlist manager broadcast message intents
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register to receive playlist manager broadcasts
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Make sure UI refreshed (may miss the broadcasts that follow this)
        refreshPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position and track state in the activity preferences each time
        // the screen loses focus.
        savePlaylistState();
        // Ends the retained-instance phase marked in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved here unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio194881_PlaylistManager.isSavingOrExpanding(this)) {
                // Playlist manager is not saving, so start saving here.
                savePlaylist();
            }
        }

        // Cancel any cache sync in progress
        if (cacheSyncTask != null) {
            // Cancels any cache sync in flight.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags reset so the next onStart binds again; the audioService reference
        // itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregisters in the same order the receivers were registered in onStart, nulling each
        // field so onStart registers it again.
        if (audioServiceReceiver != null) {
            // Unregister receiver for service broadcasts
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

        // Stops the once-a-second progress callbacks posted on the time label.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so they are looked up again on return; blinking and the refresh
        // animation are stopped too.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancel any pending track info task
        if (trackInfoTask != null) {
            // Stops a track info fetch still running when the activity goes away.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;    // cancel any pending display of track info

        audioService = null;            // release AudioService reference

        super.onDestroy();
    }

    /**
     * Background pass that reconciles each playlist track's cache record with files on disk and
     * with the service's playback state, returning a Boolean that says whether anything changed;
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it without a check.
         */
        Radio194881 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked and false is returned.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    // When the service plays this playlist its current item is compared against
                    // each track; otherwise AudioItem.empty() is used for that comparison.
                    boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int trackCount = radio.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = radio.playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;   // invalid item
                        }
                        String trackUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        // Only tracks the cache already knows about are reconciled against disk.
                        if (radio.audioCacheService.hasItem(trackUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackUri);
                            // A pinned item stays downloaded only with its file present.
                            // Otherwise it is marked not downloaded.
                            if (cacheItem.downloaded) {
                                // Pinned item, file MUST exist to remain downloaded
                                if (!radio.cacheFileExists(cacheItem.fileName)) {
                                    // A pinned track whose file is gone is no longer marked
                                    // downloaded.
                                    radio.audioCacheService.setDownloaded(trackUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded item needs to find its file, if it doesn't it's no longer downloaded
                                if (radio.cacheFileExists(cacheItem.fileName)) {
                                    // A DOWNLOADED track whose file exists becomes pinned; if the
                                    // file is missing its state drops to NONE. Either way the list
                                    // needs a redraw.
                                    radio.audioCacheService.setDownloaded(trackUri, true);
                                } else {
                                    // File not found
                                    radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // Status is read from the cache item fetched above.
                            CacheItem.CacheState status = cacheItem.state;
                            // A queued item starts downloading only while downloads are allowed, and never for
                            // live streams.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                // Queued item, download if not live stream
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Queued tracks start downloading only while downloads are
                                    // allowed, and never for live streams.
                                    radio.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !isCurrentItem)) {
                                // Item is not current track, so set to stopped
                                radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                // A track still marked playing or streaming that is not the
                                // service's current track is set to STOPPED.
                                changed = true;
                            }
                        }

                        // The service's current track takes its status from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused.
                        if (playingThisPlaylist && isCurrentItem) {
                            // Item is the loaded playlist current track, so update its status
                            if (radio.audioService.isPlaying()) {
                                // Item is being played, either streaming or not streaming
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // Neither playing nor paused: this track is left as it is and not
                                // counted as a change.
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound audio service only file presence is checked; for example, a
                    // pinned track whose file is missing is unpinned, while one whose file exists
                    // is skipped.
                    int trackCount = radio.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = radio.playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;   // invalid item
                        }

                        String trackUri = audioItem.uri;
                        if (radio.audioCacheService.hasItem(trackUri)) {
                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(trackUri);
                            if (cacheItem.downloaded) {
                                // Pinned item, file MUST exist to remain downloaded
                                if (radio.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setDownloaded(trackUri, false);
                            } else {
                                // Unpinned tracks are checked only when their state is DOWNLOADED.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // Downloaded item needs to find its file, if it doesn't it's no longer downloaded
                                if (radio.cacheFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setDownloaded(trackUri, true);
                                } else {
                                    // File not found
                                    radio.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean b = (Boolean) o;
            // Redraws only when the pass was not cancelled, something changed and the recycler
            // still exists.
            if (!isCancelled() && b.booleanValue() && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A swatch of -1 means there is no colour, so the controls bar keeps its background; theme is
     * passed on to applyToolbarColors, where -1 means derive the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantSwatchColor, int theme) {
        // Color the music controls bar with the toolbar swatch
        if (dominantSwatchColor != -1) {
            toolbarSwatchColor = dominantSwatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(theme);
    }
    // </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="Other methods">
    private String describeNowPlaying(AudioItem audioItem) {
        // Builds "title (album, artist, year)" with only the parts that are present, and appends
        // the URI when it is shareable; without a title the URI alone is used, and the result is
        // wrapped in the listening_to string.
        String nowPlaying = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = audioItem.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = audioItem.year;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "T", no album, artist "A", year "1999" gives "T (A, 1999)"; with
                // only an album "B" it gives "T (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying += title;
                if (audioItem.hasShareableUri()) {
                    // Include stream/podcast URI in the message
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying += audioItem.uri;
                }
            }
        }

        // A null item still returns the listening_to text, formatted with "".
        return getString(R.string.listening_to, nowPlaying);
    }

    private void setCurrentTimeText(String text) {
        // The label is looked up lazily and cached; the cache is cleared only by the field being
        // reset elsewhere.
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist; the answer arrives as PLAYLIST_LOADED,
        // or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.action.LOAD", null,
                this, Radio194881_PlaylistManager.class);
        String filename = "Radio194881_playlist.json";
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        // Max age is in milliseconds, as given by ONE_DAY or 0L from the callers.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context for the intent; the manager reports back with
        // PLAYLIST_EXPANDED, or an ERROR carrying ERROR_EXPANDING.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194881_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio194881/radio_playlist_" + Integer.toString(586937) + "_" + Integer.toString(236164) + "_" + Integer.toString(194881);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // An expander with the same settings onCreate uses is stored as the manager's current
        // playlist before the EXPAND intent is sent.
        Radio194881_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager gets the resource array ids and the file name rather than the data itself.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194881_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194881_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194881_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194881_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194881_playlist.json");
        // Save the playlist at the end of the expand process
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The animation is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR_EXPANDING
        // status.
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and later only swaps its playlist, then restores
        // the saved scroll row (0 if none was stored) and handles any pending auto-play.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio194881));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a bound service, autoPlayTrack is left for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist; paused on this same playlist, nothing starts,
                // but the request is still used up.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the
        // per-activity preferences used for scroll state.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The stored mode wins, then the playlist's, then the service's, then SEQUENTIAL; a stored
        // name that is not a ShuffleMode constant makes valueOf throw.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes to both the local playlist and the service's playlist, which may be
        // different instances, then is stored and confirmed with a toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter and the local playlist through its field;
        // REPEAT_MODE is read back when a saved playlist is loaded.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid presses replace its text instead of queueing several
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaylistState() {
        // Without a layout manager nothing is saved, not even the track state.
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION when no row is fully visible, stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                // NO_POSITION is -1, so without this refreshPlaylistView would scroll to -1.
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    // Playback state name and current index are stored only when a playlist
                    // exists.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the playlist manager service to be saved.
     */
    private void savePlaylist() {
        // Start playlist manager service
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.action.SAVE", null,
                this, Radio194881_PlaylistManager.class);
        String filename = "Radio194881_playlist.json";
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
        // The playlist is handed over through a static slot, which the manager reads when handling
        // the SAVE intent.
        Radio194881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets progressActive
     * so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu item not available yet, start when the options menu is created
            pending = true;
        }
        progressActive = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when there is no menu item, so no deferred start remains.
        progressActive = false;
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as available; only PHONE_TYPE_NONE reports no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyToolbarColors(int color) {
        // -1 takes the text colour of the toolbar theme; if that theme attribute does not resolve,
        // the previous controlColor stays.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // The secondary colour defaults to the control colour and becomes the theme's accent
        // colour when the theme resolves.
        secondaryControlColor = controlColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryControlColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }

        // Tints play, pause and stop and colours the title and time text; views missing from the
        // layout are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showAlert(String message, DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener) {
        // Positive and negative buttons share one listener, which tells them apart by the which
        // argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    private void requestStoragePermissionThenSet(int requestCode, int index) {
        // The waiting action is recorded before any dialog or request, because the answers arrive
        // in later callbacks.
        pendingRequestCode = requestCode;
        pendingChoiceType = index;
        // Without storage permission it either explains first and then asks, or asks directly; the
        // answer comes back to onRequestPermissionsResult under the MENU_* code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial, in which case the explanation dialog is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showAlert(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio194881.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingChoiceType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingChoiceType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission already held, so the sound is set at once and the waiting action is cleared.
        switch (requestCode) {
            case MENU_RINGTONE:
                startSetRingtoneService(index, RINGTONE_RINGTONE);
                break;
            case MENU_NOTIFICATION:
                startSetRingtoneService(index, RINGTONE_NOTIFICATION);
                break;
            case MENU_ALARM:
                startSetRingtoneService(index, RINGTONE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingChoiceType = -1;
    }

    private void requestWriteSettingsThenSet(int requestCode, int index) {
        // Records the waiting action, then explains before opening the system screen where
        // write-settings access is granted.
        pendingRequestCode = requestCode;
        pendingChoiceType = index;
        showAlert(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the write-settings screen for this package;
                                // onActivityResult picks up the answer under
                                // WRITE_SETTINGS_SET_SOMETHING.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, WRITE_SETTINGS_SET_SOMETHING);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingChoiceType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingChoiceType = -1;
                    }
                });
    }

    private void startSetRingtoneService(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone for the RINGTONE type; each failure shows a toast and stops.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        if (playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneAvailable() && ringtoneType == RINGTONE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service gets the item, the playlist folder and the type; its result comes back as a
        // broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RINGTONE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                // Only the three RINGTONE_* values are accepted.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean isNewInfoHtml(String url) {
        // A null URL is never new; otherwise any URL other than lastBadHtml is, so while
        // lastBadHtml is null every non-null URL counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String filePath) {
        // The stored name is turned into a full path by the cache service; without the service, or
        // with an empty name, the file counts as missing.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        // Fetch state is cleared immediately, even when this runs from a task callback, and the
        // dialog work is posted to the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Order matters: the progress dialog is removed, the fields are filled, scroll is
            // reset to the top, showingTrackInfo is set so onPrepareDialog fills the view, and
            // only then is the info dialog shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewInfoHtml(audioItem.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, StreamInfo trackInfo) {
        String shoutcastInfo;
        // A result that is the StreamInfo.empty() instance is treated like no result, leaving only
        // the item title and no stream block.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            // With real stream info the title is the item title, a blank line, then the song
            // title; for example, "Radio X" and "Song" give "Radio X\n\nSong".
            String newline = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + newline + newline + trackInfo.getSongTitle()
                    : audioItem.title;
            // A nonzero status shows as online and 0 as offline, followed by the listener counts
            // and the bitrate, one per line.
            shoutcastInfo = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked, so those rows stay hidden; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; list positions map one to one onto playlist indexes.
        if (position < 0) {
            return;
        }

        // Selected list item
        int index = position;
        // Plays the tapped row.
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses a MENU_* group and the track index as its item id, which is how
        // onContextItemSelected reads both; track info needs a non-null item and ringtone also
        // needs a phone.
        if (playlist != null && playlist.isValidIndex(position)) {
            int index = position;
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Add an item to get track info
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids of -1 do not carry a track index, so the base class handles them.
        int position = item.getItemId();
        // Menu item IDs != -1 are handled here, else pass to super
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int index = position;
        int id = item.getGroupId();

        switch (id) {
            // The item is cached and the progress dialog shown; onPrepareDialog then starts the
            // matching fetch. True is returned even without a playlist.
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Cache the context menu audio item
                        pendingTrackInfoItem = audioItem;

                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                return true;
            }
            case MENU_RINGTONE: {
                // Disabled: consumed with no action. With write-settings access, the flow goes on
                // to the storage step; without it, write-settings access is asked for first.
                if (!ringtoneMenuEnabled) {
                    // Ringtone menu not enabled
                } else if (canWriteSettings()) {
                    // Write settings permission granted, storage permission is still needed
                    requestStoragePermissionThenSet(MENU_RINGTONE, index);
                } else {
                    // "Manage write settings" permission not yet granted, request it
                    requestWriteSettingsThenSet(MENU_RINGTONE, index);
                }
                return true;
            }
            case MENU_NOTIFICATION: {
                if (!notificationMenuEnabled) {
                    // Notification menu not enabled
                } else if (canWriteSettings()) {
                    // Write settings permission granted, storage permission is still needed
                    requestStoragePermissionThenSet(MENU_NOTIFICATION, index);
                } else {
                    // "Manage write settings" permission not yet granted, request it
                    requestWriteSettingsThenSet(MENU_NOTIFICATION, index);
                }
                return true;
            }
            case MENU_ALARM: {
                if (!alarmMenuEnabled) {
                    // Alarm menu not enabled
                } else if (canWriteSettings()) {
                    // Write settings permission granted, storage permission is still needed
                    requestStoragePermissionThenSet(MENU_ALARM, index);
                } else {
                    // "Manage write settings" permission not yet granted, request it
                    requestWriteSettingsThenSet(MENU_ALARM, index);
                }
                return true;
            }
            case MENU_SHARE: {
                Intent sendIntent = null;
                // Shares the row's description; a missing item or playlist shows a toast instead.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // Found the audioItem, share it!
                            String message = describeNowPlaying(audioItem);
                            // describeNowPlaying always returns text formatted by listening_to, so
                            // this fallback applies only if that result is empty.
                            if (message.length() == 0) {
                                // No current track to share, so share station name instead
                                String stationName = StationNames.getName(this, stationIndex);
                                message = getString(R.string.listening_to, stationName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            // Selected track was not in playlist
                            int messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            }
            // Group 11 downloads the track and plays it once done; live streams and items that
            // cannot be downloaded are skipped.
            case 11: {
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play and load PendingIntents take separate request codes from
                        // IdGenerator. Android reuses a PendingIntent that has the same
                        // request code and an equal Intent, so sharing a code could hand back the
                        // wrong one.
                        int requestCode = IdGenerator.next();
                        // The play intent names the track index, player type, playlist id, the
                        // manager prefix and the title when present.
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio194881_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        // A PendingIntent for loading the saved JSON playlist travels inside the
                        // play intent as an extra.
                        Intent loadIntent = Radio194881_PlaylistManager.createLoadIntent(this,
                                "Radio194881_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 keeps the default PendingIntent behaviour.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with autoplay set starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Group 12 queues a download only; the intent route sets AUTOPLAY to
                        // false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            }
            case 13: {
                // Cancel the download of the track
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                // Play the track
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // Groups 16 and 17 act only when the row is the service's current track of
                    // this playlist, and set autoStart false so a service restart does not resume
                    // playback.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                // Stop the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 18: {
                // Reset the playback position of the track
                if (audioService != null && playlist != null) {
                    // Group 18: for the service's current track, playback is stopped and the saved
                    // position set to 0; for any other row, only the position is reset, and only
                    // with a cache service. The list is redrawn when something changed.
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete the downloaded file of the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Group 19 deletes the cached file, through the bound service or else
                        // through a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
        } // end switch

        // Unhandled groups go to the base class.
        return super.onContextItemSelected(item);
    } // end onContextItemSelected method
    // </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="AudioService methods">
    private void refreshPlaybackUi() {
        // Pulls state from the service: nothing happens before the service connects or while it
        // plays another playlist.
        if (audioService == null) {
            return;
        }
        if (isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is read from the service only when no title view is cached, which is
                // the case after onStop or playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows "0:00".
                String timeText = position == -1 ? "0:00" : TimeFormatter.format(position);
                setCurrentTimeText(timeText);

                boolean playing = audioService.isPlaying();
                if (playing) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single once-a-second chain running.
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

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this playlist, and exactly one of the two buttons is
        // visible.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        // Starting and stopping are ignored until the blink timer exists.
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Stopping always leaves the label visible, whatever the blink phase was.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Zeroes the seek bar if the layout has one and resets the time label.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Plays the track at the given index of the playlist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Set current track index (for multi-track playlists)
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the AudioItem at that position in the playlist
        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or a bound service nothing plays,
        // though the playlist's current index has already moved.
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {

            // Make sure audio service has a reference to the current playlist
            audioService.setPlaylist(playlist);

            // Same player type value used by every play path in this class.
            audioService.playerType = 3;

            // Make sure playback does not get started if the service restarts
            audioService.setAutoStart(false);

            // The track index goes in the PLAY intent; the service receives this playlist just
            // above.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clear the playing item cached references
            trackTitleView = null;

            // Bind to the service only if not already bound
            if (!serviceBound) {
                // If not yet bound, binds with the play intent so the connection callback
                // refreshes the controls; when bound, refreshes now.
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so the title survives rotation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Same playlist here means the service's playlist passes isSamePlaylist against the local
        // one, not that they are one instance.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Makes the given playlist the one the AudioService uses, keeping the current track and
     * playback state of the service when it already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, moving the service's current track onto it when both
        // are the same playlist; a different service playlist keeps the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The identity check compares against the playlist field, which callers set to
                // newPlaylist before calling.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item still matches the service's current
                    // item; otherwise the item is found in the new playlist, first by item and
                    // then by URI. For example, a stale index 3 with the playing track now at 5
                    // gives 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Locate the service's current track in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid, including -1, leaves the new playlist's current
                    // index alone.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, refreshes the controls, then shares or
        // adopts a playlist and carries out any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get an AudioService reference
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();

            // Show correct playback status in this activity's controls
            refreshPlaybackUi();

            // Resumes blinking if the service is paused on this playlist.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same as ours replaces the local
                // instance, so local edits reach what is playing; a different non-empty one is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Replace local playlist with service playlist so updates go to the
                        // right playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheSyncEnabled());
                        isCacheSyncEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // AudioService has no playlist or an empty one, so share this playlist with it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();

                // Auto-play lands here when binding finished after refreshPlaylistView ran.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        } // end onServiceConnected method

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        } // end onServiceDisconnected method
    }; // end ServiceConnection anonymous class

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is switched to audio_cache.dat and mergeAndDeleteCache is called with
            // this screen's cache file name on every connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194881_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache observer is dropped when the connection is lost.
            cacheServiceBound = false;
            cacheObserver = null;
            isCacheSyncEnabled();
        }
    };

    // Makes the current time label blink while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label; with blinkVisible starting false, the first tick hides
            // it.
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the time every second while playing and stops rescheduling itself once
            // playback stops.
            if (audioService == null) {
                return;
            }
            // With a seek bar, the repost goes on the seek bar; without one, it goes on the time
            // label.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            isTimeDisplayEnabled();
            // A position of -1 shows "0:00".
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    // </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="AudioService receiver">
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                // The state string maps onto the enum by name; a null or unknown name makes
                // valueOf throw.
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Update UI according to current playback state
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the pause button and a zeroed position ahead of playback.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing pulls position and title from the service and restarts the progress
                    // updates.
                    case Playing:
                        // Playback started or resumed
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused swaps back to the play button and blinks the time label.
                    case Paused:
                        // Playback paused
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the list so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and current time label
                if (seekBar != null) {
                    // Position comes from the broadcast extra, defaulting to 0.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String title = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder; while stopped, a real title is
                // blanked unless the placeholder is already showing.
                if (title == null || title.length() == 0) {
                    // No current track
                    title = getString(R.string.no_track);
                } else {
                    // Title from audio stream
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Audio playback is stopped, so clear title info
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Error messages take over the title line.
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        } // end onReceive method
    } // end AudioServiceReceiver inner class
    // </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="SetRingtoneService receiver">
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    // </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="AudioCacheService receiver">
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }
    // </editor-fold>

    /// <editor-fold defaultstate="collapsed" desc="PlaylistManager receiver">
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
         * missing file starts an expansion, and expand errors stop the animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playingThisPlaylist is worked out against the old playlist before the field is
            // replaced; a service with no playlist also counts.
            if ("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if AudioService should use the loaded playlist
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Set the repeat mode and shuffle mode
                SharedPreferences prefs = getAudioPreferences();
                // Repeat comes from the stored REPEAT_MODE, or OFF when none is stored; shuffle
                // comes from getShuffleMode.
                String repeatName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = repeatName != null
                        ? Playlist.RepeatMode.valueOf(repeatName) : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the current playlist with the saved playlist
                Playlist savedPlaylist = Radio194881_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves everything unchanged.
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    // Loaded playlists get the saved repeat mode (the default, OFF, when none is
                    // saved) and the current shuffle mode, whatever the stored playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Service hand-over first, then the view, which may start auto-play, and then
                    // the playlist is sent back to the manager's SAVE action.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    // A service that was on the old playlist, or had none, now takes the loaded
                    // one.
                    if (playingThisPlaylist) {
                        // Make sure AudioService is using the new (loaded) playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();

                    // Restarts blinking if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isCacheSyncEnabled();
                }
            } else if ("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist to load, so build it from the resources
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if AudioService should use the expanded playlist
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Set the repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the current playlist with the expanded playlist
                Playlist savedPlaylist = Radio194881_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingThisPlaylist) {
                        // Make sure AudioService is using the new (expanded) playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheSyncEnabled();
                } // end if playlist replace was successful
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.renbelix.narodnamuzika.Radio194881.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check for specific error status
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                // Errors without a status are ignored; only ERROR_EXPANDING stops the refresh
                // animation.
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Failed to expand the playlist
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    // </editor-fold>
}
