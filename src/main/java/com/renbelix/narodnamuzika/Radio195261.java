/*
 * Runs a playlist screen for radio and audio tracks. The playlist is either built from resource
 * arrays or loaded, expanded and saved as JSON by Radio195261_PlaylistManager. It is shown through
 * PlaylistAdapter, played by AudioService and downloaded by AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves an expandable playlist,
 * unbinds the services and unregisters the receivers. Services and the manager answer
 * asynchronously, so a requested track is played by whichever of onServiceConnected or refreshList
 * finds both a playlist and a service; handlers share the playlist and audioService fields and
 * null-check them before acting.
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

public class Radio195261 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Overwritten from PodcastPreferences at every onStart, so the STREAM value set here lasts
     * only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen named
     * "material" can be reached from this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Palette swatch color received in onToolbarSwatchReady; it is also painted behind the
     * music_controls bar so the player strip matches the toolbar.
     */
    private int toolbarColor;
    /**
     * Set when Playlist.isExpandable reports that the resource tracks need the playlist manager.
     * It selects the asynchronous load path in onCreate, triggers a save in onStop and a reload in
     * onRestart, and survives recreation through the saved state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and a bound audio service exist.
     * onServiceConnected and refreshList each consume and clear it when they have both, and
     * autoPlayTrack takes priority over it.
     */
    private boolean playFirstPending;
    /**
     * Set when the system retains state for a configuration change, and reset by onPause.
     */
    private boolean configChanging;
    /**
     * Background reconciliation of cache entries; onStop cancels it with interruption and drops
     * the reference.
     */
    private Radio195261.CacheSyncTask cacheTask;
    /**
     * Last title text handed to setTrackTitle, recorded even when the title view is missing. It is
     * saved in the bundle, shown again on recreation, and compared with the no_track string when
     * playback stops.
     */
    private String statusText;
    /**
     * Each receiver is registered with the local broadcast manager in onStart and unregistered and
     * nulled in onStop, so a null field means it is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on first use by showToast and then reused for every later message, so mode changes
     * update one toast object instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Bound cache service. While it is null, the download, queue and delete actions fall back to
     * sending intents to AudioCacheService, while cancel does nothing.
     */
    private AudioCacheService audioCacheService;
    private CacheLoader cacheSession;
    private boolean cacheServiceBound;
    /**
     * On connect, the binder's service reference is taken, the bound flag is set, the shared
     * audio_cache.dat is selected, and then this screen's Radio195261_cache.dat is passed to
     * mergeAndDeleteCache; setCurrentFile runs before the merge call.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195261_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes onStop skip unbindService and lets the next onStart call
            // bindService again.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Default text and tint colors, replaced by applyThemeColor once the toolbar theme or a
     * palette swatch supplies real ones.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Compared with track uris by isNewHtml: a live stream whose uri equals this value is shown
     * with empty stream info instead of starting a network query. It is volatile and persisted
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is set by the track-info context action, read when
     * progress dialog 3 is prepared and cleared by showTrackInfo. It is parceled into the saved
     * state, so a recreated screen restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup; cancelling the progress dialog or destroying the screen cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Whether dialog 2 is showing and the texts it displays. These live in fields and in the saved
     * bundle so onPrepareDialog can rebuild the dialog after recreation, including the description
     * scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Station used for fallback share text; it stays -1 until onCreate asks StationNames for the
     * default index.
     */
    int stationIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Refresh action from the options menu, or null when the menu has not been created or the item
     * was removed; the refresh animation helpers leave the menu alone while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when it is false, onCreateOptionsMenu removes
     * the item.
     */
    private boolean needRefreshAction;
    /**
     * Player controls are looked up lazily. onStop nulls trackTitleView and seekBar, so later
     * calls look them up again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private Playlist playlist;
    /**
     * Bound playback service and its connection flags. audioServiceBinding prevents a second
     * bindService while one is still pending, and onStop resets both flags when it unbinds.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Sound type from the context menu (1 ringtone, 2 notification, 3 alarm) and the track index
     * that wait on a permission grant; both are -1 when nothing is pending. They carry the request
     * across the write-settings screen and the runtime permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Gates for the context menu groups. onCreateItemContextMenu adds only the enabled groups, and
     * onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinker tick, so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted for
     * dialogs run on the main looper.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start, or -1 for
     * none. Whichever of onServiceConnected or refreshList reaches it with both a playlist and a
     * service handles it and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callback for AudioService: it refreshes the controls, reconciles the service's
     * playlist with this screen's, and then plays any requested track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            // A paused service on this playlist stops the blinking time display.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlinker();
            }
            // A non-empty service playlist that matches this one replaces the local instance, so
            // the screen and the service share one object's cursor and state. A non-empty service
            // playlist for a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack wins over playFirstPending, and playing it clears both, so neither
                // fires again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    // Toggles the visibility of the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Radio195261.this.currentTimeView != null) {
                // Visibility 0 is VISIBLE and 4 is INVISIBLE, so successive ticks switch the time
                // text on and off.
                Radio195261.this.currentTimeView.setVisibility(Radio195261.this.blinkVisible ? 0 : 4);
                Radio195261.this.blinkVisible = !Radio195261.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second while the service plays, updating progress and
     * time text. The runnable reposts itself only while isPlaying is true, so pausing or stopping
     * ends the loop. A position of -1 shows 0:00 and also passes -1 to the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // When a seek bar exists, the loop is posted on the seek bar; otherwise the time
                // view carries it.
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
                        seekBar.postDelayed(Radio195261.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio195261.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while Radio195261_PlaylistManager reports a save or expansion in
        // progress, leaving that work to the manager.
        if (this.playlistExpandable && !Radio195261_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.audioServiceBound) {
            this.unbindService(this.audioConnection);
            // Both flags are reset so the next onStart binds again.
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.currentTimeView != null) {
            // Removing the runnable stops the progress loop from reposting on a stopped screen
            // while playback continues.
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        // The views are dropped so they are looked up again after a restart. refreshPlaybackUi
        // sets the title anew whenever trackTitleView is null.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    /**
     * Resolves the text and tint colors and paints the player controls. A textColor of -1 means
     * derive it from the toolbar_theme attribute; if that attribute resolves to 0, the previous
     * textColor stays. For example, onCreate passes -1, so the themed color is used until a
     * palette swatch arrives.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // tintColor starts as the text color and becomes the theme's accent color when the
        // attribute resolves.
        this.tintColor = this.textColor;
        int themeAttribute = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttribute != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttribute), this.textColor);
        }

        // The play, pause and stop icons get an SRC_IN filter, which recolors their opaque pixels
        // to textColor; the title and time texts take the same color.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) this.findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.textColor);
        }

        TextView currentTimeTextView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio195261_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the player bar, wires the buttons and list, restores saved state and reads launch
     * extras. It then either builds the playlist at once or asks the playlist manager for it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio195261_activity_title);
        // The stub is swapped for radio_controls; NO_ID lets the inflated root keep the id from
        // its own layout.
        ViewStub playerStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (playerStub != null) {
            int layoutResource = R.layout.radio_controls;
            playerStub.setLayoutResource(layoutResource);
            playerStub.setInflatedId(View.NO_ID);
            View playerLayout = playerStub.inflate();
            if (playerLayout == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The default station is resolved only while no index is set.
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }

        // True when a track info lookup was in progress before recreation; it forces the playlist
        // load below to use a zero max age.
        boolean restored = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restored = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The last title is shown again at once instead of waiting for the service.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay the auto-play request.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstPending = false;
        // When the playlist manager is not already loading or expanding, this screen decides how
        // to get the playlist; otherwise the manager's running work answers through
        // PlaylistManagerReceiver.
        if (!Radio195261_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio195261_track_types,
                    R.array.Radio195261_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // For example, a recreated screen that was showing track info passes 0, while a
                // normal start passes 86400000 ms, which is 24 hours.
                boolean maxAgeMillis = this.showingTrackInfo || restored;
                this.loadPlaylist(maxAgeMillis ? 0L : 86400000L);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays,
                // with shuffle from getPlayMode and repeat OFF, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195261/radio_playlist_586937_236164_195261";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio195261_track_files,
                        R.array.Radio195261_track_titles, R.array.Radio195261_track_descriptions,
                        R.array.Radio195261_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlayMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the bundle has
            // already restored it.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio195261_track_types,
                        R.array.Radio195261_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The refresh animation follows a manager expansion already in progress; if the menu
            // is not ready yet, progressWhenReady keeps the request.
            if (Radio195261_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor derive the colors from the toolbar theme until a
        // palette swatch arrives.
        this.applyThemeColor(-1);
    }

    /**
     * Share is shown as an action with an icon, or removed. Refresh stays only when
     * needRefreshAction is set, and a deferred refresh animation starts now that the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (this.shareActionEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions. The shuffle items change the mode without marking the event handled,
     * so they also reach the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This screen reports that there is no current track to jump to.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and playback state are saved before the playlist is rebuilt
                // from resources.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices apply only when a playlist exists; without one, the event goes to the
            // base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service when it has a current track, else from the
                // playlist's current item, else from the station name. For example, now playing
                // "Song" with a shareable uri "u" gives the listening_to text for "Song" followed
                // by " u".
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                }

                // A plain-text SEND intent carries the share text to whichever app the user picks.
                Intent buyMediaIntent = new Intent("android.intent.action.SEND");
                buyMediaIntent.setType("text/plain");
                buyMediaIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(buyMediaIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent as the service's own stop action, addressed to the service
                    // class.
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null,
                            this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Result of the system write-settings screen opened with request code 50. If the permission is
     * now held and a request is parked, that sound request continues; if it is not held, the
     * parked request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.setSoundWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches player bar clicks by view id. The transport buttons reach the service as intents
     * built from the service's own action strings.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent audioIntent;
            // Play hands the service this playlist and the playlist's current index (0 when there
            // is no playlist), with player type 3.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", currentTrackIndex);
                    audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    this.startService(audioIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    audioIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    audioIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.ShuffleMode currentShuffleMode;
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // mode getPlayMode reports.
                if (id == R.id.indicator_shuffle) {
                    currentShuffleMode = this.getPlayMode();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                    // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                            ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * The group id picks the action, and the item id is the track position, as added by
     * onCreateItemContextMenu; an item id of -1 goes to the base class. Each listed group returns
     * true even when its checks stop it from acting.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound groups 1 to 3 need the write-settings permission; without it, the request is
            // parked and the system settings screen is offered.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                // Sharing one row builds its text with buildTrackText and falls back to the
                // station name for empty text.
                if (this.shareMenuEnabled) {
                    Intent buyMediaIntent = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if (trackItem != null) {
                            String shareText = this.buildTrackText(trackItem);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                            }

                            buyMediaIntent = new Intent("android.intent.action.SEND");
                            buyMediaIntent.setType("text/plain");
                            buyMediaIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (buyMediaIntent != null) {
                        this.startActivity(buyMediaIntent);
                    }
                }
                return true;
            // Track info stores the item and shows progress dialog 3; the lookup itself starts
            // when that dialog is prepared.
            case 6:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        this.pendingTrackInfoItem = trackItem;
                        this.showDialog(3);
                    }
                }
                return true;
            // Download with autoplay, for cacheable tracks that are not live. A PendingIntent that
            // plays this track, and carries a second one that reloads the playlist JSON, is handed
            // to the cache service as the autoplay action.
            case 11:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // intents that differ only in extras would otherwise match and share one
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist list = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195261_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio195261_PlaylistManager.createLoadIntent(this, "Radio195261_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent can be created, the user is told the audio service
                        // cannot be started and nothing is downloaded.
                        if (pending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound service is called directly; without it, a DOWNLOAD intent with
                        // AUTOPLAY true carries the same uri and PendingIntent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(trackItem.uri, false, true, pending);
                        } else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pending);
                            this.startService(downloadIntent);
                        }

                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a download without autoplay, either by a direct call or by a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(trackItem.uri);
                        } else {
                            Intent playLater = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            playLater.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            playLater.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            this.startService(playLater);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            // Both play groups start the chosen position through playTrack.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the service is on this playlist and the position is
            // playable.
            case 16:
                if (this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isPlayable(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isPlayable(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            // Resets a track's saved play position to 0, first stopping playback when the service
            // is on this playlist and the track is playable. The list is redrawn only if something
            // was reset.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean what = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        what = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        what = true;
                    }

                    if (what) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached copy of a track, either directly or through a DELETE intent when
            // the cache service is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Saves everything needed to rebuild the track info dialog and the menu state into the bundle;
     * the pending info item is saved only while a lookup is running.
     */
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (this.pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        View scroller;
        // The scroll offset is captured only while dialog 2 is showing; otherwise no offset is
        // written, and restoring reads the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every pause stores the first fully visible row, the playback state and the current track;
     * refreshList later uses the row to restore the scroll position.
     */
    public void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Stops the lookup task and the blinker and drops the service reference; service unbinding
     * already happened in onStop.
     */
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * An expandable playlist is brought back according to the manager's status. EXPANDED triggers
     * a fresh expansion, SAVED triggers a load with a 24-hour max age, and other statuses do
     * nothing.
     */
    public void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195261_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service, guarded against a bind that is already pending, and the cache
     * service. It then registers the three receivers and refreshes the controls from any service
     * already bound.
     */
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            // The bind intent carries the START action and player type 3.
            Intent audioIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running.
            this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // The playback receiver covers state, now-playing text, position, track change and error
        // broadcasts.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver covers the RINGTONE_SET and ERROR results of SetRingtoneService.
        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // The playlist receiver covers load, failed load, save, expansion and error results from
        // the playlist manager.
        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    /**
     * Fills the track info fields from a lookup result and shows dialog 2. The work is posted to
     * the handler, so the dialog calls run on the main thread whatever thread the listener reports
     * on.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Task and pending item are cleared first, so a later saved state no longer restarts this
        // lookup.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public void run() {
                    Radio195261.this.removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    // StreamInfo.empty() is compared by identity and means nothing was found.
                    if (info != null && info != StreamInfo.empty()) {
                        // For example, item "Radio" with song "Tune" gives "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just the item title.
                        // The status reads online for any nonzero status and is followed by
                        // current and unique listeners, peak, maximum and bitrate lines.
                        Radio195261.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
                        Radio195261.this.trackInfoShoutcast = Radio195261.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + Radio195261.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol + Radio195261.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + eol + Radio195261.this.getString(R.string.metadata_max_listeners, info.maxListeners) + eol + Radio195261.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Radio195261.this.trackInfoTitle = item.title;
                        Radio195261.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    Radio195261.this.trackInfoArtist = "";
                    Radio195261.this.trackInfoAlbum = "";
                    Radio195261.this.trackInfoYear = "";
                    Radio195261.this.trackInfoDescription = item.description;
                    Radio195261.this.trackInfoScrollY = 0;
                    Radio195261.this.showingTrackInfo = true;
                    Radio195261.this.showDialog(2);
                    Radio195261.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Null is never new; any other uri is new unless it equals lastBadHtml. For example, with
     * lastBadHtml null, "x" is new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Builds share text from the title, artist, album and year, adds the uri when it is shareable,
     * and wraps the result in listening_to even when it is empty. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)"; with a shareable uri "u" this
     * becomes "Song (A, 1999) u".
     */
    private String buildTrackText(AudioItem item) {
        String result = "";
        if (item != null) {
            String info = item.title;
            // Without a title, the uri alone is used, whether or not it is shareable; with
            // neither, the inner text stays empty.
            if (info == null || info.length() <= 0) {
                info = item.uri;
                if (info != null && info.length() > 0) {
                    result = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    info = info + " (";
                    if (hasArtist) {
                        info = info + artist;
                        if (hasAlbum) {
                            info = info + ", " + album;
                        }

                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasAlbum) {
                        info = info + album;
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasYear) {
                        info = info + year;
                    }

                    info = info + ")";
                }

                result = item.hasShareableUri() ? (info.length() > 0 ? info + " " : info) + item.uri : info;
            }
        }

        return this.getString(R.string.listening_to, result);
    }

    /**
     * Parks the sound request and explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50; cancel or back clears the parked
     * request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                Radio195261.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio195261.this.pendingPermissionType = -1;
                                Radio195261.this.pendingPermissionTrack = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio195261.this.pendingPermissionType = -1;
                        Radio195261.this.pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons and tells them apart by the button code it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Dialog 2 shows track info in the inflated audio_track_info view, and closing it either way
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops a
     * running lookup.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Radio195261.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Radio195261.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (Radio195261.this.trackInfoTask != null) {
                            Radio195261.this.trackInfoTask.cancel(true);
                            Radio195261.this.trackInfoTask = null;
                            Radio195261.this.pendingTrackInfoItem = null;
                            // Removing the dialog discards it, so the next showDialog(3) builds a
                            // new one.
                            Radio195261.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, the title always shows, falling back to track_has_no_title, and each optional
     * section hides its heading, rule and text when its value is empty. For dialog 3, the lookup
     * for pendingTrackInfoItem starts here, so each showing starts it, including one recreated
     * after rotation.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView descTextView;
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            descTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (descTextView != null) {
                descTextView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            descTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            boolean hasValue = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
            if (hasValue) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (descTextView != null) {
                    descTextView.setText(this.trackInfoArtist);
                    descTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (descTextView != null) {
                    descTextView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            descTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            hasValue = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
            if (hasValue) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (descTextView != null) {
                    descTextView.setText(this.trackInfoAlbum);
                    descTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (descTextView != null) {
                    descTextView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            descTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            hasValue = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
            if (hasValue) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (descTextView != null) {
                    descTextView.setText(this.trackInfoYear);
                    descTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (descTextView != null) {
                    descTextView.setVisibility(View.GONE);
                }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            descTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            hasValue = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
            if (hasValue) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }

                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }

                if (descTextView != null) {
                    descTextView.setText(this.trackInfoShoutcast);
                    descTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }

                if (line != null) {
                    line.setVisibility(View.GONE);
                }

                if (descTextView != null) {
                    descTextView.setVisibility(View.GONE);
                }
            }

            View descHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            View descRuleView = this.trackInfoView.findViewById(R.id.description_line);
            descTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            hasValue = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
            if (hasValue) {
                if (descHeadingView != null) {
                    descHeadingView.setVisibility(View.VISIBLE);
                }

                if (descRuleView != null) {
                    descRuleView.setVisibility(View.VISIBLE);
                }

                if (descTextView != null) {
                    descTextView.setText(this.trackInfoDescription);
                    descTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the description is laid out, restoring
                    // the saved offset.
                    final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            public void run() {
                                scroller.scrollTo(0, Radio195261.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descHeadingView != null) {
                    descHeadingView.setVisibility(View.GONE);
                }

                if (descRuleView != null) {
                    descRuleView.setVisibility(View.GONE);
                }

                if (descTextView != null) {
                    descTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask, unless their uri matches
                // lastBadHtml; in that case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        TrackInfoTask.Listener results = new TrackInfoTask.Listener() {
                            public void onTrackInfo(StreamInfo info) {
                                Radio195261.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(results);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                TrackInfoTask.Listener results = new TrackInfoTask.Listener() {
                    public void onTrackInfo(StreamInfo info) {
                        Radio195261.this.showTrackInfo(item, info);
                    }
                };
                // Assets are read through a file descriptor whose path joins the playlist folder
                // and the uri. For example, folder "music" and uri "a.mp3" give "music/a.mp3",
                // while a null or empty folder leaves the uri as it is.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(results);
                    this.trackInfoTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String pathname = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(pathname)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                public void run() {
                                    Radio195261.this.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Other tracks are looked up remotely by their uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(results);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With nothing to look up, the removal of dialog 3 is posted to a later pass of the
            // message loop rather than done while the dialog is being prepared.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio195261.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * A second gate after write-settings: writing the sound file needs WRITE_EXTERNAL_STORAGE. The
     * request code equals the sound type, so onRequestPermissionsResult can map a grant back. When
     * the permission is already held, the sound is set and the parked request is cleared.
     */
    private void setSoundWithPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Any result other than PERMISSION_GRANTED means the permission is missing.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the dialog comes first, and its OK requests
            // the permission with the parked type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio195261.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Radio195261.this.pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio195261.this.pendingPermissionType = -1;
                                        Radio195261.this.pendingPermissionTrack = -1;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Radio195261.this.pendingPermissionType = -1;
                                Radio195261.this.pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

        } else {
            // Menu type 3 maps to sound type 4, the code getSoundTypeName uses for alarms; types 1
            // and 2 pass through unchanged.
            switch (type) {
                case 1:
                    this.setTrackAsSound(track, 1);
                    break;
                case 2:
                    this.setTrackAsSound(track, 2);
                    break;
                case 3:
                    this.setTrackAsSound(track, 4);
                    break;
                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types, and a grant sets the parked track with the same 1,
     * 2, 4 mapping. The parked request is cleared after any result, including unrelated codes
     * passed to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and, for ringtones, a phone is present. SetRingtoneService then receives
     * the item, folder and type, and each failed check shows its own toast.
     */
    private void setTrackAsSound(int track, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(track)) {
                    item = this.playlist.getItem(track);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.isPhoneAvailable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(ringtoneIntent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps sound types 1, 2 and 4 to names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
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

        return this.getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Sets shuffle on this playlist and on the service's playlist, which may be the same object,
     * and persists the mode name under PLAYLIST_MODE for getPlayMode. A toast appears only when a
     * message is given, which the indicator does and the menu does not.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and to this playlist. It is saved under
     * REPEAT_MODE, which the PLAYLIST_LOADED handler reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // Brings the loaded playlist in line with the one the audio service is currently playing.
    private void restoreServiceState(Playlist loaded) {
        // When the service holds a playlist, the loaded one adopts its playback state, and if the
        // service's list is a different instance of the same list, the loaded cursor also moves to
        // the service's track. A service playlist for another list stops the method without
        // handing over. Otherwise the service receives the loaded playlist.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isIdentical(this.playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }

                    // The service playlist's index is trusted only while it still points at the
                    // service's current item; otherwise the item is searched in the loaded list,
                    // first as an item and then by uri. For example, a stale index 3 with the item
                    // found by uri at 5 sets the loaded cursor to 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                loaded.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise reports whether a
     * file exists at the path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Rewinds the seek bar and time text to zero, looking up the seek bar first if it was dropped.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Starting the blinker also makes the time text visible at once.
     */
    private void startBlinker() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinker() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    /**
     * Asks the playlist manager to load the JSON file with the given max age in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.action.LOAD", null, this, Radio195261_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195261_playlist.json");
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Shuffle and repeat modes are kept in this named private preferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one, the playlist's mode is used, then the service's,
     * then SEQUENTIAL. valueOf throws if the saved name matches no ShuffleMode.
     */
    private Playlist.ShuffleMode getPlayMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            playMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playMode;
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when no row
     * is fully visible) and, when a playlist exists, its playback state name and current index.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service is bound and holds the same playlist as this screen; this gates the
     * service-side paths of previous, next, the playback receiver and the UI refresh.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API level M no runtime grant exists for this, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A PHONE_TYPE_NONE report means no phone, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean isPhoneAvailable() {
        boolean isPhoneAvailable = true;
        TelephonyManager m = (TelephonyManager) this.getSystemService("phone");
        if (m != null) {
            // Without a TelephonyManager a phone is assumed.
            isPhoneAvailable = m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return isPhoneAvailable;
    }

    /**
     * When the refresh item exists, its action view expands now; otherwise progressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean readyNow = true;
        if (this.refreshMenuItem != null) {
            readyNow = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = readyNow;
    }

    /**
     * Collapses the refresh action view if the item exists and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Acts only when the service is on this playlist. The title comes from the service only while
     * trackTitleView is null, as after playTrack or onStop. Any pending progress runnable is
     * removed before a new one is posted, so only one polling loop runs.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int progress = this.audioService.getPosition();
                if (progress != -1) {
                    this.setTimeText(TimeFormatter.format(progress));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Pause shows only while this playlist is playing; in every other case play shows and pause
     * hides.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton;
        if (isPlaying && this.isPlayingPlaylist()) {
            showPauseButton = true;
        } else {
            showPauseButton = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The playlist object goes through the manager's static slot before the SAVE intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.action.SAVE", null, this, Radio195261_PlaylistManager.class);
        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195261_playlist.json");
        Radio195261_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Creates the adapter on the first call and swaps the playlist in on later calls. It then
     * scrolls to the saved row and handles a pending auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio195261));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlayingList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays only if the service is stopped, or paused on a different playlist, because
                // && binds tighter than ||; a pause on this playlist is left as it is.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingList) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without a track-0 request there is nothing more to do, and the flag stays as it
                // is.
                if (!this.playFirstPending) {
                    return;
                }

                boolean isPlayingList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingList) {
                    this.playTrack(0);
                }
            }

            this.playFirstPending = false;
        }
    }

    /**
     * Starts a rebuild from resources. The manager gets the playlist settings through its static
     * slot and the four resource array ids through extras, and it saves after expanding. The
     * result arrives as PLAYLIST_EXPANDED, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio195261_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195261/radio_playlist_586937_236164_195261";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio195261_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195261_track_files);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195261_track_titles);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195261_track_descriptions);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195261_track_types);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195261_playlist.json");
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * The item comes from the adapter, so nothing plays without an adapter or a valid item. The
     * service gets this playlist and a play intent for the position, and the title view is dropped
     * so refreshPlaybackUi fills it from the service.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent audioIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            this.startService(audioIntent);
            this.trackTitleView = null;
            // If the service is not bound yet, binding with the play intent lets
            // onServiceConnected refresh the controls once it connects.
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * The time view is looked up lazily; if it is missing, the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Listens for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; onReceive reads the
     * action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist is taken from the
     * manager's static slot and synced with the service, and a failed load triggers expansion from
     * resources. A failed expansion stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            boolean emptyPlaylist = false;
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service receives the new instance
                // if it had no playlist or had the list being replaced.
                if (Radio195261.this.audioService != null
                        && (Radio195261.this.audioService.getPlaylist() == null
                        || Radio195261.this.audioService.getPlaylist().isSamePlaylist(Radio195261.this.playlist))) {
                    emptyPlaylist = true;
                }

                // Repeat is set to the saved mode (OFF when none is saved) and shuffle to
                // getPlayMode(), overriding whatever the loaded JSON carried. savePlaylist below
                // then writes those modes back.
                SharedPreferences prefs = Radio195261.this.getAudioPreferences();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio195261.this.getPlayMode();
                Playlist p = Radio195261_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Radio195261.this.playlist = p;
                    Radio195261.this.playlist.repeatMode = repeatMode;
                    Radio195261.this.playlist.shuffleMode = shuffleMode;
                    Radio195261.this.restoreServiceState(Radio195261.this.playlist);
                    Radio195261.this.refreshList();
                    Radio195261.this.savePlaylist();
                    if (emptyPlaylist) {
                        Radio195261.this.audioService.setPlaylist(Radio195261.this.playlist);
                        Radio195261.this.audioService.playerType = 3;
                    }

                    Radio195261.this.refreshPlaybackUi();
                    if (Radio195261.this.audioService != null && Radio195261.this.isPlayingPlaylist()
                            && Radio195261.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio195261.this.stopBlinker();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays.
                Radio195261.this.expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio195261.this.audioService != null
                        && (Radio195261.this.audioService.getPlaylist() == null
                        || Radio195261.this.audioService.getPlaylist().isSamePlaylist(Radio195261.this.playlist))) {
                    emptyPlaylist = true;
                }

                // After expansion, repeat starts OFF and ignores the saved REPEAT_MODE. No save is
                // sent here because the expansion request already asked the manager to save.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio195261.this.getPlayMode();
                Playlist p = Radio195261_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Radio195261.this.playlist = p;
                    Radio195261.this.playlist.repeatMode = repeatMode;
                    Radio195261.this.playlist.shuffleMode = shuffleMode;
                    Radio195261.this.restoreServiceState(Radio195261.this.playlist);
                    Radio195261.this.refreshList();
                    if (emptyPlaylist) {
                        Radio195261.this.audioService.setPlaylist(Radio195261.this.playlist);
                        Radio195261.this.audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager delivered no playlist.
                Radio195261.this.stopRefreshAnimation();
            } else if (!"com.renbelix.narodnamuzika.Radio195261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195261.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and only ERROR_EXPANDING has an effect,
                // stopping the refresh animation; valueOf throws for an unknown name.
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistState = PlaylistStatus.valueOf(status);
                    switch (playlistState) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio195261.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache entry of each playlist track with the files on disk and, when the audio
     * service is bound, with what that service is playing. It returns whether any entry changed,
     * and onPostExecute then redraws the list. Cancellation ends the loops early and skips the
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Screen whose playlist and services the task reads and updates directly.
         */
        Radio195261 activity;

        @Override
        protected final Boolean doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, a placeholder from
                    // AudioItem.empty() stands in for the current item.
                    AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int x = 0; x < size && !isCancelled(); ++x) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays downloaded only while its file is
                                // present; otherwise it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is confirmed with the file
                                    // present, and otherwise reset to NONE.
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are resumed only while downloads are allowed, and only
                                // for cacheable items that are not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; other service states leave its mark
                            // unchanged.
                            if (isPlayingCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are reconciled; entries
                    // that need no change are skipped by continue, so they do not count as
                    // changes.
                    int size = activity.playlist.size();

                    for (int x = 0; x < size && !isCancelled(); ++x) {
                        AudioItem item = activity.playlist.getItem(x);
                        if (item != null) {
                            String uri = item.uri;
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

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to playback broadcasts only while the service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio195261.this.isPlayingPlaylist()) {
                return;
            }

            // Preparing shows the title and the pause button and zeroes progress. Stopped zeroes
            // progress, shows play and blanks a real title. Playing refreshes the whole bar, and
            // Preparing, Stopped and Playing all restart the blinker. Paused shows play and stops
            // blinking. The list is redrawn after any state change.
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio195261.this.audioService != null) {
                            Radio195261.this.setTrackTitle(Radio195261.this.audioService.getNowPlayingText());
                        }

                        Radio195261.this.updatePlayPauseButtons(true);
                        Radio195261.this.startBlinker();
                        if (Radio195261.this.seekBar != null) {
                            Radio195261.this.seekBar.setProgress(0);
                        }

                        Radio195261.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio195261.this.resetProgress();
                        Radio195261.this.updatePlayPauseButtons(false);
                        Radio195261.this.startBlinker();
                        // The no_track placeholder stays, and any other title is blanked.
                        if (Radio195261.this.statusText != null && !Radio195261.this.statusText.equals(Radio195261.this.getString(R.string.no_track))) {
                            Radio195261.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio195261.this.refreshPlaybackUi();
                        Radio195261.this.updatePlayPauseButtons(true);
                        Radio195261.this.startBlinker();
                        break;
                    case Paused:
                        Radio195261.this.updatePlayPauseButtons(false);
                        Radio195261.this.stopBlinker();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio195261.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int time;
                String trackTitle;
                // The position extra defaults to 0 when missing, and the seek bar moves only when
                // it is present.
                if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio195261.this.seekBar != null) {
                        time = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio195261.this.seekBar.setProgress(time);
                        Radio195261.this.setTimeText(TimeFormatter.format(time));
                    } else {
                        time = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio195261.this.setTimeText(TimeFormatter.format(time));
                    }
                } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. Real text that arrives while the service is
                    // stopped and a real title is showing is blanked instead.
                    trackTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (trackTitle != null && trackTitle.length() != 0) {
                        if (Radio195261.this.audioService != null
                                && Radio195261.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Radio195261.this.statusText != null
                                && !Radio195261.this.statusText.equals(Radio195261.this.getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    } else {
                        trackTitle = Radio195261.this.getString(R.string.no_track);
                    }

                    Radio195261.this.setTrackTitle(trackTitle);
                } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error replaces the title with its message when one is supplied;
                    // TRACK_CHANGED needs no work here.
                    trackTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                    if (trackTitle != null) {
                        Radio195261.this.setTrackTitle(trackTitle);
                    }
                }
            }

        }
    }

}
