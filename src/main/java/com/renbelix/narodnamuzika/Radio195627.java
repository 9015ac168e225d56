/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback by sending intents to AudioService and cache requests to AudioCacheService.
 * onCreate either builds the playlist at once from resource arrays or, for an expandable playlist,
 * asks Radio195627_PlaylistManager to load or expand it. That result comes back as a local
 * broadcast, which PlaylistManagerReceiver installs, syncs with the service and shows. onStart
 * binds both services and registers three receivers, and onStop undoes each step, so service
 * references and cached views are only live between those two calls. Track info is fetched by a
 * background task behind managed dialog 3 and then shown in dialog 2.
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
 * Acts as its own click listener for the control buttons, and as the item-click and context-menu
 * callback that PlaylistAdapter calls with a playlist position.
 */
public class Radio195627 extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", put back into the title on recreation, and compared with R.string.no_track
     * before the title is blanked on a stop.
     */
    private String statusText;

    // Toolbar colors
    private int toolbarColor;
    /**
     * applyThemeColors replaces this with either the passed text color or the one resolved from
     * the toolbar theme. It keeps this start value only when -1 is passed and the theme attribute
     * does not resolve.
     */
    private int toolbarTextColor = -536870913;
    /**
     * Derived in applyThemeColors: it starts as toolbarTextColor and becomes the toolbar theme's
     * accent color when that theme resolves.
     */
    private int accentColor = -536870913;

    /**
     * -1 means no station chosen yet. onCreate replaces it with StationNames.getDefaultIndex, and
     * both share paths use that station's name as the fallback message.
     */
    int stationIndex = -1;

    // Analytics
    private static String getEventName()
    {
        // Lower-cases the activity type and appends a suffix, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Permissions stuff
    private int pendingRequestCode = -1;
    /**
     * While a permission request is open, pendingRequestCode holds the sound kind (1 ringtone, 2
     * notification, 3 alarm) and pendingRequestType holds the playlist position. -1 in both means
     * nothing is pending, and every path that ends a request resets both together.
     */
    private int pendingRequestType = -1;
    /**
     * Gates for the context menu: the ringtone, notification and alarm entries are added only when
     * their flag is true, and the share entry only when shareAllowed is. shareVisible decides
     * whether the toolbar share item is kept or removed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    // Audio service connection
    private AudioService audioService;
    /**
     * True from onServiceConnected until unbinding; onStop unbinds only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Null exactly when the receiver is not registered. onStart creates and registers it, and
     * onStop unregisters and nulls it, so it is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared on disconnect or unbind; onStart binds again
     * only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader cacheWatcher;

    // Receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Like audioServiceReceiver, each of these is null exactly when it is not registered with the
     * local broadcast manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All receivers here register with this in-process manager, so only broadcasts sent through
     * LocalBroadcastManager inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the activity, so posted runnables run on the thread that built it. It is used
     * to move dialog removal and display out of onPrepareDialog and the track-info listeners.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and nulled in onStop, so no cache scan outlives the visible activity.
     */
    private CacheStatusTask cacheStatusTask;

    // Resources
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState only while
     * the dialog is showing, restored in onCreate with a default of 0, and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog. applyTrackInfo fills them, and they are saved and
     * restored with the instance state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is non-null from the context-menu request until
     * showTrackInfo or a cancel clears it, and it is saved as a Parcelable so a recreated activity
     * still knows a fetch was running.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned null. isNewBadHtml compares against it so
     * that stream is not queried again. volatile makes a write from the listener visible to other
     * threads.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist manager builds the playlist rather than the resource arrays directly.
     * It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready; each
     * place that acts on it clears it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * The list of tracks. refreshAdapter creates its adapter once and afterwards only hands that
     * adapter new playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toolbar action items
    private MenuItem refreshMenuItem;

    // Animation state flags
    private boolean progressOnReady;
    /**
     * progressOnReady records a refresh animation that was requested before the refresh menu item
     * existed; onCreateOptionsMenu starts it later. needsRefresh keeps the refresh item in the
     * menu and is true only for expandable playlists. Both are saved in the instance state.
     */
    private boolean needsRefresh;

    // Dialog state flags
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It may be swapped for the service's own instance when both
     * describe the same playlist, so that the current index and state are shared.
     */
    private Playlist playlist;

    // Player controls
    private SeekBar seekBar;
    /**
     * The setters below look these views up lazily. onStop nulls trackTitleView and seekBar so
     * they are found again after a restart.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Read again from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    // Whether the elapsed time is currently shown while blinking
    private boolean timeVisible = false;

    /**
     * Display rotation at creation time, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever of onServiceConnected and refreshAdapter first has both a playlist and a service
     * plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it decides which playlist object the activity and the
     * service share, then runs any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service in serviceRef; the result is null-checked before each
            // use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist checks, so the time and buttons
            // reflect what the service is already doing.
            showsElapsedTime();
            refreshPlayerUi();

            // A paused service on this playlist makes the elapsed time blink, the same as a Paused
            // broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service already holding a non-empty playlist keeps it; an empty or missing one
                // is given the activity's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same playlist, the activity adopts the service's
                    // object and points the adapter at it, so later index changes are seen by
                    // both.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCachingEnabled());
                }

                isCachingEnabled();

                // An explicit track from the intent wins over the pending first-track play. For
                // AutoPlayTrack 4, track 4 starts, both markers are cleared, and the return skips
                // the check below.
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
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; only its flag and reference are kept here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is set first; then the entries from this activity's own cache
            // file are merged in and that file is deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195627_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheWatcher = null;
            isCachingEnabled();
        }
    };

    // Toggles the elapsed time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current flag and then flips it, so the view alternates. With
            // timeVisible false, the first tick hides the time and the next shows it again.
            // stopBlinking ends the cycle and forces the view visible.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Two paths: with a seek bar both the bar and the time text move, and without one only
            // the text does. A position of -1 is shown as "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // The runnable reposts itself only while the service plays, so the loop ends
                    // on its own after a pause or stop; refreshPlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio195627.this.progressUpdater, 1000L);
                    }
                    return;
                }

                showsElapsedTime();

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio195627.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the toolbar menu from the activity's state: the share item is kept only when
     * shareVisible is true, and the refresh item only when needsRefresh is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem;

            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured here because startRefreshAnimation needs it. An animation
        // that was requested earlier, while the item did not exist, starts now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item the field is nulled, so later animation requests are only
            // recorded in progressOnReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets up the controls and the list, restores saved state, then chooses how the playlist is
     * obtained. It is either built at once from resource arrays, loaded or expanded through the
     * playlist manager, or left to a manager operation already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // True when a track info dialog was showing or a fetch was running before recreation;
        // either case makes the saved-playlist load use a maximum age of zero.
        boolean trackInfoPending;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195627_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            // The stub is replaced by the radio controls layout; NO_ID keeps the inflated layout's
            // own id.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet known, then wired to onClick. A layout without
        // one of them leaves that field null.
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
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which lets it skip full relayouts.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Restore state
        if (savedInstanceState != null) {
            // Keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was still running counts as pending even when no dialog was showing.
            if (gettingTrackInfo != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved status text is put straight back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        // Extras are read only on a fresh start, so a recreated activity does not repeat the auto
        // play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is idle, the playlist source is decided now. When it is busy,
        // its result broadcast delivers the playlist instead.
        if (!Radio195627_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio195627_track_types, R.array.Radio195627_track_files);

            if (playlistExpandable) {
                // Remote (expandable) playlist.
                // Load playlist from persistent store if it exists and has not expired,
                // otherwise expand it again.
                needsRefresh = true;
                // 86400000 ms is 24 hours (86400000 / 3600000 = 24), so a saved playlist up to a
                // day old is reused. With track info showing or pending, the limit is 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Local playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Local playlist: built synchronously from the four resource arrays with automatic
                // expansion, the stored shuffle mode and repeat off, and tagged with this class as
                // owner.
                builder.path = "Radio195627/radio_playlist_586937_236164_195627";

                Playlist.PlaylistExpander filledBuilder = builder.withResources(
                        this,
                        R.array.Radio195627_track_files,
                        R.array.Radio195627_track_titles,
                        R.array.Radio195627_track_descriptions,
                        R.array.Radio195627_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.shuffleMode = getPlaybackMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.ownerClassName = getClass().getName();

                playlist = filledBuilder.build();

                // Shows the playlist at once. The service is normally not bound yet at this point,
                // so any auto play waits for onServiceConnected.
                refreshAdapter();
            }

        } else {
            // Playlist manager is busy.
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, both flags are computed here; after
                // recreation they came from the saved state.
                needsRefresh = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio195627_track_types, R.array.Radio195627_track_files);
            }

            // Only an expansion shows the refresh animation. Since the menu does not exist yet,
            // the request is deferred through progressOnReady.
            if (Radio195627_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow media volume buttons to work even if music is not playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current rotation; if getDefaultDisplay returns null, the field stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the receivers each time the activity becomes visible;
     * onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a connection exists or is still pending.
        if (!serviceBound && !serviceBinding) {
            Intent intent;

            serviceBinding = true;

            intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            // The player type extra is 3, the same value assigned to audioService.playerType
            // throughout this class.
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // playerConnection.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // One filter covers the player's state, now-playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter ;

            filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Covers each outcome the playlist manager reports: loaded, not loaded, saved, expanded
        // and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is bound. After a restart with an existing binding, it
        // brings the controls up to date.
        refreshPlayerUi();
    }

    // Updates UI after connecting to service or resuming activity.
    private void refreshPlayerUi() {
        int position;

        // Without a service, or while the service plays another playlist, the controls are left
        // untouched, so another screen's playback never changes them.
        if (audioService == null) {
            return;
        }

        // Update UI only if we're the registered player
        if (!isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is taken from the service only when the title view has not been looked up
            // yet, which is the case after onStop or playTrack null it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // Removing before posting leaves a single pending updater, so repeated calls
                    // do not make the ticks run faster.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        } else {
            setTimeText("0:00");
        }

        // updatePlayPauseButtons also checks the playlist, so pause is shown only while this
        // playlist plays.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    // Continues loading playlist after activity is restarted.
    @Override
    protected void onRestart () {
        super.onRestart();

        // Only manager-built playlists resume here. An EXPANDED status triggers a new expansion,
        // and a SAVED one triggers a load with the 24-hour limit; other statuses do nothing.
        if (playlistExpandable) {
            PlaylistStatus status;

            AdManager.refresh();

            status = Radio195627_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save state
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list index so we can resume at the right spot.
        savePlaybackState();

        // Resetting here makes a flag set during a configuration change last only until the next
        // pause.
        configChanging = false;
    }

    // Saves playback state and list position.
    private void savePlaybackState() {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            int index;

            // The first fully visible row is stored; with no row fully visible (NO_POSITION), row
            // 0 is used. refreshAdapter scrolls back to this row.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                // No item is completely visible.
                index = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playlist's playback state is stored by enum name, together with its
                        // current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves a manager-built playlist, cancels the cache scan, unbinds both services, unregisters
     * the three receivers and stops the timers, so nothing from onStart stays active while the
     * activity is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving or expanding.
            if (!Radio195627_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next refresh look them up again and re-read the
        // title from the service.
        trackTitleView = null;

        seekBar = null;

        // stopBlinking leaves the time visible; stopRefreshAnimation collapses the refresh item
        // and clears any deferred start.
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A fetch that is still running is cancelled, and the fetch item and the service reference
        // are dropped before the base class finishes.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handles options menu selection.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go on to the base class through handled = false. The shuffle
        // items also go there after applying their mode.
        boolean handled;

        handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is stored before the refresh so refreshAdapter can scroll back
                // to it.
                savePlaybackState();

                expandPlaylist(); // Refresh

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they fall through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share: {
                // The message prefers the service's now-playing text plus the current item's
                // shareable URI. Without a current service track it describes the playlist's
                // current item, and an empty result falls back to the station name. With
                // now-playing text T and shareable URI U, the message is listening_to(T), then a
                // space and U.
                String message;

                message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title;
                    AudioItem serviceItem;

                    title = audioService.getNowPlayingText();
                    // Empty text and the no-track placeholder are not shared.
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += serviceItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                break;
            }

            case R.id.stop:
                // Stop goes through the service's own stop action, delivered with startService.
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    // Displays context menu for the audio track at specified position.
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        AudioItem audioItem;

        // No playlist, or an invalid position, adds nothing.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        audioItem = playlist.getItem(position);

        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Each entry uses the position as its item id and a group id for its action: 6 track
            // info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes
            // both.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Set device sound
        if (ringtoneAllowed && isPhone()) {
            // The ringtone entry also requires a telephony device.
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Handles context menu selection.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        int position;

        // The item id carries the playlist position and the group id carries the action. Items
        // with id -1 and unknown groups go to the base class.
        position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    // Setting a sound needs two permissions: write settings first, through the
                    // system screen when it is missing, then storage. onActivityResult continues
                    // the chain after the settings screen.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                // Share
                if (shareAllowed) {
                    intent = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String message;

                            // An empty text falls back to the station name.
                            message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // showDialog(3) opens the progress dialog, and its onPrepareDialog starts
                        // the fetch for this item.
                        gettingTrackInfo = audioItem;

                        showDialog(3);
                    }
                }
                break;

            case 11: {
                // Add to cache and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    // Only downloadable items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent autoplayIntent;
                        int requestCode;
                        String title;
                        Playlist currentPlaylist;
                        Intent playIntent;
                        Intent loadIntent;

                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones. Intents that differ only in their extras would otherwise match an
                        // existing PendingIntent.
                        requestCode = IdGenerator.next();

                        currentPlaylist = playlist;
                        title = audioItem.title;

                        // The play intent carries the track index, the player type, the playlist
                        // id, the manager prefix and, when present, the title. The cache service
                        // receives it as the autoplay intent.
                        playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195627_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }

                        // A second PendingIntent, with its own request code, wraps a load of the
                        // same playlist JSON file and travels inside the play intent.
                        loadIntent = Radio195627_PlaylistManager.createLoadIntent(this, "Radio195627_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the download is not started and the error is
                        // shown.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request is
                        // sent as a DOWNLOAD intent that starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case 12:
                // Add to cache
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Queues the download without autoplay.
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel add to cache
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // This needs a bound cache service; without one nothing is cancelled.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play and stream, play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    // Pause is sent only when the service plays this playlist and the position is
                    // playable; auto start is turned off first.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: {
                // Clear and flush
                boolean changed;

                // Resets the item's cache progress to 0, and also stops playback when the service
                // is on this playlist. The list is redrawn only when something changed.
                changed = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                // Remove from cache
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event.
        return true;
    }

    // Handles results from permission requests.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] paUssions, int[] grantResults) {
        boolean granted;

        // The request code is the sound kind passed to requestPermissions, and the position comes
        // from pendingRequestType. An empty result array, as on a cancelled request, counts as
        // denied. The pending state is reset whatever the outcome.
        switch (requestCode) {
            case 1:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, paUssions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    // Handles the result of the write settings screen.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write settings screen. If the permission is
        // now granted and a request is still pending, the storage step follows; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;

        // Two managed dialogs: 2 shows the track info, and 3 shows progress while that info is
        // fetched.
        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. Both the OK button and
                // cancelling clear showingTrackInfo.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Getting track info
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog, so a later
                        // showDialog(3) builds a new one. With no task running, cancelling only
                        // dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Fills in the track info dialog, or starts fetching the track info.
    // This is called immediately before the dialog is shown.
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Content is filled only while showingTrackInfo is true. Each field follows the
                // same rule: a non-empty value shows its heading, divider and text, and a null or
                // empty value hides all three with GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View dividerView;
                    TextView contentView;

                    // Title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the no-title placeholder instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    dividerView = trackInfoView.findViewById(R.id.artist_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position after layout.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // Chooses a fetch by item type: live streams query stream info, assets read the
                // packaged file, and anything else is fetched remotely. Each result goes to
                // showTrackInfo, which removes this dialog and opens dialog 2.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream is queried unless its last lookup returned null; that stream
                        // goes straight to empty info.
                        if (isNewBadHtml(audioItem.uri)) {
                            gettingTrackInfo = audioItem;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo result) {
                                    // A null result marks the stream so the next request skips the
                                    // query. showTrackInfo still runs with null, which
                                    // applyTrackInfo treats as no info.
                                    if (result == null) {
                                        // Remember the stream so it is not queried again.
                                        lastBadHtml = audioItem.uri;
                                    }

                                    showTrackInfo(audioItem, result);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                            return;
                        }

                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    TrackInfoTask.Listener listener;

                    gettingTrackInfo = audioItem;

                    // Completion listener to display the track info.
                    listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo result) {
                            showTrackInfo(audioItem, result);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String filename;
                            String assetFolder;
                            String path;

                            filename = audioItem.uri;
                            assetFolder = (playlist != null) ? playlist.folder : null;
                            // With playlist folder "tracks" and uri "a.mp3" the path is
                            // "tracks/a.mp3"; a null or empty folder leaves the uri as the path.
                            path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing.
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // Assume asset is missing.
                            e.printStackTrace();

                            // Fetch state is cleared at once, while removing the dialog and
                            // showing empty info are posted so they run after onPrepareDialog
                            // returns.
                            trackInfoTask = null;

                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(audioItem.uri);
                    return;
                }

                // With no item to fetch, the progress dialog is removed on the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play hands the activity's playlist to the service and starts it at the
                // playlist's current index, or at index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the playlist's cursor moves, and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle and confirms the change with a toast.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                break;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195627_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNamesArray;

        // The candidate parent screens come from the activity_000_classes string array.
        parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the content ad into the same layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no toolbar color, and the controls bar keeps its background. The
        // text color is passed on, where -1 again means resolve it from the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    // Sets the activity's content view.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Builds the "listening to" text for sharing an item.
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The details follow the title in parentheses: artist, album and year joined by ",
                // " in that order, skipping empty ones. Title "T" with artist "A" and year "Y"
                // gives "T (A, Y)"; album "B" alone gives "T (B)"; with none of the three the
                // result stays "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // A shareable URI is appended after a space. An item with no title but a URI
                // shares the URI alone; with neither, the text stays empty.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text is formatted into R.string.listening_to even when it is empty.
        return getString(R.string.listening_to, text);
    }

    // Asks for storage permission, then sets the sound of the given type.
    private void requestStoragePermission(int requestCode, int position) {
        // The request is stored before asking, because the answer arrives later in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the rationale dialog asks first. Only its positive button
            // issues the request; the other button and cancelling clear the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio195627.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
                return;
            }

            // The answer comes back to onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With the permission already held, the sound is set now and the pending state is cleared.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    // Loads the saved playlist unless it is older than maxAge.
    private void loadPlaylist(long maxAge) {
        // The file name and maximum age go to the manager, whose answer arrives as a broadcast:
        // PLAYLIST_LOADED installs the playlist, and PLAYLIST_NOT_LOADED starts an expansion.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.action.LOAD", null, this,
                Radio195627_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195627_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Shows the track info dialog for the given item.
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Fetch state is cleared at once, and the dialog work is posted to the handler so it runs
        // after the caller returns. The order matters: the progress dialog is removed, the fields
        // are filled, the scroll is reset, and showingTrackInfo is set, because onPrepareDialog
        // fills only when it is true. Only then is dialog 2 shown.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. The mode is stored under PLAYLIST_MODE, which getPlaybackMode reads first. Menu
     * calls pass no message, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the mode on the service and the local playlist and stores it under REPEAT_MODE, which
     * the PLAYLIST_LOADED handler reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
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

    // Fills the track info fields from the item and its stream info.
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;

        // Stream info that is the same reference as StreamInfo.empty() counts as none. With info,
        // a non-empty description follows the title after two line separators. The stream block
        // lists status, current and unique listeners, peak, maximum and bitrate, one per line.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A song title from the stream goes below the item title after a blank line: item
            // "Station" with song "Song" gives "Station", an empty line, then "Song".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always empty here, so their dialog sections stay hidden; the
        // description always comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Shows either the play or the pause button.
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;

        // Pause replaces play only while the service is playing this playlist.
        showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private boolean isCachedFileAvailable(String path) {
        // True only with a bound cache service, a non-empty path, and an existing file at the
        // location the cache service maps that path to.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNewBadHtml(String uri) {
        // False for null; otherwise true unless the URI equals the last stream whose lookup
        // failed.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    // Asks the user to allow modifying system settings.
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The pending request is stored before the rationale is shown. Only the positive button
        // opens the system write-settings screen for this package, and its result returns to
        // onActivityResult with code 50.
        pendingRequestCode = requestCode;
        pendingRequestType = position;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                return;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // A service holding another playlist keeps it, and nothing is handed over. For the
                // same playlist in another object, the old current index is kept when its item
                // matches what the service plays. Otherwise the playing item is searched by
                // identity, then by URI. If index 5 no longer holds the playing item and that item
                // sits at 7 in the new playlist, the index becomes 7; an item found by neither
                // search leaves the index unchanged.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the new object before the handover.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    private static boolean showsElapsedTime() {
        return true;
    }

    // Tints the player controls; -1 takes the color from the toolbar theme.
    private void applyThemeColors(int color) {
        // -1 means look the text color up from the toolbar theme. If the theme attribute does not
        // resolve, the current toolbarTextColor stays.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }

        accentColor = toolbarTextColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The accent color defaults to the text color, which is also the value handed to
            // getAccentColor.
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTextColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN draws the color only where the icon has pixels, so the icon keeps its shape
            // and takes the text color.
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Starts the service that sets the item as ringtone, notification or alarm sound.
    private void setRingtoneFromItem(int position, int ringtoneType) {
        // Setting a sound needs mounted external storage, a valid item that is not a live stream,
        // and, for ringtones, a telephony device; each failure shows its own toast. The service
        // receives the item, the playlist folder and the sound type, and its result broadcast
        // reaches SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // Looks the time view up once and keeps it; without that view the call does nothing.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    // Starts playing the track at the given position.
    private void playTrack(int position) {
        // The playlist cursor moves even when playback cannot start. Playback starts only when the
        // adapter has an item at the position and a service reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view makes refreshPlayerUi re-read the title from the service.
            trackTitleView = null;

            // When not bound, it binds with the play intent and onServiceConnected refreshes the
            // controls; when bound, it refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // A fixed OFF. The PLAYLIST_EXPANDED handler applies it, while the PLAYLIST_LOADED handler
        // reads the stored repeat mode instead.
        return Playlist.RepeatMode.OFF;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;

        // Alarm, ringtone and notification map to their names; any other type throws
        // IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }

        return getString(nameResId);
    }

    // Asks the playlist manager to expand the playlist again.
    private void expandPlaylist() {
        // Hands the manager, through setCurrentPlaylist, a playlist built with the same settings
        // as the local branch but without the resource arrays. It then sends the resource array
        // ids and the file name with save-after-expanding set. The refresh animation stays on
        // until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio195627_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio195627/radio_playlist_586937_236164_195627";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio195627_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195627_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195627_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195627_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195627_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195627_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    // Shows the playlist in the list and starts a pending auto play.
    private void refreshAdapter() {
        // Does nothing before the list exists.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only hand it the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195627));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row stored by savePlaybackState, or to row 0 when none was
            // stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Auto play never interrupts playback: && binds tighter than ||, so it starts only
            // when the service is stopped, or paused on another playlist. A service playing
            // anything, or paused on this playlist, is left alone. An explicit track is cleared
            // even when it was not played.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shared preferences file for the shuffle and repeat modes, separate from this activity's
        // own getPreferences store.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // The stored mode wins; without one it falls back to the playlist's mode, then the
        // service's, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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

    private boolean isPlayingThisPlaylist() {
        // True only when a service and a playlist exist and the service's playlist is the same
        // playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Stopping always leaves the time visible, whichever phase the blink was in.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before API level 23 there is no runtime write-settings permission, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isPhone() {
        // A missing telephony manager counts as a phone; otherwise any phone type other than NONE
        // does.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh animation, or defers it until the menu item exists.
    private void startRefreshAnimation() {
        boolean pending;

        // When the refresh item exists, its action view is expanded now; otherwise progressOnReady
        // remembers the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        progressOnReady = pending;
    }

    private void resetProgress() {
        // Resets the seek bar, if the layout has one, and the time text to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        // Also clears a deferred start, so a later menu build does not begin the animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressOnReady = false;
    }

    private void savePlaylist() {
        // The current playlist is handed over through the manager's static slot, then saved under
        // the same file name that loadPlaylist reads.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.action.SAVE", null, this,
                Radio195627_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195627_playlist.json");
        Radio195627_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts and turns a loaded or expanded playlist into the
     * activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean autoStart;

            action = intent.getAction();
            autoStart = false;

            if ("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist loadedPlaylist;

                // Playlist was loaded.
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoStart = true;
                }

                SharedPreferences prefs = getAudioPreferences();
                String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                // The repeat mode comes from REPEAT_MODE, or OFF when none was stored; an unknown
                // stored name makes valueOf throw.
                repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaybackMode();

                loadedPlaylist = Radio195627_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded playlist replaces the current one, takes the stored modes, and is
                    // synced with the service, shown and saved again.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    showsElapsedTime();
                    refreshPlayerUi();

                    // A paused service on this playlist restarts the blinking time.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    isCachingEnabled();
                }
                return;
            }

            if ("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not loaded, so expand it.
                expandPlaylist();
                return;
            }

            // Follows the same steps as a load, except that the repeat mode is the fixed OFF from
            // getRepeatMode. No save is sent here; expandPlaylist's request already sets
            // SAVE_AFTER_EXPANDING.
            if ("com.renbelix.narodnamuzika.Radio195627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist was expanded
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist currentPlaylist;

                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    autoStart = true;
                }

                repeatMode = getRepeatMode();
                shuffleMode = getPlaybackMode();

                currentPlaylist = Radio195627_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // Stop animation
                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts carry a status here. ERROR_EXPANDING stops the refresh
            // animation, other statuses change nothing, and valueOf throws on an unknown status
            // name.
            if (!"com.renbelix.narodnamuzika.Radio195627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195627.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName;

                statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status;

                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Mirrors the player's broadcasts into the controls, and ignores all of them while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Update UI only if we're the registered player
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The state name is converted with valueOf: a missing name throws
                // NullPointerException and an unknown one throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, it shows the service's title, shows the pause button, ends
                    // blinking and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing restarts the progress loop through refreshPlayerUi.
                        hasSeekBar();
                        showsElapsedTime();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek bar, when present, follows the broadcast position, and the time text
                // follows it either way; the position defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }

                showsElapsedTime();
                int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();

                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no-track placeholder. Non-empty text while the
                // service is stopped becomes an empty title, unless the current title is already
                // that placeholder: stopped with title "Song", a new text "Next" leaves the title
                // empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // Errors show their message in the title line; track-change broadcasts need nothing
            // here.
            if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items up to date.
    final class CacheStatusTask extends AsyncTask {
        /**
         * The task reads the activity's playlist and both services through this reference, so it
         * must be set before execute.
         */
        Radio195627 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Computed once per scan; queued downloads are re-sent only while downloads are
                // allowed.
                boolean networkAvailable = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Items on another playlist are compared against a placeholder from
                    // AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A cached flag is cleared when the file
                                // is gone. A DOWNLOADED entry becomes cached when its file exists,
                                // and falls back to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items go back to the download queue when downloads are
                                // allowed. A PLAYING or STREAMING mark on an item that is not the
                                // service's current one becomes STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item mirrors the player: STREAMING or PLAYING
                            // while it plays, and PAUSED while paused. A stopped player leaves the
                            // item's status unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run: a cached flag whose file is gone
                    // is cleared, and a DOWNLOADED entry becomes cached or drops to NONE.
                    int count = activity.playlist.size();

                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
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

            // The flag goes back to the main thread as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Cancelled scans, and scans that changed nothing, leave the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
