/*
 * An Android screen that lists one radio playlist in a RecyclerView and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. onCreate builds the playlist
 * directly from resource arrays, or asks Radio195571_PlaylistManager to load or expand it. onStart
 * binds both services and registers local broadcast receivers; onServiceConnected hands the
 * playlist to the service and runs any pending auto-play. The receivers then keep the buttons,
 * time and title in step, but only while isPlaylistPlaying reports the service holds this
 * playlist. onStop saves the playlist, unbinds the services and unregisters the receivers, so
 * every onStart must be balanced by an onStop.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back into, so list taps end in onItemClick and long presses
 * in onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio195571 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialFlag = true;
    /**
     * Static helper shared by every instance of this screen; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

    /**
     * URI of a stream whose info lookup is not to be repeated; when an item's URI equals it,
     * onPrepareDialog shows empty stream info instead of starting a StreamInfoTask. It is saved
     * and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // status text settings
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state and compared with the no_track string to decide whether a stopped player
     * clears the title.
     */
    private String statusText;

    // service binding
    private boolean serviceBound = false;
    /**
     * Set when a bind to AudioService has been requested, so onStart does not bind a second time
     * while the first request is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    // for communicating with the AudioCacheService
    private boolean cacheBound;

    // playlist
    private Playlist playlist;
    /**
     * True when the track arrays need the playlist manager to expand them; it decides whether the
     * refresh menu item appears, whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available (in
     * onServiceConnected or refreshPlaylistAdapter), and the flag is then cleared.
     */
    private boolean autoPlayPending;

    // playback components
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheServiceHandle;
    /**
     * Refreshed from PodcastPreferences at each onStart; the intents and service calls in this
     * screen pass player type 3 themselves.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // playback controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // ringtone settings
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationSoundMenuEnabled = false;

    private boolean alarmSoundMenuEnabled = false;
    /**
     * Ringtone request held across the permission dialogs: a menu type 1 (ringtone), 2
     * (notification) or 3 (alarm) and a track index, with -1 meaning none pending. Both are reset
     * after every outcome of a request.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    // share menu
    private boolean shareMenuEnabled = true;

    // share action in the options menu
    private boolean shuffleMenuEnabled = true;

    // broadcast receivers
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // for syncing the cache states with the playlist
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means the station index has not been chosen yet.
     */
    int stationIndex = -1;
    /**
     * Starting text colors; applyColorTheme overwrites primaryColor when a color is given or the
     * toolbar theme supplies one, and derives secondaryColor from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * An argument of -1 means "take the text color of the toolbar theme"; if that theme is absent
     * primaryColor keeps its previous value. The result tints the play, pause and stop icons and
     * colors the title and time text, skipping any view the layout lacks.
     */
    private void applyColorTheme(int accentColor) {

        // get colors
        if (accentColor == -1) {

            // use the text color of the toolbar theme, if there is one
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme, so the accent stays -1 and primaryColor is
            // left unchanged.
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = accentColor;
            }
        } else {
            primaryColor = accentColor;
        }

        // secondaryColor starts as primaryColor so it has a value when no toolbar theme exists;
        // the theme's accent replaces it below, with primaryColor as the fallback argument.
        secondaryColor = primaryColor;

        // load toolbar_theme
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // play button
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // pause button
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // track title
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        // track current time
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
            trackTime.setTextColor(primaryColor);

        // stop button
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    }

    // for track blinking
    private boolean progressBlinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible, making the time blink
     * while playback is paused. Because a tick can leave the view hidden, every caller that stops
     * the blinker forces the view back to VISIBLE.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after the view is updated, so the next tick applies the opposite
                // visibility.
                progressBlinkVisible = !progressBlinkVisible;
            }
        }
    });

    // progress and seeking
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it. onCreate uses
     * it to pass a max age of 0 when loading the playlist file.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info lookup is in progress; non-null means the progress dialog (id 3) is pending,
     * so it is saved as a parcelable and restored by onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup, cancelled in onDestroy and when the progress dialog is cancelled;
     * result callbacks set it back to null.
     */
    TrackInfoTask trackInfoLoadTask;

    /**
     * Shows the pause button and hides play only when the argument is true and this playlist is
     * the service's; otherwise play is shown and pause hidden. Callers pass true for Preparing and
     * Playing, false for Paused and Stopped, or audioService.isPlaying(). The buttons are looked
     * up lazily, so a layout without them is tolerated.
     */
    private void updatePlayPauseButtons(boolean paused) {

        // get the state of the player
        boolean isPlaying = false;

        // Example: a service playing a different playlist makes isPlaylistPlaying false, so this
        // screen shows its play button even though audio is running.
        if (paused && isPlaylistPlaying()) {
            isPlaying = true;
        }

        // show the play button or the pause button...
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // refresh action
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved in
     * instance state.
     */
    private boolean needRefreshAction;

    // time handling
    private final Handler handler = new Handler();
    /**
     * Once a second, copies the service position into the seek bar (when present) and the time
     * text. The runnable reposts itself only while the service reports playing, so the loop ends
     * by itself on pause or stop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {

                    int seekPosition = audioService.getPosition();

                    // A position of -1 means the service has no position, so the time shows
                    // "0:00".
                    if (seekPosition != -1) {

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));

                    } else {

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The repost is hung on the seek bar here, or on the time view in the other
                    // branch, so removeCallbacks in refreshPlaybackUi and onStop targets the time
                    // view's queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Delegates to the shared ParentChecker, passing the fixed "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195571_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Uses audio_main; onCreate then fills its music_controls stub with radio_controls.
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * and layout manager exist before any adapter is set, and saved state is read before choosing
     * between loading, building or waiting for the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister all three receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195571_activity_title);
        // The stub is replaced by the radio_controls layout; when the layout is absent the stub
        // stays as is.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub so no empty control bar shows.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // stop button
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler; later code calls recyclerView without null checks,
        // and fixed size skips relayout when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station was chosen, so the default from StationNames is used; the index
        // names the station in share messages.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // restore state
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {

            // add the last bad html so that we don't ask for track info repeatedly
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // This key must match the one written in onSaveInstanceState or the stream-lookup skip
            // is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // See if we are waiting for track info
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in flight counts as restoring track info, which makes the playlist
            // load below use a max age of 0.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refresh icon
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored so onRestart and onStop still know the playlist is expandable when the
            // manager branch below skips recomputing it.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {

            // no prev saved state
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not
        // start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A new activity never carries a pending auto-play of track 0 from before.
        autoPlayPending = false;

        // playlist
        if (!Radio195571_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is derived from the track types and file arrays by
            // Playlist.isExpandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195571_track_types, R.array.Radio195571_track_files);

            if (playlistExpandable) {

                // Expandable playlists keep the refresh item so the user can expand them again.
                needRefreshAction = true;

                // load the saved playlist
                long maxAge;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the saved file's
                    // maximum age.
                    maxAge = 24 * 60 * 60 * 1000;  // 24 hours
                } else {
                    // While track info is showing or being restored, a max age of 0 is passed
                    // instead of one day.
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);

            } else {

                // set up the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Storage path shared with expandPlaylist, so both build the same playlist
                // identity.
                expander.path = "Radio195571/radio_playlist_586937_236164_195571";

                // Builds the expander from the files, titles, descriptions and types arrays; the
                // modes set below apply to the resulting playlist.
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Radio195571_track_files, R.array.Radio195571_track_titles, R.array.Radio195571_track_descriptions, R.array.Radio195571_track_types);

                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                // The playlist is ready at once here, so the adapter is created now rather than
                // when a manager broadcast arrives.
                playlist = trackExpander.build();

                // refresh adapter
                refreshPlaylistAdapter();

            }

        } else {

            // manager is loading the playlist, meaning we need a refresh icon
            if (savedInstanceState == null) {
                // Only on a fresh start is expandability recomputed; a recreated activity keeps
                // the saved values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195571_track_types, R.array.Radio195571_track_files);
            }

            // updateRefreshAction spins the item if the menu exists and otherwise sets
            // refreshSpinning, which onCreateOptionsMenu replays later.
            if (Radio195571_PlaylistManager.isExpanding(this)) {
                // manager is expanding
                updateRefreshAction();
            }
        }

        // volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // device rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can yield null, in which case displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set color based on toolbar
        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    /**
     * Called with the toolbar swatch and text colors; a swatch of -1 leaves the control bar
     * background alone.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // The control bar is found by R.id.music_controls and must be a LinearLayout for the cast
        // to hold.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A text color of -1 makes applyColorTheme fall back to the toolbar theme's text color.
        applyColorTheme(textColor);
    }

    /**
     * On return from the background, an expandable playlist is brought up to date from the
     * manager's saved status: EXPANDED triggers a new expansion, SAVED reloads the file with a
     * one-day limit, and other statuses leave it as is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // set up playlist
            PlaylistStatus status = Radio195571_PlaylistManager.readStatus(this);
            // EXPANDED returns right after starting the expansion, so the file is not also loaded.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day limit as onCreate.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);  // 24 hours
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
    protected void onUserLeaveHint() {

    }

    /**
     * Set when the activity is being recreated for a configuration change and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a non-configuration instance is being retained before deferring to the base
        // class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every restorable field under the keys that onCreate reads; a key changed here must be
     * changed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Let listener know we're waiting for track info, if necessary
        if (trackInfoItem != null) {
            // Saved only when a lookup is pending, so a recreated activity knows to resume the
            // progress dialog.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // track info scroll point
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // previous trackInfoScrollY stays in the field and is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // track info contents
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // refresh action state
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running info lookup and drops the pending item and service reference before the
     * base teardown.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoLoadTask != null) {
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }
        // Cleared so a later onSaveInstanceState does not record a lookup that no longer runs.
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Connection for AudioService. On connect it refreshes the UI, restarts the blink if paused,
     * reconciles the playlist with the service's and consumes at most one pending auto-play
     * request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder carries a reference whose get() can yield null; the checks below on
            // audioService tolerate that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Restores title, time and buttons when rebinding to a service that is already playing
            // this playlist.
            refreshPlaybackUi();

            // blink the time while paused
            if (audioService != null) {
                // Blinking resumes only when the service is paused on this same playlist.
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is filled with this one, with auto-start
                // off, so binding alone starts nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // the service has no playlist yet, so fill it now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else {

                    // When both describe the same playlist the service's instance is adopted, so
                    // the activity and service share one current index and state; a different
                    // playlist in the service is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // playlists are same
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter switches to the service's instance so highlighted rows match
                        // the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }

                    }

                }

                // For the request to play a track
                if (autoPlayTrack >= 0) {

                    // autoPlayTrack comes from the launching intent; it is reset after use so
                    // later reconnects do not replay it.
                    playTrack(autoPlayTrack);

                    // Only respond to autoPlayTrack command once
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Pending auto-play without an index starts the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; unlike the audio connection it has no pending-bind flag.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // Names the shared cache file, then merges this screen's own cache file into it and
            // deletes it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195571_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Handles the control buttons. Play, pause and stop go to the service as start-service intents
     * built from its action strings; previous and next move the service when it plays this
     * playlist and otherwise only move the local selection.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            switch (view.getId()) {

                case R.id.play:

                    if (audioService != null) {

                        // Set the playlist, just in case it was unloaded by the activity being killed
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        // The intent targets the service's own class and play action; the track
                        // index is the playlist's current one, or 0 without a playlist, and the
                        // player type is 3.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex;
                        // getCurrentIndex may return -1 (savePlaybackState and the share item
                        // treat -1 as none), and that value is sent unchanged.
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();

                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;

                case R.id.stop:

                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;

                case R.id.prev:

                    // isPlaylistPlaying already proves audioService is non-null, so the service
                    // path needs no further check.
                    if (isPlaylistPlaying()) {

                        Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prev);

                    } else if (playlist != null) {

                        // With no service on this playlist, only the local selection moves and the
                        // list is redrawn to show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {

                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();

                    }

                    break;

                case R.id.next:

                    // Same routing as previous; the local step passes MANUAL as the reason.
                    if (isPlaylistPlaying()) {

                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);

                    } else if (playlist != null) {

                        // MANUAL tells the playlist this step came from the user, not from a track
                        // ending.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {

                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;

                case R.id.indicator_shuffle:

                    // if shuffle on change shuffle to off
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // Toggles between SEQUENTIAL and SHUFFLE based on the saved or current
                        // mode, and announces the result.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:

                    // turn off -> one -> all -> off -> etc...
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode is read
                    // as OFF, so the next press picks ONE_TRACK.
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
                    }
                    break;
            }
        }
    }

    /**
     * The menu item id carries the track position and the group id the action, as set by
     * onCreateItemContextMenu through menu.add(group, position, ...). Groups: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share, 11 download and play, 12 download, 13 cancel download, 14
     * and 15 play, 16 pause, 17 stop, 18 reset position, 19 remove from cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();

        // An item id of -1 does not name a track, so the base class gets the item.
        if (trackIndex == -1) {
            // not handled, so the super method will do something
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // showDialog(3) shows the progress dialog, and onPrepareDialog then starts the lookup for
        // trackInfoItem.
        if (groupId == 6) {

            // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    // Dialog 3 is the progress dialog; onPrepareDialog reads trackInfoItem, so it
                    // must be set before this call.
                    showDialog(3); // 3 = getting track info progress dialog
                }
            }

        } else if (groupId == 1) {

            if (ringtoneMenuEnabled) {
                // Setting a system sound needs the write-settings grant on API 23 and up; without
                // it the request is parked and the settings screen is offered first.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                return true;
            }

        } else if (groupId == 2) {

            if (notificationSoundMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                return true;
            }

        } else if (groupId == 3) {

            if (alarmSoundMenuEnabled) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                return true;
            }

        } else if (groupId == 4) {

            if (shareMenuEnabled) {

                Intent intent = null;
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {

                        // build sharing message
                        String messageText = buildNowPlayingText(audioItem);
                        // When the built message is empty, the station name from StationNames is
                        // used instead.
                        if (messageText.length() == 0) {
                            messageText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                        }

                        // initialize intent
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, messageText);

                    } else {
                        // Could not get selected track
                        Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    // Playlist is missing
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

                // A null intent means a toast was shown; the method then still returns true at its
                // end.
                if (intent != null) {

                    startActivity(intent);

                    return true;
                }
            }

        } else if (groupId == 11) {

            // download a remote file and play it when done
            if (playlist != null) {

                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                    // Builds a play request for AudioService carrying the index, playlist id,
                    // manager prefix, optional title and a nested PendingIntent that reloads the
                    // playlist file. The cache service fires it when the download ends, so the
                    // track starts once the file is local.
                    int pendingIntentId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195571_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                    }
                    // The nested load intent lets the playlist be reloaded from its JSON file
                    // before playback when the activity is gone.
                    Intent loadIntent = Radio195571_PlaylistManager.createLoadIntent(this, "Radio195571_playlist.json");
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    // Each PendingIntent gets its own request code from IdGenerator, so they are
                    // not merged with earlier ones that match in every other field.
                    PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                    if (autoPlayIntent != null) {

                        // A bound cache service is called directly; otherwise the same download is
                        // requested through a DOWNLOAD intent that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);

                        } else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;

                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                        toast.show();
                        return true;
                    }
                }
            }

        } else if (groupId == 12) {

            // download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                // Only downloadable, non-live items are queued; live streams and others fall
                // through to the final return.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                    // Bound service queues directly; unbound case starts the service with autoplay
                    // off.
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(audioItem.uri);
                        return true;
                    }
                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                }
            }

        } else if (groupId == 13) {

            // cancel download
            if (playlist != null && audioCacheService != null) {
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // download and delete.
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }

        } else if (groupId == 14 || groupId == 15) {

            // play
            playTrack(trackIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

        } else if (groupId == 16) {

            // pause, if we're playing the track requested
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                // Pause and stop only act when the chosen row is the service's current track on
                // this same playlist.
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);

                return true;
            }

        } else if (groupId == 17) {

            // stop, if we're playing the track requested
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);

                return true;
            }

        } else if (groupId == 18) {

            // reset the playback position
            if (audioService != null && playlist != null) {
                boolean handledAction = false;
                // The position is reset differently depending on whether the row is the track the
                // service is on.
                boolean currentlyPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                // For the current track, playback is stopped first and its stored progress is then
                // set to 0 in the cache service.
                if (currentlyPlaying) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }
                    handledAction = true;

                } else if (audioCacheService != null) {

                    // For any other track only its stored progress is cleared, which needs the
                    // bound cache service.
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    handledAction = true;
                }

                // The list is redrawn so the row shows the cleared progress.
                if (handledAction) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }

        } else if (groupId == 19) {

            // remove from cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // A bound cache service deletes directly; otherwise a DELETE intent starts it
                    // to do so.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }

                    Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    startService(deleteIntent);
                    return true;
                }
            }

        } else {

            // not handled, so the super method will do something
            return super.onContextItemSelected(item);
        }

        // Groups whose conditions fail, such as a disabled ringtone item or a missing playlist,
        // end here too, so the event still counts as handled.
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission; on
     * return the parked ringtone request resumes or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result code is not checked; canWriteSettings is asked again, because the settings
        // screen reports the grant only through that state.
        if (requestCode == 50) {
            // got results from the Write Settings permission (api 23+)
            if (canWriteSettings()) {
                // Resumes with the parked type and index, which then goes on to the storage
                // permission check.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Request codes 1, 2 and 3 are the menu ringtone types that setRingtoneWithPermission passes
     * to requestPermissions; each maps to the matching RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // Proceeds only when the first result is a grant; an empty result array means the
            // request was interrupted.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared for every code, granted or not, so a later grant cannot
        // reuse an old index.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers and stops the time updates and blinking.
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio195571_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled so its background pass does not run while the services are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is skipped when no connection was made, since unbinding an unknown connection
        // throws.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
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

        // Removes the pending progress tick from the time view's queue.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing the title view makes refreshPlaybackUi read the now-playing text from the
        // service again on the next start, because it only sets the title when this reference is
        // null.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (progressBlinker != null) {
            // The blink is stopped and the time forced visible; onServiceConnected restarts it if
            // playback is still paused.
            progressBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Collapses the refresh spinner and clears the pending spin flag.
        stopRefreshAction();

    }

    /**
     * Binds the services and registers receivers for the visible period, then refreshes the
     * playback UI with whatever service reference survives from earlier.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // stream or on-demand
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind audio service
        if (!serviceBound && !serviceBinding) {

            // Marked before binding so a repeated onStart does not bind again before the
            // connection arrives.
            serviceBinding = true;

            // The START action with player type 3 is the intent the service is bound with.
            Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        }
        // The cache service binds on every start while not connected.
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the media player service
        if (audioServiceReceiver == null) {

            // Create filter
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            // Receives the service's state, now-playing text, position, track and error broadcasts
            // through the local broadcast manager.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listen for saved ringtone
        if (setRingtoneReceiver == null) {

            // Create filter
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            // Receives the ringtone service's success and error broadcasts.
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listen for the playlist manager
        if (playlistManagerReceiver == null) {

            // Create filter
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Receives the manager's loaded, not-loaded, saved, expanded and error broadcasts for
            // this screen's playlist.
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService is only cleared in onDestroy, so after a restart this uses the previous
        // reference until the new connection replaces it.
        refreshPlaybackUi();

    }

    /**
     * Saves the scroll position and current track on every pause.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // save the scroll position
        savePlaybackState();

        // A pause ends any pending retained-instance state.
        retainingInstance = false;

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    // AUDIO PLAYBACK PRIVATE METHODS

    private void refreshPlaybackUi() {

        // Updates title, time and buttons only when the service holds this playlist; otherwise the
        // screen is left untouched.
        if (audioService != null) {

            // A service playing a different playlist leaves this screen's controls alone.
            if (isPlaylistPlaying()) {

                if (audioService.hasCurrentTrack()) {

                    // track title (picks up where we left off at rotation)
                    if (trackTitleView == null) {
                        // The title comes from the service only when the view reference was
                        // cleared, by onStop or playTrack, so a shown title is not replaced on
                        // every refresh.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // current time
                    int currentProgress = audioService.getPosition();

                    // -1 means the service has no position yet, shown as "0:00".
                    if (currentProgress != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentProgress));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // start up progress
                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Removing before posting keeps a single update loop even when refreshes
                        // come in quick succession.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    // A service with no current track shows "0:00".
                    setCurrentTimeText("0:00");
                }

                // buttons (picks up where we left off at rotation)
                updatePlayPauseButtons(audioService.isPlaying());

            }

        }
    }

    // BROADCAST RECEIVERS

    private int autoPlayTrack = -1;

    /**
     * Handles the ringtone service's success and error broadcasts; it is registered in onStart and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // success

            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

                // error
            }
        }
    }

    /**
     * Maps the service's broadcasts onto the controls, seek bar, time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast is dropped unless the service holds this same playlist, so another
            // screen's playback does not change these controls.
            String action = intent.getAction();

            // If the playlist is not playing, ignore
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {

                // get the state and type
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Preparing shows the new title, switches to the pause button and resets time
                    // and seek bar to zero before audio starts.
                    case Preparing:

                        // display track name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // buttons
                        updatePlayPauseButtons(true);

                        // blinker
                        if (progressBlinker != null && currentTimeView != null) {
                            // The blink is stopped and the time forced visible, since a tick may
                            // have left it hidden.
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // seekbars
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // Playing refreshes the title, time and progress loop through
                    // refreshPlaybackUi and stops any blinking.
                    case Playing:

                        // track name and time
                        refreshPlaybackUi();

                        // buttons
                        updatePlayPauseButtons(true);

                        // blinker
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and blinks the time until playback resumes or
                    // stops.
                    case Paused:

                        // buttons
                        updatePlayPauseButtons(false);

                        // blinker
                        if (progressBlinker != null) {
                            // The blinker hides and shows the time view until another state stops
                            // it.
                            progressBlinker.start();
                        }
                        break;

                    // Stopped resets seek bar and time, shows play, stops blinking and clears the
                    // title unless it shows the no-track message.
                    case Stopped:

                        // Get the seek bar, if it hasn't loaded already
                        if (seekBar == null) {
                            // Looks the seek bar up here because no other step in this screen sets
                            // it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        // seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // buttons
                        updatePlayPauseButtons(false);

                        // blink
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // clear status text
                            setTrackTitle("");
                        }
                        break;
                }

                // notify the adapter to update the selected button
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter is redrawn after every state change so rows show the current play
                // state.
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

                // position change
                if (seekBar != null) {
                    // Both branches show the same time text; the seek bar is moved only when it
                    // exists.
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // track changed
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // display the no track message when there is no text
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Empty or missing text becomes the no-track message. While stopped, other
                    // text is replaced by "", unless the current status is already the no-track
                    // message, in which case it is shown as sent.
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // while stopped, clear the text unless it is the no track message
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {

                // Service errors are shown in the title line; a missing message leaves the title
                // as is.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {

        if (position < 0) {
            return;
        }
        playTrack(position);

        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose item id is the row position, which onContextItemSelected reads back as
     * the track index. Info needs a readable item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Out-of-range positions and a missing playlist produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {

                menu.setHeaderTitle(audioItem.title);
                // Group 6 routes to the track info lookup.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without phone support, where
            // startSetRingtoneService would refuse it anyway.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }

    }

    /**
     * Inflates the options menu and trims it. The share item is kept and pinned to the action bar
     * while shuffleMenuEnabled is true and removed otherwise; the refresh item is kept only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // inflate the menu from xml
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // delete menu items based on boolean controls
        if (shuffleMenuEnabled) {

            // put the share item in the action bar
            MenuItem menuItem = menu.findItem(R.id.share);
            // A layout without a share item skips the pinning.
            if (menuItem != null) {

                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }

        } else {
            menu.removeItem(R.id.share);
        }

        // A spin requested before the menu existed is replayed here now that the refresh item can
        // be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // updateRefreshAction expands the action view and clears the pending flag.
            if (refreshSpinning) {
                updateRefreshAction();
            }
        } else {
            // use no custom refresh
            refreshMenuItem = null;
            // The item is removed and the reference cleared, so updateRefreshAction only records
            // the request.
            menu.removeItem(R.id.refresh);
        }

        // inflate default menu
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Managed dialogs: id 2 shows track info, id 3 is the lookup progress dialog. onPrepareDialog
     * runs before each showing, so contents are filled there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 2:
                // view track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // The progress dialog is indeterminate because the lookups report no progress.
            case 3: {
                // getting track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the dialog so the next
                        // showDialog(3) builds a fresh one; with no task running the dialog stays
                        // registered.
                        if (trackInfoLoadTask != null) {
                            trackInfoLoadTask.cancel(true);
                            trackInfoLoadTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed instance instead of just hiding
                            // it.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2 it fills the texts; for id 3 it starts the lookup for trackInfoItem. Live streams
     * use StreamInfoTask, assets AssetInfoTask and other files RemoteInfoTask. Each result is
     * posted to the handler, which closes dialog 3 and opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Texts are filled only while the info is meant to be showing and the view exists.
        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                setTrackInfoTexts();
            }

        } else if (id == 3) {

            final AudioItem item = trackInfoItem;
            if (item != null) {

                // Live streams get stream status and listener data rather than file tags.
                if (item.type.isLiveStream()) {

                    // get the metadata for the stream
                    if (isDifferentFromLastBadHtml(item.uri)) {
                        // Skipped when the URI equals lastBadHtml; that case shows empty stream
                        // info at once.
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoLoadTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // StreamInfo.empty() leads setTrackInfoFromMetadata to show only the item's
                    // title and description.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Kept in the field so a recreation during the lookup can restore the pending
                // item.
                trackInfoItem = item;
                TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result gives null for all four tags, so the dialog falls back to
                        // the item's own title.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        trackInfoLoadTask = null;
                        trackInfoItem = null;
                        // Results may arrive off the UI thread, so dialog changes are posted to
                        // the handler.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // Example: an empty tag title with item title "Track 1" shows
                                    // "Track 1".
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // File lookups carry no stream status, so that section is
                                    // hidden by the empty text.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Asset items are opened through the asset manager rather than by URI.
                if (item.isAsset()) {

                    // read the info from the asset file
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    trackInfoLoadTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, which leads to the catch below.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the dialog still opens, showing only the item's title and
                        // description.
                        e.printStackTrace();
                        trackInfoLoadTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfoFromMetadata(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // read the info from the remote file
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                // Non-asset items are looked up by their URI in the background.
                trackInfoLoadTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }

            // nothing to get info for
            if (handler != null) {
                // With no item to look up, the progress dialog is closed on the next UI pass.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Items the switch marks handled return true; others, including both shuffle items, go to the
     * base class and return its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handledAction = false;

        switch (item.getItemId()) {

            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handledAction = true;
                break;

            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledAction = true;
                break;

            // REPEAT MODES
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists and pass no toast text, so nothing
                // is announced.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledAction = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledAction = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledAction = true;
                }
                break;

            // SHUFFLE MODES
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The mode is applied, but handledAction stays false, so the base class also
                // receives the item and its result is returned.
                handledAction = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handledAction = false;
                break;
            }

            case R.id.share:

                // Share text comes from the service's current track, then from the playlist's
                // current item, then from the station name.
                String messageText = "";
                String nowPlayingText = null;

                // The service's now-playing text is used unless it is empty or the no-track
                // message.
                if (audioService != null && audioService.hasCurrentTrack()) {

                    // get track info for a playing track
                    nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, nowPlayingText);
                    }

                    // A shareable URI is appended after a space, for example "X" becomes "X "
                    // followed by the uri.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (messageText.length() > 0)
                            messageText += " ";
                        messageText += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    // build sharing message from the current playlist track
                    messageText = buildNowPlayingText(playlist.getCurrentItem());

                }

                // Falls back to the station name from StationNames when no other text was built.
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                }

                // initialize intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);

                startActivity(shareIntent);

                handledAction = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                // Stop counts as handled even when the service is not bound.
                handledAction = true;
                break;

        }

        // Unhandled items go to the base class, whose result is returned.
        if (!handledAction) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;

    }

    /**
     * Reacts to the manager's broadcasts: loaded or expanded playlists replace the one shown, a
     * failed load starts an expansion, and expand errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // replaced is computed before the playlist field changes: true when the service is
            // bound and its playlist is null or matches the old one.
            if ("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // determine whether the service playlist is the same
                boolean replaced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // set repeat and shuffle modes
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                // Repeat mode comes from the saved preference, OFF when absent; valueOf throws on
                // a stored name that matches no constant.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Bind new adapter to new dataset if it's loaded
                Playlist loadedPlaylist = Radio195571_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves everything unchanged.
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Passes the service's current track and state into the new playlist before it
                    // is shown.
                    mergeServicePlaylist(playlist);

                    // refresh the adapter
                    refreshPlaylistAdapter();

                    // The loaded playlist is written back through the manager at once.
                    savePlaylist();

                    // A service that held the old or no playlist is switched to the loaded one.
                    if (replaced) {
                        // update the service with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update views
                    refreshPlaybackUi();

                    // Start blinking if paused
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }

                }

            } else if ("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A file that could not be loaded, or was too old, is rebuilt from the resources.
                expandPlaylist();

            } else if ("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same check as the load branch, but the repeat mode comes from getRepeatMode,
                // which always gives OFF, not from the saved preference.
                boolean replaced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // set repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Bind new adapter to new dataset if it's loaded
                Playlist loadedPlaylist = Radio195571_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);

                    // refresh the adapter
                    refreshPlaylistAdapter();

                    if (replaced) {
                        // update the service with the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion is over whether or not a playlist arrived, so the spinner stops.
                stopRefreshAction();

            } else if ("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.broadcast.ERROR".equals(action)) {

                // valueOf throws if the status names no PlaylistStatus constant; a missing status
                // is ignored.
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only expansion errors change the screen, by stopping the spinner; save
                        // and load errors change nothing.
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // PLAYLIST PRIVATE METHODS

    private void mergeServicePlaylist(Playlist newPlaylist) {

        // Brings the service's state into a new playlist before handing it over. When the
        // service's playlist is not identical to the playlist field and is not the same playlist
        // either, the method returns without setting anything; otherwise the service's current
        // track is located in the new list and the new list is given to the service.
        if (audioService != null && newPlaylist != null) {

            // A service with no playlist simply receives the new one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already assigned the playlist field to newPlaylist, so this
                // compares the service's playlist with the new one by identity.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    // A service on a different playlist is left alone and not given the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // keep the track the service is on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is still the
                    // service's current item; otherwise the item is found in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Search is by item first and by uri second. Example: a current item
                            // that was at index 4 but is at 6 in the new list is found at 6.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid for the new list, such as -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so rows show the right play
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached for an absent service playlist and for the identical or same-playlist cases.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates or updates the adapter, scrolls to the saved row and handles auto-play. Auto-play
     * needs a bound service and a playlist; a requested track is played when the service is
     * stopped, or paused on another playlist.
     */
    private void refreshPlaylistAdapter() {

        // check that the layout view is drawn
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {

            // Rows use the audio_list_row_radio195571 layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195571);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // get the saved scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row index saved by savePlaybackState, 0 when absent.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // auto-play a track
        if (playlist != null && audioService != null) {
            // autoPlayTrack is cleared whether or not it played.
            if (autoPlayTrack >= 0) {
                boolean autoplayTrackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: a service paused on this same playlist is not overridden, while one
                // paused on another playlist is.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !autoplayTrackIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared so rotation does not replay the track.
                autoPlayTrack = -1; // don't auto-play if rotate
            } else if (autoPlayPending) {

                boolean autoplayTrackIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !autoplayTrackIsCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            // Reached only after one of the two auto-play branches above, which consumes the
            // pending flag.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON file no older than maxAge milliseconds; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAge) {

        // The manager is started by intent, so the load runs outside this activity.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.action.LOAD", null, this, Radio195571_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195571_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it once done;
     * PLAYLIST_EXPANDED or an ERROR broadcast reports the result.
     */
    private void expandPlaylist() {

        // Create an intent to tell the manager to expand the playlist
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195571_PlaylistManager.class);

        // Create the playlist expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same path as onCreate uses, so the rebuilt playlist has the same identity.
        expander.path = "Radio195571/radio_playlist_586937_236164_195571";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The built playlist becomes the manager's current one before the expand request is sent.
        Radio195571_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives resource ids rather than the arrays.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195571_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195571_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195571_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195571_track_types);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195571_playlist.json");

        // The manager saves the file once it has expanded it.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start expanding
        startService(intent);

        // Starts the refresh spinner, or records the request if the menu is not ready.
        updateRefreshAction();

    }

    // SHUFFLE AND REPEAT PRIVATE METHODS

    private Playlist.ShuffleMode getShuffleMode() {

        // Precedence: saved preference, then the playlist's mode, then the service's, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        // valueOf throws if the stored name matches no constant.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode audioPreferencesShuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        // A stored choice wins even over a loaded playlist.
        if (audioPreferencesShuffleMode != null) {
            shuffleMode = audioPreferencesShuffleMode;
        } else if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        }

        return shuffleMode;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Always OFF; used for expanded playlists and new builds.
        return Playlist.RepeatMode.OFF;
    }

    // PRIVATE UTILITY METHODS

    private SharedPreferences getAudioPreferences() {
        // Named preference file holding REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index in
     * this activity's private preferences.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            // get the first visible track position
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, stored as 0.
            if (pos == -1) pos = 0;

            // save the position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {

                    // listIndex is read back by refreshPlaylistAdapter.
                    prefsEditor.putInt("listIndex", pos);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Publishes the playlist as the manager's current one and then starts the SAVE action for the
     * JSON file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195571.PlaylistManager.action.SAVE", null, this, Radio195571_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195571_playlist.json");
        // Set before the intent starts, so the manager has a playlist to save.
        Radio195571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE. A
     * null or empty toast, as from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Stored so the loaded-playlist broadcast can restore it.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        // showToast reuses one Toast, so rapid changes replace the text.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the shuffle mode to this playlist and the service's playlist and stores it under
     * PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist may be a separate object, so it is set as well.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The name string is stored; getShuffleMode converts it back with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }

    /**
     * Builds share text from an item. With a title: title plus a parenthesised list of album,
     * artist and year, then the shareable uri. Without a title: the uri. The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        // build up the message
        String activityText = "";
        if (audioItem != null) {
            String nowPlayingText;
            if (audioItem.title != null && audioItem.title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                // albumArtist holds the item's year.
                String albumArtist = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);

                // Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B,
                // 1999)"; artist only gives "Song (B)"; year only gives "Song (1999)".
                if (hasAlbum || hasArtist || hasAlbumArtist) {
                    nowPlayingText = audioItem.title + " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasAlbumArtist) {
                            nowPlayingText += ", " + albumArtist;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += artist;
                            if (hasAlbumArtist) {
                                nowPlayingText += ", " + albumArtist;
                            }
                        } else {
                            if (hasAlbumArtist) {
                                nowPlayingText += albumArtist;
                            }
                        }
                    }

                    nowPlayingText += ")";

                } else {
                    nowPlayingText = audioItem.title;
                }

                // The uri is appended after a space, for example "Song (B)" followed by a space
                // and the uri.
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }

                activityText = nowPlayingText;

            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {

                // A title-less item with no uri yields an empty activity text.
                activityText = audioItem.uri;
            }

        }
        // Even an empty text is wrapped, so callers never receive an empty string from here unless
        // the resource formats to one.
        return getString(R.string.listening_to, activityText);
    }

    /**
     * Looks up the time view on first use; a layout without it ignores the text.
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
     * Selects the track and, when both the adapter and the service are ready, hands the playlist
     * to the service and sends a play request with the index. Without a service only the selection
     * changes.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            // The index is set even when playback cannot start, so the list still shows the
            // selection.
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter must be a PlaylistAdapter; getItem returns null for a bad index, which stops
        // the play request.
        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = recyclerViewAdapter != null ? recyclerViewAdapter.getItem(trackIndex) : null;
        // Both the item and the service must exist; otherwise nothing is sent.
        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The play action is sent without a player-type extra, unlike the play button's
            // intent.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // put the track index in the extras so that it can start there
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // look up the title view again on the next update
            trackTitleView = null;

            // When not yet bound, the play intent is also used to bind, and onServiceConnected
            // refreshes the UI; when bound, the UI refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {

                // track title, buttons, update timers
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Records the text and shows it in the title view when that view exists.
     */
    private void setTrackTitle(String trackTitle) {
        // Stored even without a view, so it can be saved and restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * True when the service's playlist matches this one by isSamePlaylist; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks on disk for the file the cache service maps the name to; a null or empty name or an
     * unbound service gives false.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null or empty text is ignored; one Toast is reused, so a new message replaces the previous
     * one.
     */
    private void showToast(String text) {

        if (text == null || text.length() <= 0) {
            return;
        }

        // The Toast is created on first use with empty text and then retargeted.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    // Toast to show for feedback
    private Toast toast = null;

    /**
     * Background pass that brings cache entries in line with the files on disk and the player's
     * state. It returns a Boolean that is true when any entry changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when the playlist or cache service is missing, so nothing is redrawn.
            boolean isSyncing = false;
            // Runs off the UI thread while reading the activity's playlist and service fields.
            if (playlist != null && audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // Player-state updates apply only when the service holds this playlist.
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service holds another playlist, so
                    // isSameAs below matches no row.
                    AudioItem serviceNowPlaying = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    isSyncing = false;

                    // The loop checks isCancelled each step, so onStop ends it early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {

                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {

                            String fileName = audioItem.uri;
                            boolean isServiceNowPlaying = audioItem.isSameAs(serviceNowPlaying);

                            // force the cache state to match the files and the player
                            if (audioCacheService.hasItem(fileName)) {
                                // Only items the cache already tracks are reconciled.
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileName);

                                // check for missing file on downloaded item
                                if (cacheItem.downloaded) {
                                    // The downloaded flag is kept only while the
                                    // cached file exists. Otherwise it is cleared.
                                    if (!isCachedFileAvailable(cacheItem.fileName)) {
                                        // A downloaded flag is kept only while the file exists; a
                                        // missing file clears it.
                                        audioCacheService.setDownloaded(fileName, false);
                                        isSyncing = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // A DOWNLOADED state without the flag sets the flag if the
                                    // file exists, and otherwise resets the state to NONE.
                                    if (isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    isSyncing = true;
                                }

                                // The status read here decides re-queuing and clearing stale play
                                // states.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are re-enqueued only while downloads are allowed, and only for
                                // remote non-stream items.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {

                                    // Queued items are re-queued only while downloads are allowed,
                                    // and only for downloadable, non-live items.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.enqueueDownload(audioItem.uri);
                                    }

                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isServiceNowPlaying)) {
                                    // A PLAYING or STREAMING state on a row the service is not
                                    // playing becomes STOPPED.
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    isSyncing = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service state; other states leave it as set above.
                            if (isServicePlaylist && isServiceNowPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    isSyncing = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    isSyncing = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; player states are left alone.
                    int trackCount = playlist.size();
                    isSyncing = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A downloaded item whose file exists needs no change and is
                                // skipped.
                                if (cacheItem.downloaded) {
                                    if (isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    // Items neither downloaded nor marked DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                isSyncing = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // Boxed so the untyped AsyncTask can return it; onPostExecute unboxes it.
            return new Boolean(isSyncing);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isSynced = (Boolean) result;
            // recyclerView is checked again because the activity may have changed while the task
            // ran.
            if (!isCancelled() && isSynced && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // USER FEEDBACK

    private void startSetRingtoneService(int trackIndex, int ringtoneType) {

        // the ringtone is saved to external storage
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // The ringtone file needs mounted external storage; otherwise a toast names the sound
            // type through getRingtoneTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

        } else {

            if (playlist != null) {

                AudioItem audioItem = null;
                // An index outside the playlist yields no item and the "could not get" toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {

                    // Live streams cannot be saved as sounds.
                    if (audioItem.type.isLiveStream()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else {

                        // a ringtone can't be set without telephony
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Only the ringtone type needs telephony; notification and alarm
                            // sounds still proceed.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The service receives the item, the playlist's folder for locating asset
                        // files, and the RingtoneManager type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {

        boolean canWriteSettings;
        // On API 23 and up, Settings.System.canWrite reports the special grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        return canWriteSettings;
    }

    /**
     * Parks the request, then asks via a dialog; OK opens the system write-settings screen with
     * request code 50, which onActivityResult handles. Every other outcome clears the parked
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

        // Parked first so onActivityResult can resume it.
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {

                            // The settings screen is opened for this package only.
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's entry.
                                Uri uri = Uri.parse("package:com.renbelix.narodnamuzika");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;

                            // A declined or dismissed dialog clears the parked request.
                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Parks the request and checks the storage permission. Without it the permission is requested,
     * with the menu type 1, 2 or 3 as the request code, optionally after a rationale dialog. With
     * it, the menu type is mapped to a RingtoneManager type and the service is started.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {

        // Parked so onRequestPermissionsResult can finish the request later.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // resolve API 23 permissions

        int permissionStatus = ContextCompat.checkSelfPermission(Radio195571.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // WRITE_EXTERNAL_STORAGE is needed because the ringtone is written to external storage.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {

            // A rationale dialog is shown first when the system reports the user was already
            // asked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // explain why we need to save the file

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {

                                    // The request code is the parked menu type, which
                                    // onRequestPermissionsResult maps back.
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // send the request with the ringtone as code
                                        ActivityCompat.requestPermissions(
                                                Radio195571.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:

                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // request permission
                ActivityCompat.requestPermissions(
                        Radio195571.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

        } else {
            // have permission

            switch (ringtoneType) {

                // Menu types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
                // types; other values start nothing.
                case 1:

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }

            // Cleared once the service start is attempted.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;

        }
    }

    /**
     * Builds a dialog whose OK and Cancel share one listener, which tells them apart by the button
     * value.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, onClickListener);
        // Both buttons share the listener; the button value picks the branch.
        builder.setNegativeButton(R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int resourceId;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:

                // Reached if a menu type (1 to 3) is passed instead of a RingtoneManager constant.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        return getString(resourceId);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called from a lookup's callback; clears the task fields at once and posts the dialog switch
     * to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // null the task
        trackInfoLoadTask = null;
        // Cleared before posting, so a save in between no longer records a lookup.
        trackInfoItem = null;

        if (handler != null) {
            // Closes the progress dialog, fills the texts from the stream info and opens the info
            // dialog with scrolling reset to the top.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3); // 3 = getting track info dialog
                    setTrackInfoFromMetadata(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // 2 = view track info dialog
                    isDifferentFromLastBadHtml(item.uri);

                }
            });
        }
    }

    /**
     * StreamInfo.empty() is compared by reference and treated like null. Artist, album and year
     * are always blanked here, so values from an earlier lookup do not show.
     */
    private void setTrackInfoFromMetadata(AudioItem item, StreamInfo info) {

        String shoutcastText;
        // A null result or the shared empty instance falls through to the title-only branch.
        if (info != null && info != StreamInfo.empty()) {

            // build the text displays
            String cr = System.getProperty("line.separator");

            // title and subtitle
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + cr + cr + info.getSongTitle() : item.title;

            // A non-zero status shows "online". The lines list current and unique listeners, the
            // peak, the maximum and the bitrate, joined by the platform line separator. Example:
            // item "Radio X" with song "Y" gets title "Radio X", two separators, then "Y".
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + cr + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + cr + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + cr + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + cr + getString(R.string.metadata_bitrate, info.bitrate);

        } else {

            // Without stream info only the item's title and description appear.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Tag fields are cleared so none remain from a previous lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Each section's heading, divider and text are shown only when its value is non-empty and
     * hidden otherwise; a missing title shows the track_has_no_title string.
     */
    private void setTrackInfoTexts() {

        if (trackInfoView != null) {

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A null or empty title falls back to the no-title string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist section is hidden entirely when empty, rather than shown blank.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);

                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }

            } else {

                if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null) artistLineView.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);

                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }

            } else {

                if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null) albumLineView.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {

                if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);

                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }

            } else {

                if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null) yearLineView.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // The stream status section appears only for stream lookups, since file lookups set it
            // to "".
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);

                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }

            } else {

                if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The saved scroll offset is restored only in this branch, when a description is
            // present.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);

                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after layout, when the content has its
                        // height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                }

            } else {

                if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * A null URI gives false, so a stream without a URI shows empty info instead of starting a
     * lookup.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * A null TelephonyManager is counted as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when it exists and clears the pending flag; otherwise
     * sets refreshSpinning so onCreateOptionsMenu replays it.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the refresh item's action view if present and always clears the pending spin flag.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
}
