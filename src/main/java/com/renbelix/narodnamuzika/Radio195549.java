/*
 * Shows a station playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending start intents to a bound AudioService while a bound AudioCacheService
 * handles downloads and saved positions. When the track resources need expanding, the playlist
 * comes from a separate playlist-manager service, which loads a saved JSON copy or expands the
 * resources and answers with local broadcasts; PlaylistManagerReceiver turns those into the
 * activity's playlist and hands it to the audio service. Otherwise onCreate builds the playlist
 * directly. onStart binds both services and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters, so the UI only reacts to broadcasts while started.
 * Context-menu actions for track info, sharing, downloads and ringtones run through managed
 * dialogs and a permission flow that keeps the requested type and track index in fields across the
 * system callbacks.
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
 * Acts as its own click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu listener; refreshAdapter passes this activity into the adapter for all three
 * roles.
 */
public class Radio195549 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The playlist shown in the list. It is replaced when the playlist manager broadcasts a loaded
     * or expanded playlist, and swapped for the service's own object in onServiceConnected when
     * both describe the same playlist, so the list and the service then share one instance.
     */
    private Playlist playlist;

    /**
     * True when the track resources must be expanded by the playlist manager instead of built
     * inline; it decides whether onStop saves the playlist and whether onRestart reloads it, and
     * it is kept across recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when true, refreshAdapter and onServiceConnected play track 0 once both
     * the playlist and the service are available, then clear it again.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Remembers that a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it finds this set. It survives recreation
     * through the saved state.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false, which also leaves refreshMenuItem null.
     */
    private boolean needRefresh;

    /**
     * The refresh item whose action view is expanded to animate a refresh. Null before the menu
     * exists or when the item was removed, in which case startRefreshAnimation defers the request
     * through showRefreshProgress.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle, kept so it can be written to and read from the saved state
     * and compared with the no-track text when playback stops.
     */
    private String statusText;
    /**
     * The control views are looked up lazily and cached. onStop and playTrack clear
     * trackTitleView, and updatePlaybackUi treats a null trackTitleView as the cue to fetch the
     * title from the service again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Foreground tint for the control icons and texts, set by applyThemeColor; the initial value
     * is used as is when neither a swatch font colour nor a toolbar theme attribute supplies one.
     */
    private int themeColor = -536870913;
    /**
     * Accent derived from themeColor in applyThemeColor, falling back to themeColor itself when
     * the toolbar theme attribute does not resolve.
     */
    private int secondaryColor = -536870913;

    /**
     * Swatch colour received in onToolbarSwatchReady, also painted as the music-controls
     * background.
     */
    private int toolbarColor;

    /**
     * Set in onServiceConnected from the binder's reference and cleared in onDestroy. While it is
     * null, the play, pause and stop buttons do nothing and updatePlaybackUi returns at once.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager: onStart creates and
     * registers it, onStop unregisters and nulls it, so a second onStart does not register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true in onServiceConnected and false in onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from issuing another bindService while the first connection is still pending;
     * onStop resets it only if the service had actually connected.
     */
    private boolean serviceBindRequested = false;

    private CacheLoader cacheConnection;

    /**
     * Bound cache service; context-menu download and delete actions call it directly when bound
     * and otherwise send the equivalent start intent, while cancelling a download needs it bound.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Background cache-state pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask metadataTask;

    /**
     * Player type read from preferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Whether the track-info dialog is up. Restored in onCreate, where it makes the playlist load
     * pass a max age of 0 instead of a day; OK and cancel on the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri in isNewTrackHtml; a match skips the stream-info fetch and
     * shows the dialog without stream details. Kept across recreation under its own key.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info the progress dialog is waiting for. onPrepareDialog starts the fetch for it,
     * and onSaveInstanceState stores it as a parcelable so a recreated activity knows a fetch was
     * in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * Index into the station names, defaulted in onCreate; its name is the last-resort share text.
     */
    int stationIndex = -1;

    /**
     * Context-menu group id of a ringtone request in flight: 1 ringtone, 2 notification, 3 alarm.
     * The same value doubles as the storage-permission request code. Returns to -1 once the
     * request is finished or declined.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting for the ringtone permission flow, or -1 when nothing is
     * pending.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and applied in
     * onPrepareDialog after the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The track-info texts are filled by fillTrackInfo and saved across recreation, so
     * onPrepareDialog can redraw the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its fields and scroll view.
     */
    private View trackInfoView;

    /**
     * Which context-menu actions are offered: ringtone, notification and alarm entries are added
     * only when their flag is true, share when shareEnabled is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the toolbar share item is shown or removed.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on each blink tick so the time text alternates between visible and invisible while
     * paused.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created in the instance initializer; while the service is playing it reposts itself every
     * second to refresh the seek bar and time.
     */
    private Runnable progressUpdater;

    /**
     * Created in the instance initializer on the constructing thread's looper; dialog changes from
     * the info tasks are posted through it.
     */
    private final Handler handler;

    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read on a fresh start only; -1
     * means none. Whichever comes first, refreshAdapter with a bound service or onServiceConnected
     * with a playlist, consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195549_activity_title);

        // The controls layout is inflated into the stub; with an inflated id of NO_ID the inflated
        // root keeps the id its own layout gives it instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View v = stub.inflate();
            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, the same lazy lookup
        // updatePlayPauseButtons uses.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; the calls below and most list updates use it
        // without checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Falls back to the default station when no index has been set.
        if (stationIndex == -1)
        {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Becomes true when the saved state holds a pending track-info item, which makes the
        // playlist load below accept a saved copy of any age.
        boolean retainedTrackInfo = false;

        // Restores the dialog flow and the UI text after recreation; the keys match those written
        // in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                retainedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is pushed into the title view straight away.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read on a fresh start only, so a recreated activity does not replay
        // the auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is sent; the activity
        // only waits for that work's broadcast.
        if (!Radio195549_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is requested from the manager's saved JSON; if none is
            // loaded, the PLAYLIST_NOT_LOADED broadcast leads to expanding the resources instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195549_track_types, R.array.Radio195549_track_files);
            if (playlistExpandable)
            {
                // Load the saved playlist, accepting a saved copy of up to a day old
                needRefresh = true;
                // 86400000 is 24 × 60 × 60 × 1000 ms; a max age of 0 is passed instead while the
                // track-info dialog is showing or its item was restored.
                loadPlaylist(showingTrackInfo || retainedTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // This playlist doesn't need to be expanded
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The builder reads the four resource arrays here, so the playlist is ready at
                // once and the adapter can be attached without waiting for a broadcast; shuffle
                // comes from the saved preference and repeat starts off.
                builder.path = "Radio195549/radio_playlist_586937_236164_195549";
                builder = builder.withResources(this, R.array.Radio195549_track_files, R.array.Radio195549_track_titles,
                        R.array.Radio195549_track_descriptions, R.array.Radio195549_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are computed again; after recreation the values from the
            // bundle are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio195549_track_types, R.array.Radio195549_track_files);
                needRefresh = playlistExpandable;
            }

            // We are loading or expanding the playlist so just make sure we are showing the refresh
            // icon animating
            if (Radio195549_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the content ad view
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Keep track of the rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can be null, in which case lastRotation stays -1.
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Tint the controls with the toolbar theme's colors
        applyThemeColor(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons and the shuffle and repeat indicators by view id; a null view
     * or an id without a branch does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the playlist to the service and starts at the playlist's current index,
            // or 0 when there is no playlist; player type 3 is written both on the service and in
            // the intent, the value this activity uses for its requests.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist the service moves to the previous track;
            // otherwise only the local cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local cursor moves with a manual advance reason.
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes: anything other than SEQUENTIAL counts as on, so the
            // next tap selects SEQUENTIAL and shows the off message.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the cycle starts from
            // OFF, so the first tap selects ONE_TRACK and the service gets the new mode.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchFontColor)
    {
        // A swatch colour of -1 leaves the control background alone; the font colour goes to
        // applyThemeColor either way, where -1 means fall back to the toolbar theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            // Set the background of the music controls
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchFontColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Skipped once the cache connection has reported in; onStop clears cacheBound after
        // unbinding.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for audio state changes, progress changes, etc.
        if (audioServiceReceiver == null)
        {
            IntentFilter screenStateFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            screenStateFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            screenStateFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            screenStateFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            screenStateFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            screenStateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, screenStateFilter);
            }
        }

        // Register for ringtone operations
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register for playlist manager updates
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with a service that is already bound; returns without effect
        // until audioService is set.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio195549_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinds only when connected. A bind still pending is left alone and serviceBindRequested
        // stays true, so the next onStart does not bind a second time.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Ends the once-a-second progress loop; updatePlaybackUi posts it again when the service
        // is playing.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached title and seek bar views makes the next update look them up again.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Collapses the refresh action view and clears any deferred animation request.
        stopRefreshAnimation();
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored; any other row starts playback through playTrack.
        if (index < 0)
        {
            return;
        }

        // Start playback from the new index
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Builds the per-track menu: the group id encodes the action and the item id carries the
        // playlist index, which onContextItemSelected reads back. Group 6 is track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);

        // Track info is offered when the playlist returns an item for the index; otherwise the
        // header falls back to a generic title.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled)
        {
            // The ringtone entry also needs telephony, per hasTelephony.
            if (hasTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist index, so such items go to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog; onPrepareDialog then starts the fetch for
        // pendingTrackInfoItem.
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
            case 2:
            case 3:
            {
                // Ringtone, notification and alarm share one path, with the group id passed on as
                // the permission type. When the app may write system settings the storage check
                // comes next; otherwise the write-settings screen is offered first and
                // onActivityResult resumes with the storage check.
                boolean enabled = groupId == 1 ? ringtoneEnabled : (groupId == 2 ? notificationEnabled : alarmEnabled);
                if (enabled)
                {
                    if (canWriteSettings())
                    {
                        checkRingtonePermission(groupId, itemId);
                    }
                    else
                    {
                        checkWriteSettingsPermission(groupId, itemId);
                    }
                }
                return true;
            }

            case 4:
            {
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Shares the item's formatted listening text as plain text through any
                            // app that accepts ACTION_SEND, falling back to the station name when
                            // the text is empty.
                            String text = formatListeningTo(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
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
                }
                return true;
            }

            // Download and play: a play request for this index is wrapped in a PendingIntent and
            // handed to the cache service with the download as its autoplay intent, along with a
            // pending intent for loading this activity's saved playlist file.
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code, because PendingIntent
                        // matching ignores extras; two downloads whose play intents differ only in
                        // their extras would otherwise share one PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195549_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio195549_PlaylistManager.createLoadIntent(this, "Radio195549_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent is reported as being unable to start the audio
                        // service.
                        if (service == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When the cache service is bound it is called directly; otherwise the
                        // same request goes out as a DOWNLOAD start intent with autoplay set.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true, service);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }

            // Queues a plain download without autoplay, again through the bound service or a start
            // intent.
            case 12:
            {
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }

                        Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }

            // Cancelling needs the cache service bound; without it the selection is consumed and
            // nothing happens.
            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }

            // Both groups start playback of the selected index.
            case 14:
            case 15:
            {
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only when the service's playlist is this one and the item is its
            // current track; auto-start is cleared before the request is sent.
            case 16:
            {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17:
            {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            // Resets the track's saved position to 0. When it is the service's current track,
            // playback is stopped first; the list is redrawn only when something was changed.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the cached file directly when bound, otherwise through a DELETE start
            // intent.
            case 19:
            {
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195549_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private static String getAnalyticsEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the write-settings screen: if writing is now allowed the remembered
        // request continues with the storage check, otherwise the remembered request is dropped.
        // The superclass still receives every result.
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings)
                {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                    {
                        checkRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates the two managed dialogs; onPrepareDialog fills or drives them each time they are
        // shown.
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the dialog supplies the frame; the view is
                // kept in trackInfoView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Closing by OK or by cancel clears the flag, so the dialog is not
                                // treated as showing after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops it, forgets the pending item and removes the
                // managed dialog so it is not restored.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // A visible share item is pinned to the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh is needed; if an animation was asked for
        // before the menu existed, it starts now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showRefreshProgress)
            {
                startRefreshAnimation();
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Make sure we've cancelled the track info task
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Clear any other unwanted references
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Saves the list position first, then expands the resources again; the
            // PLAYLIST_EXPANDED broadcast replaces the playlist and stops the animation.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share:
            {
                String text = "";
                // Prefers the service's now-playing text plus the current item's shareable uri;
                // with no current track the local current item is formatted instead, and the
                // station name is the last resort.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder text is never shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audio = audioService.getCurrentItem();
                    if (audio != null && audio.hasShareableUri())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audio.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = formatListeningTo(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            // The shuffle items leave handled false, so the item is also passed to the superclass
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items need a playlist; without one they are passed to the superclass
            // untouched.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // This item only shows the no-current-track message.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Sends the service's stop action when bound; the item counts as handled either way.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save state
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists. Each of the five sections below shows its heading, divider and text only
                // when the text is non-empty, and hides all three otherwise.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                // Title
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // An empty or missing title is shown as the no-title text.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out, restoring the saved offset against the new content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (headingLine != null)
                    {
                        headingLine.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                // Starts the fetch for the pending item with one of three tasks: stream info for
                // live streams, asset info for bundled files, remote info for anything else. Each
                // reports through a listener that ends in showTrackInfo.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                        // dialog with StreamInfo.empty().
                        if (!isNewTrackHtml(item.uri))
                        {
                            showTrackInfo(item, StreamInfo.empty());
                            break;
                        }

                        pendingTrackInfoItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(final StreamInfo trackInfo)
                            {
                                showTrackInfo(item, trackInfo);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        // infoTask is stored before the task runs, so cancelling the progress
                        // dialog can stop it.
                        infoTask = task;
                        task.execute(item.uri);
                        break;
                    }

                    pendingTrackInfoItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo(final StreamInfo trackInfo)
                        {
                            showTrackInfo(item, trackInfo);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try
                        {
                            String fileName = item.uri;
                            // Asset paths are relative to the playlist's folder when it has one;
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            {
                                fileName = playlist.folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                // The dialog swap is posted, so it runs after this prepare call
                                // has returned.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        fillTrackInfo(item, null);
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
                else
                {
                    // With nothing pending there is nothing to fetch, so the progress dialog is
                    // removed on the next message.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the type passed to checkRingtonePermission, 1, 2 or 3; a grant
        // continues with setRingtone for the remembered track. Whatever the outcome, the pending
        // request is cleared afterwards.
        switch (requestCode)
        {
            case READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_RINGTONE:
            {
                // An empty results array means the request was interrupted, which is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist needs to be refreshed here
        if (!playlistExpandable)
        {
            return;
        }

        AdManager.refresh();

        // The manager's last status decides the reload: EXPANDED expands again, SAVED reloads the
        // file accepting a copy up to a day old, and any other status leaves the playlist as it
        // is.
        PlaylistStatus status = Radio195549_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is in progress; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending, so its presence on restore tells onCreate that
        // track info was in progress.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live dialog; when the dialog is not showing the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Empty body: no superclass call is made on a user-leave hint.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        //noinspection SimplifiableIfStatement
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Resolves the foreground tint and an accent, then tints the play, pause and stop icons and
     * colours the title and time texts. A font colour of -1 means read the text colour from the
     * toolbar theme attribute; if that attribute does not resolve, themeColor keeps its previous
     * value. SRC_IN keeps each icon's shape and replaces its colour.
     */
    private void applyThemeColor(int swatchFontColor)
    {
        // Tint the controls
        if (swatchFontColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context tintColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                swatchFontColor = ThemeUtils.getTextColor(tintColor);
                themeColor = swatchFontColor;
            }
        }
        else
        {
            themeColor = swatchFontColor;
        }

        secondaryColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context tintColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryColor = ThemeUtils.getAccentColor(tintColor, themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text: title, then artist, album and year in parentheses joined by ", ",
     * then a shareable uri. Title "Song", artist "A", year "1999", no album gives "Song (A,
     * 1999)". With no title the uri alone is used, and a null item gives empty text; the result is
     * always wrapped in the listening_to string.
     */
    private String formatListeningTo(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                text = trackTitle;

                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasTrackArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasTrackAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasTrackYear = (trackYear != null && trackYear.length() > 0);
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear)
                {
                    text += " (";
                    if (hasTrackArtist)
                    {
                        text += trackArtist;
                        if (hasTrackAlbum)
                        {
                            text += ", " + trackAlbum;
                        }
                        if (hasTrackYear)
                        {
                            text += ", " + trackYear;
                        }
                    }
                    else if (hasTrackAlbum)
                    {
                        text += trackAlbum;
                        if (hasTrackYear)
                        {
                            text += ", " + trackYear;
                        }
                    }
                    else if (hasTrackYear)
                    {
                        text += trackYear;
                    }
                    text += ")";
                }

                if (item.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                String trackUrl = item.uri;
                if (trackUrl != null && trackUrl.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Clears the task and pending item, then posts the dialog swap: remove the progress dialog,
     * fill the texts, reset the scroll offset to 0 and show the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo)
    {
        infoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * With stream details, the title is the item title, a blank line, then the stream's song
     * title, e.g. "Radio X", blank line, "Tune". The shoutcast text lists status, current and
     * unique listeners, peak, maximum and bitrate on separate lines; a status of 0 reads as
     * offline. Artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo trackInfo)
    {
        String shoutcast;
        // StreamInfo.empty() is compared by identity and means no stream details. In that case
        // only the item's title is used and the shoutcast section stays blank.
        if (trackInfo != null && trackInfo != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks for the
     * file at the path the cache service gives for that name.
     */
    private boolean hasCachedFile(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAge ms; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.action.LOAD", null, this, Radio195549_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195549_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Moves the local cursor first, then plays the row the adapter holds at that index; if the
     * adapter cannot supply it, the method ends with the cursor already moved and nothing sent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;

            // When the service object is known but the connection was lost, the play intent itself
            // is used to bind again.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, then runs any pending
     * auto-play. Auto-play only takes over a service that is stopped, or paused on another
     * playlist; a service that is playing, or paused on this playlist, is left alone.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            // If we can't show the playlist, don't do anything
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // Create the adapter the first time
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195549));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own preference file, where savePlaybackState stores
        // listIndex.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any requested auto-play
        if (playlist != null && audioService != null)
        {
            boolean samePlaylist = false;

            if (autoPlayTrack >= 0)
            {
                Playlist oldPlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(oldPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when the service state prevented playback.
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst)
            {
                Playlist oldPlaylist = audioService.getPlaylist();
                samePlaylist = playlist.isSamePlaylist(oldPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Without an auto-play request, autoPlayFirst is left as it is.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Gives the service the new playlist object while keeping its place. If the service holds a
     * playlist that is neither identical to the local one nor the same as the new one, nothing is
     * assigned.
     */
    private void assignPlaylistToService(Playlist newAudioPlaylist)
    {
        if (audioService == null || newAudioPlaylist == null)
        {
            return;
        }

        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null)
        {
            Playlist.prepare();
            if (!oldPlaylist.isIdentical(playlist))
            {
                if (!oldPlaylist.isSamePlaylist(newAudioPlaylist))
                {
                    return;
                }

                // Keep the service's current track selected in the new playlist
                int oldIndex = oldPlaylist.getCurrentIndex();
                // The old index is trusted only if it still points at the item the service is
                // playing; otherwise the playing item is found in the new list by item, then by
                // uri. If the service plays what is now row 2 of the new list, row 2 becomes
                // current.
                if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                {
                    AudioItem sameUrlTrack = audioService.getCurrentItem();
                    if (sameUrlTrack != null)
                    {
                        oldIndex = newAudioPlaylist.indexOf(sameUrlTrack);
                        if (oldIndex == -1)
                        {
                            oldIndex = newAudioPlaylist.indexOfUri(sameUrlTrack.uri);
                        }
                    }
                    else
                    {
                        oldIndex = -1;
                    }
                }

                if (newAudioPlaylist.isValidIndex(oldIndex))
                {
                    newAudioPlaylist.setCurrentIndex(oldIndex);
                }
            }

            // The new playlist inherits the service's playback state.
            newAudioPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newAudioPlaylist);
        audioService.playerType = 3;
    }

    /**
     * The manager takes the playlist through its static current-playlist slot, which is set before
     * the SAVE intent starts because the service handles the intent later.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.action.SAVE", null, this, Radio195549_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195549_playlist.json");
        Radio195549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with the path, modes and owner but no resource arrays, publishes it as the
     * manager's current playlist, and sends the array ids so the manager can expand them;
     * SAVE_AFTER_EXPANDING asks it to write the JSON afterwards. The broadcast then ends the
     * refresh animation.
     */
    private void expandPlaylist()
    {
        // Start expansion in the background
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195549_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio195549/radio_playlist_586937_236164_195549";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Radio195549_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195549_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195549_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195549_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195549_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195549_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaybackState()
    {
        // Save the playlist index
        if (layoutManager == null)
        {
            return;
        }

        // -1 means no row is fully visible, such as an empty list, and is stored as 0; commit
        // writes synchronously before returning.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Save the list position
                editor.putInt("listIndex", listIndex);

                // Save the playlist state
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Shared file for the player's shuffle and repeat modes, separate from the per-activity file
     * used for the list position.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True for any non-null uri other than lastBadHtml; null counts as not new.
     */
    private boolean isNewTrackHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml)) ? true : false;
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Play and pause are shown one at a time: pause only when playing is true and the service
        // holds this playlist, play otherwise.
        boolean isPlaying = playing && isPlayingCurrentPlaylist() ? true : false;

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saved preference first, then the local playlist's mode, then the service's, then SEQUENTIAL.
     * A stored name that is no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the audio service holds this activity's playlist
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks the time view up lazily and caches it; nothing is shown while the layout lacks it.
     */
    private void setTimeText(final String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(final String title)
    {
        // statusText is updated even when the view cannot be found, so the text still survives
        // recreation.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expanding the refresh item's action view is what shows the progress; without the item the
     * request waits in showRefreshProgress for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            showRefreshProgress = false;
        }
        else
        {
            // Start once the menu item exists
            showRefreshProgress = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        showRefreshProgress = false;
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Records the request, then, without storage permission, either explains first when the system
     * says a rationale is due or asks directly with the type as request code, and
     * onRequestPermissionsResult finishes the job. With permission the type is mapped to a
     * RingtoneManager type and the ringtone is set at once.
     */
    private void checkRingtonePermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when OK is pressed, so
                                // it still carries the type recorded above.
                                ActivityCompat.requestPermissions(Radio195549.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);

            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // A type outside 1 to 3 maps to no ringtone type and nothing is set, but the pending
            // request is still cleared.
            int ringtoneType = -1;
            switch (type)
            {
                case READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, ringtoneType);
                    break;

                case READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, ringtoneType);
                    break;

                case READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, ringtoneType);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void checkWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        // OK opens the system page for this package's write-settings permission; the result
        // returns through onActivityResult with WRITE_SETTINGS_REQUEST_CODE. Negative or cancel
        // drop the pending request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent setRingtone = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                setRingtone.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(setRingtone, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist object, which may be a
     * different instance, then stores the name so getPlaylistMode and later playlists pick it up.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        if (audioService != null)
        {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null)
            {
                playlist.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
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

    /**
     * The service gets the mode through setRepeatMode and the local playlist directly; the stored
     * REPEAT_MODE name is read back when a saved playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getPlayerPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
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

    /**
     * Reuses one Toast, so quick mode changes replace the shown text instead of queuing several
     * toasts.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0)
        {
            return;
        }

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


    private Toast toast = null;

    /**
     * Mirrors service broadcasts onto the controls; every broadcast is ignored while the service
     * is unbound or holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf throws
                // otherwise.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(message);
                switch (audioState)
                {
                    // Preparing resets progress to 0:00 and shows pause, since playback is about
                    // to start, and stops any pause blink.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused shows the play button and starts the blink of the time text.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }

                    // Stopped resets the seek bar and time, shows play, ends the blink and blanks
                    // the title unless it already reads no-track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                }

                // Each state change also redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar when it is cached and always update the time
                // text.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track text; a title arriving while the service is
                // stopped is blanked unless the no-track text is already showing.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Ignore a title that arrives after the service has stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
                // Track changes need no handling here.
                return;
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // Errors with a message replace the title text.
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // sameAudioPlaylist is measured against the old local playlist, before the field
                // is replaced; a service without a playlist counts as same.
                boolean sameAudioPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                String savedRepeat = getPlayerPreferences().getString("REPEAT_MODE", null);
                // A loaded playlist takes the saved repeat mode, OFF when none is stored.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio195549_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    assignPlaylistToService(playlist);

                    refreshAdapter();
                    // The loaded playlist is written back through the manager right after it is
                    // installed.
                    savePlaylist();

                    // When the service held the old version or nothing, it gets the new object
                    // directly.
                    if (sameAudioPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this playlist, the time text starts blinking.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState audioState = audioService.getState();
                        if (audioState == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Load from resource
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameAudioPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // An expanded playlist starts with repeat OFF instead of the saved mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio195549_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    assignPlaylistToService(playlist);

                    refreshAdapter();

                    if (sameAudioPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.Radio195549.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only an expansion error
                // stops the refresh animation.
                String statusMessage = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusMessage != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder audioServiceBinder = (ServiceBinder) binder;

            // The binder holds the service through a reference whose get may return null, which
            // leaves audioService null while serviceBound is true.
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service paused on this playlist restarts the blink that onStop ended.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState audioState = audioService.getState();
                if (audioState == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service playlist that is the same as the local one replaces it, so both share
                // one object; a different non-empty playlist is left untouched; a missing or empty
                // one receives the local playlist.
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // Keep the playlist in sync with the audio service
                        playlist = currentPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    // The audio service has no playlist yet, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // audioService is valid and we have a valid playlist
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // audioService is kept and serviceBindRequested stays true; playTrack then binds again
            // through its play intent.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder audioCacheServiceBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) audioCacheServiceBinder.serviceRef.get();
            cacheBound = true;

            // Runs on every connection, pointing the cache service at the shared cache file and
            // passing this activity's cache file name to mergeAndDeleteCache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195549_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheBound false lets the next onStart bind again.
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; code that stops the timer sets
     * the view visible again so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    {
        // Instance initializers run during construction, so handler and progressUpdater exist
        // before onCreate.
        handler = new Handler();

        // Reads the position, shows it, and reposts after 1000 ms while the service plays; once
        // paused or stopped the loop ends until updatePlaybackUi posts it again. It posts on the
        // seek bar when one is cached, otherwise on the time view; a position of -1 shows 0:00.
        progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                if (audioService == null)
                {
                    return;
                }

                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1)
                {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Does nothing unless the service holds this playlist. Removing before posting keeps a single
     * pending update, so repeated calls do not run loops side by side.
     */
    private void updatePlaybackUi()
    {
        if (audioService == null || !isPlayingCurrentPlaylist())
        {
            return;
        }

        if (audioService.hasCurrentTrack())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1)
            {
                setTimeText(TimeFormatter.format(position));
            }
            else
            {
                setTimeText("0:00");
            }

            if (audioService.isPlaying() && currentTimeView != null)
            {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, telephony for TYPE_RINGTONE; the first failure shows a toast. Passing all,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int clickedRow, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(clickedRow) ? playlist.getItem(clickedRow) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone can't be set on a device without telephony
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
     * here.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int ringtoneTypeNameId = R.string.ringtone;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneTypeNameId);
    }

    private boolean hasTelephony()
    {
        // A missing telephony service, or any phone type other than none, counts as telephony
        boolean hasTelephony = false;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null)
        {
            hasTelephony = true;
        }
        else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = false;
        }
        else
        {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Background pass that reconciles the cache service's records for the listed uris with the
     * files on disk and with the service's playback, returning whether anything changed so
     * onPostExecute redraws the list. owner must be set before execute, as every step reads
     * through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio195549 owner;

        @Override
        protected final Object doInBackground(Object[] items)
        {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean downloadingEnabled = NetworkState.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    // Bring the cache states of the listed items in line with the audio service
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty();
                    // isCurrent then has no effect because every check using it also requires
                    // samePlaylist.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = owner.playlist.size();
                    // isCancelled is checked between items, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (owner.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            // A pinned item stays marked downloaded only while its file exists.
                            if (cacheItem.downloaded)
                            {
                                // The cached file is missing; make sure the cache won't try to
                                // play from the file that is gone
                                if (!owner.hasCachedFile(cacheItem.fileName))
                                {
                                    owner.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (owner.hasCachedFile(cacheItem.fileName))
                                {
                                    owner.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    // The cached file is missing; make sure the cache won't try to play from the file that is gone
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With downloads allowed, a QUEUED downloadable non-live item is
                            // enqueued again; a PLAYING or STREAMING mark on anything other than
                            // the service's current track becomes STOPPED.
                            if (downloadingEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                // Only local files can be downloaded
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    owner.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrent))
                            {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves it as it
                        // is.
                        if (samePlaylist && isCurrent)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only check the downloaded files
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        if (owner.audioCacheService.hasItem(url))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            // A flagged record whose file exists is skipped; an unflagged record
                            // not in DOWNLOADED state is skipped too.
                            if (cacheItem.downloaded)
                            {
                                if (owner.hasCachedFile(cacheItem.fileName))
                                {
                                    continue;
                                }
                                owner.audioCacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (owner.hasCachedFile(cacheItem.fileName))
                                {
                                    owner.audioCacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    // The cached file is missing; make sure the cache won't try to play from the file that is gone
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object changed)
        {
            // The list is redrawn only when the pass finished and reported a change.
            if (!isCancelled() && ((Boolean) changed).booleanValue())
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Request code for the write-settings screen, kept apart from 1 to 3, which serve as both
     * storage-permission codes and context-menu group ids.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final int READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_RINGTONE = 1;
    private static final int READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_NOTIFICATION = 2;
    private static final int READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE_ALARM = 3;

    /**
     * Managed dialog ids for showDialog and onCreateDialog; these form their own id space,
     * separate from the request codes above.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
}
