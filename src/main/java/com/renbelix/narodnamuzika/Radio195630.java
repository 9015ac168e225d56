/*
 * Runs one radio screen: a list of the station's tracks or streams, play, pause and stop controls,
 * a track title and a blinking elapsed-time label, all kept in step with a bound playback service
 * (AudioService) and a bound download cache (AudioCacheService). The playlist is either built at
 * once from resource arrays or, when those arrays need expanding, requested from the separate
 * Radio195630_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new list. onStart binds both services and registers three
 * receivers, and onStop saves the playlist and undoes the bindings and registrations. The service
 * objects only arrive later through the two ServiceConnection callbacks, so most methods check
 * them for null. Context-menu entries reach the cache, the player, a two-dialog track-info fetch
 * and a ringtone service that sits behind a write-settings step and a storage-permission step.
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
 * Acts as the click listener for the control buttons and as both listeners PlaylistAdapter needs,
 * so tapping a row ends in onItemClick and long-pressing one ends in onCreateItemContextMenu.
 */
public class Radio195630 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation, and the Stopped and now-playing handlers compare it with the no-track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Controls-bar background taken from onToolbarSwatchReady; a swatch of -1 from the caller
     * leaves both this field and the background unchanged.
     */
    private int swatchColor;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * serviceBindPending stops onStart, or a later playTrackAt, from issuing a second bindService
     * while the first connection has not yet reported back; onStop clears both flags after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioService audioService;
    /**
     * Set by the cache connection callback and cleared on disconnect or in onStop; onStart binds
     * again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheRequest;

    /**
     * Feature switches for the context menu. The first three gate the ringtone, notification and
     * alarm entries in onCreateItemContextMenu and their handling in onContextItemSelected,
     * shareAllowed gates the share entry, and showShareAction decides whether the toolbar share
     * item is kept or removed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Next visibility for the time label: the blinker shows the label when this is true, hides it
     * when false, and flips it on every tick.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the elapsed-time label between visible and invisible, which produces the
     * blink. The AudioServiceReceiver starts it for the Playing, Preparing and Stopped states and
     * stops it for Paused; the tick interval is set inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() { public final void run() {
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
            blinkState = !blinkState;
        }
    }});

    /**
     * Polls the service for its position, writes it to the seek bar and the time label, and
     * reposts itself one second later for as long as the service reports playing. Once playback
     * stops the chain ends, and only updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() { public final void run() {
        if (audioService != null)
        {
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none to report; the label then reads 0:00
                // instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setElapsedText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setElapsedText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // update again in 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // Without a seek bar only the time label is updated, and the label also carries
                // the next repost, so onStop's removeCallbacks on currentTimeView ends this chain.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setElapsedText(TimeFormatter.format(position));
                }
                else
                {
                    setElapsedText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // update again in 1 second
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }};

    /**
     * Runs once bindService succeeds. It stores the service and refreshes the controls. It then
     * hands the service this screen's playlist if the service holds none, or adopts the service's
     * own copy when both describe the same list. Last, it starts any autoplay request that came
     * with the launching intent.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // called when the service is bound

            // get access to the service object
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            // Set before updatePlaybackUi so that playTrackAt, if reached through the autoplay
            // below, takes the bound path and refreshes the UI instead of binding again.
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    // A service already paused on this playlist should show a steady time label,
                    // so any blinking started elsewhere is stopped here.
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // make sure that the blinker stops when we bind to the service
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service adopts this playlist with autostart off, so binding alone
                    // never starts playback; a track starts only through autoplay or the user.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    else
                    {
                        // When the lists match, the service's instance replaces the local one, so
                        // the adapter, this screen and the service all work on one object and see
                        // the same current index and playback state.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            // the playlist being played is the one we're showing
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // autoPlayTrack comes from the AutoPlayTrack extra read in onCreate and takes
                    // priority over autoPlayFirst. Both are cleared after use, so a reconnect
                    // after the service restarts does not replay the request.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    }

                    else
                        if (autoPlayFirst)
                        {
                            playTrackAt(0);
                            autoPlayFirst = false;
                        }
                }
            }
        }

        // Only the flag is cleared here; audioService keeps its old reference until onDestroy sets
        // it to null.
        @Override public final void onServiceDisconnected(ComponentName name)
        {
            // called when the connection to the service breaks
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at audio_cache.dat, and only after that is
     * mergeAndDeleteCache called with this screen's own Radio195630_cache.dat name, so the merge
     * runs against the file just made current.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // called when the service is bound

            // get access to the service object
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            final String cacheName = "audio_cache.dat";
            audioCacheService.setCurrentFile(cacheName);

            final String defaultCacheName = "Radio195630_cache.dat";
            audioCacheService.mergeAndDeleteCache(defaultCacheName);
        }

        @Override public final void onServiceDisconnected(ComponentName name)
        {
            // called when the connection to the service breaks
            cacheBound = false;
            // A lost cache connection also drops the pending cache request, because it was tied to
            // the service that went away.
            cacheRequest = null;
        }
    };

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Fields shown by the track info dialog (id 2). showTrackInfo fills them, onPrepareDialog
     * reads them, and onSaveInstanceState keeps them so the dialog can be rebuilt after rotation.
     * A null or empty field hides its heading, underline and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it. It also decides
     * whether onSaveInstanceState records the dialog's scroll position and whether onCreate asks
     * for a one-day playlist age.
     */
    boolean trackInfoShowing;
    private View trackInfoView;

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Whether the parent screen can be reached is delegated to ParentChecker, with the key
     * material passed as it stands.
     */
    @Override protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }


    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195630_activity_title);
    }

    /**
     * Lower-cases the type name and adds a suffix: Radio becomes radio, then radio_event.
     */
    private static String getAnalyticsEventName()
    {
        String name = ("Radio".toLowerCase() + "_event");
        return name;
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The class names of the parent screens come from a string-array resource rather than from
     * code.
     */
    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * True when the track resources must be expanded by the playlist manager. It switches
     * onCreate, onStop and onRestart between the manager path and the playlist built directly from
     * resources, and it is saved across recreation so a restored instance does not recompute it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    /**
     * Set while a non-configuration instance is handed over, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Index handed to StationNames; it stays -1 until onCreate picks the default station, and it
     * names the station in share text when no track text is found.
     */
    int stationIndex = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh item once the menu exists. refreshSpinning records that
     * the spinner was asked for before that item existed, and refreshAvailable decides whether the
     * item is kept in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    /**
     * Codes 1 to 3 tie a storage-permission request to the sound type that should be set
     * afterwards; 50 marks the return from the system write-settings screen in onActivityResult.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These two carry one sound request across the permission dialogs. permissionRequestCode holds
     * one of the codes 1 to 3, and pendingSoundType holds the list index of the chosen track, not
     * a sound type. Both are -1 when nothing is pending and are reset after each attempt or
     * refusal.
     */
    private int permissionRequestCode = -1;
    private int pendingSoundType = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Read from PodcastPreferences in onStart; the service calls in this class pass the fixed
     * player type 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, which sets new text on the same toast instead of building a new one
     * each time.
     */
    private Toast toast = null;

    /**
     * Tint for the icons and the title and time text. applyThemeColors overwrites primaryColor
     * from the toolbar theme or from the swatch accent and derives secondaryColor from it; until
     * then both keep this starting value.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Builds the screen in a fixed order: inflate the controls, find the buttons and the list,
     * restore saved state, read autoplay extras, then obtain the playlist. The playlist comes from
     * the manager service or is built here from resources; the ad and theme colours come last.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195630_activity_title);

        // The controls are inflated into a placeholder; if inflation yields no view the
        // placeholder is hidden so it takes no space.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);

            // View.NO_ID keeps the id given in radio_controls instead of overriding it.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // locate the main playback buttons
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used here and in several later methods without a null check, so the
        // audio_main layout has to provide R.id.recycler. A fixed size lets the list skip
        // re-measuring itself when its rows change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // stationIndex starts at -1 in every new instance, so each fresh screen takes the default
        // station.
        if (stationIndex == -1)
        {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean showingTrackInfo;
        // Restores the dialog, title and refresh state saved by onSaveInstanceState. A pending
        // track-info request also counts as showing track info, which makes the playlist load
        // below use an age limit of 0 instead of one day.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML_KEY);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingTrack != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            scrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
            {
                // The restored title is put back at once instead of waiting for the next
                // now-playing broadcast.
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
        {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        // Autoplay extras are read only on a fresh launch, so a recreation after rotation does not
        // start the track a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request is sent; the running
        // one ends in a broadcast that PlaylistManagerReceiver handles.
        if (!Radio195630_PlaylistManager.isLoadingOrExpanding(this))
        {
            // One day is 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; the long literal keeps the
            // product in long arithmetic.
            final long DAY_MILLISECS = 24L * 60 * 60 * 1000;
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195630_track_types, R.array.Radio195630_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                // The maximum age passed to the manager is one day on a normal start and 0 when
                // the track info dialog is or was being shown. The answer comes back as a LOADED
                // or NOT_LOADED broadcast.
                loadPlaylist(!trackInfoShowing && !showingTrackInfo ? DAY_MILLISECS : 0L);
            }
            else
            {
                // A non-expandable playlist is built here from the four resource arrays, with
                // repeat off and the saved shuffle mode, and the list is filled at once without
                // the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195630/radio_playlist_586937_236164_195630";
                Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Radio195630_track_files,
                        R.array.Radio195630_track_titles, R.array.Radio195630_track_descriptions,
                        R.array.Radio195630_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                builder.shuffleMode = getDefaultShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                setupPlaylistView();
            }
        }
        else
        {
            // With a manager request in flight the playlist arrives later by broadcast. Only a
            // fresh start recomputes the expandable flag, since a restored bundle already holds
            // it.
            if (savedInstanceState == null)
            {
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio195630_track_types, R.array.Radio195630_track_files);
            }
            // An expansion in progress shows the refresh spinner; if the menu does not exist yet,
            // showRefreshSpinner remembers the request for onCreateOptionsMenu.
            if (Radio195630_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take its tint from the toolbar theme's text colour.
        applyThemeColors(-1);
    }

    /**
     * Receives the toolbar's extracted colours. A swatch of -1 keeps the current controls
     * background, and the accent is passed on so the icons and texts are tinted again.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int accentColor)
    {
        if (swatchColor != -1)
        {
            this.swatchColor = swatchColor;

            LinearLayout controlsView =  (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * With -1 the tint is the text colour of the toolbar theme; if no toolbar theme attribute
     * resolves, primaryColor keeps its previous value. secondaryColor defaults to primaryColor and
     * is replaced by the theme's accent when a theme exists. SRC_IN keeps each icon's shape and
     * replaces its colours with the tint.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = accentColor;
            }
        }
        else
        {
            this.primaryColor = accentColor;
        }

        secondaryColor = primaryColor; // default
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView picon = (ImageView)findViewById(R.id.play);
        if (picon != null)
        {
            picon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView aicon = (ImageView)findViewById(R.id.pause);
        if (aicon != null)
        {
            aicon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tview = (TextView)findViewById(R.id.track_title);
        if (tview != null)
        {
            tview.setTextColor(primaryColor);
        }

        TextView cview = (TextView)findViewById(R.id.time_current);
        if (cview != null)
        {
            cview.setTextColor(primaryColor);
        }

        ImageView sicon = (ImageView)findViewById(R.id.stop);
        if (sicon != null)
        {
            sicon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the toolbar menu from radio_list_options_menu, then prunes it: the share item is
     * forced into the bar or removed, and the refresh item is kept for the spinner or removed. A
     * spinner asked for before the menu existed is started here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share); // share contents
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every case sets handled, and items not handled go to the superclass. The two shuffle cases
     * change the mode but still report not handled, so the superclass also sees those items.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list's scroll position is saved before expanding, so setupPlaylistView can
                // scroll back to it when the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // The share text prefers the service's now-playing text followed by a space and the
            // current item's shareable URI. Example: now playing X and shareable URI u give the
            // listening_to string for X, a space and u. Without a current service track, the
            // playlist's current item is described by getListeningText.
            case R.id.share:
            {
                String body = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        body = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (body.length() > 0)
                        {
                            body = body + " ";
                        }
                        body = body + currentItem.uri;
                    }
                }
                else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        body = getListeningText(playlist.getCurrentItem());
                    }

                // An empty body falls back to the station name picked by stationIndex.
                String text = body.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : body;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is sent as the service's stop action through startService rather than as a
            // direct method call.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Loads the content ad into the same layout again once the superclass reports a delayed ad
     * load.
     */
    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; the two methods must
     * use the same set.
     */
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String LAST_BAD_7HTML_KEY = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private final static String STATUS_TEXT_KEY = "StatusText";

    /**
     * The dialog's scroll offset is saved only while the dialog is showing; otherwise the key is
     * absent and onCreate restores 0. pendingTrack is written only when set, so a missing key
     * reads back as null.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(LAST_BAD_7HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, trackInfoShowing);
        if (trackInfoShowing)
        {
            if (trackInfoView != null)
            {
                View scrollingContent = trackInfoView.findViewById(R.id.scrollview);
                if (scrollingContent != null)
                {
                    scrollY = scrollingContent.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, scrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshAvailable);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * True only when the service exists and its playlist counts as the same as the shown one.
     * isSamePlaylist decides sameness, so two distinct objects can match. AudioServiceReceiver
     * ignores every broadcast while this is false, and updatePlaybackUi does nothing.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlayingThis = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist))
            {
                isPlayingThis = true;
            }
        }
        return isPlayingThis;
    }

    /**
     * Return from the system write-settings screen. If writing is now allowed and a request is
     * pending, the storage-permission step runs next with the stored code and index; otherwise the
     * pending request is dropped. Every result is also passed to the superclass.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSystemSettings())
            {
                if (permissionRequestCode != -1 && pendingSoundType != -1)
                {
                    requestSetSoundPermission(permissionRequestCode, pendingSoundType);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Binds the playback service with a START action and player type 3, and the cache service with
     * its own START action. BIND_AUTO_CREATE creates either service if it is not running, and the
     * connection callbacks arrive later on the main thread.
     */
    @Override protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending)
        {
            serviceBindPending = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls all three, so each start and stop pair stays balanced. LocalBroadcastManager only
        // delivers intents sent inside this app's process.
        if (audioReceiver == null)
        {
            IntentFilter stateChangedFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, stateChangedFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls at once in case the service was already bound before this start.
        updatePlaybackUi();
    }

    @Override protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            // The playlist is saved on every stop unless the manager is already saving or
            // expanding, because a second request would overlap the running one.
            if (!Radio195630_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        // cancel(true) may interrupt a running sync; its loops also check isCancelled before each
        // item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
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
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // The cached title view and seek bar are dropped; setTrackTitle looks the title view up
        // again, and without a seek bar the progress code updates only the time label.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so the next menu creation does not restore the spinner.
        hideRefreshSpinner();
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so the next setupPlaylistView can scroll back
        // to it.
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Writes the first fully visible row (NO_POSITION stored as 0) to this activity's private
     * preferences, plus the playlist's playback state name and current index. setupPlaylistView
     * reads listIndex back. commit writes synchronously before returning.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override protected void onUserLeaveHint()
    {
    }

    /**
     * Back from the background, an expandable playlist follows the manager's last status: after an
     * expansion it is expanded again, and after a save it is reloaded with the one-day age limit.
     * Any other status leaves the shown list as it is.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio195630_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
                if (status == PlaylistStatus.SAVED)
                {
                    final long DAY_MILLISECS = 24L * 60 * 60 * 1000;
                    loadPlaylist(DAY_MILLISECS);
                }
        }
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance is being handed over; onPause clears the mark
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running metadata request and stops the blinker before the activity goes, and drops
     * the service reference.
     */
    @Override protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true /*mayInterruptIfRunning*/);
            metadataTask = null;
        }
        pendingTrack = null;

        if (blinker != null)
        {
            blinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Supplies the audio_main layout when the superclass asks for content; the lookups in onCreate
     * rely on its views.
     */
    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 a progress dialog shown while track info is
     * fetched. Both are managed dialogs, so onPrepareDialog runs each time they are shown.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one. With no task running, cancelling leaves the
                // dialog in place.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true /*mayInterruptIfRunning*/);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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

    /**
     * For dialog 2 each optional field is shown with its heading and underline when non-empty and
     * hidden otherwise. For dialog 3 the fetch for pendingTrack starts here, so showing dialog 3
     * is what triggers the request.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                if (trackInfoShowing && trackInfoView != null)
                {
                    TextView infoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (infoTitleView != null)
                    {
                        // A missing or empty title falls back to the track_has_no_title string, so
                        // the title line is always visible.
                        String titleText = ((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        infoTitleView.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistUnderline != null)
                        {
                            artistUnderline.setVisibility(View.VISIBLE);
                        }
                        if (infoArtistView != null)
                        {
                            infoArtistView.setText(trackInfoArtist);
                            infoArtistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistUnderline != null)
                        {
                            artistUnderline.setVisibility(View.GONE);
                        }
                        if (infoArtistView != null)
                        {
                            infoArtistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                    TextView infoAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumUnderline != null)
                        {
                            albumUnderline.setVisibility(View.VISIBLE);
                        }
                        if (infoAlbumView != null)
                        {
                            infoAlbumView.setText(trackInfoAlbum);
                            infoAlbumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumUnderline != null)
                        {
                            albumUnderline.setVisibility(View.GONE);
                        }
                        if (infoAlbumView != null)
                        {
                            infoAlbumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                    TextView infoYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearUnderline != null)
                        {
                            yearUnderline.setVisibility(View.VISIBLE);
                        }
                        if (infoYearView != null)
                        {
                            infoYearView.setText(trackInfoYear);
                            infoYearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearUnderline != null)
                        {
                            yearUnderline.setVisibility(View.GONE);
                        }
                        if (infoYearView != null)
                        {
                            infoYearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView infoShoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastUnderline != null)
                        {
                            shoutcastUnderline.setVisibility(View.VISIBLE);
                        }
                        if (infoShoutcastView != null)
                        {
                            infoShoutcastView.setText(trackInfoShoutcast);
                            infoShoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastUnderline != null)
                        {
                            shoutcastUnderline.setVisibility(View.GONE);
                        }
                        if (infoShoutcastView != null)
                        {
                            infoShoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                    TextView infoDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionUnderline != null)
                        {
                            descriptionUnderline.setVisibility(View.VISIBLE);
                        }
                        if (infoDescriptionView != null)
                        {
                            infoDescriptionView.setText(trackInfoDescription);
                            infoDescriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the pending layout, when the
                            // description text has its final height; scrollY comes from the saved
                            // state or is 0 for a new dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() { public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }});
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionUnderline != null)
                        {
                            descriptionUnderline.setVisibility(View.GONE);
                        }
                        if (infoDescriptionView != null)
                        {
                            infoDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3:
            {
                // pendingTrack is the item chosen in the context menu (group 6), or the one
                // restored from saved state after recreation.
                AudioItem sample = pendingTrack;
                if (sample != null)
                {
                    final AudioItem item = sample;
                    if (sample.type.isLiveStream())
                    {
                        // A stream whose previous fetch failed matches lastBadHtml and is not
                        // fetched again; it shows empty info at once.
                        if (isNewTrackInfo(sample.uri))
                        {
                            pendingTrack = sample;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                public final void onError(String html, int e)
                                {
                                    // remember the stream so its info is not requested again
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }

                                public final void onResult(StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{sample.uri});
                        }
                        else
                        {
                            // report that it is not available
                            showTrackInfo(sample, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = sample;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public final void reportError(String html, Exception e)
                            {
                                showTrackInfo(item, StreamInfo.empty());
                            }

                            public final void onTrackInfo(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        // Asset tracks are read through a file descriptor, with the playlist
                        // folder prefixed. Example: folder radio and URI a.mp3 open radio/a.mp3,
                        // while a null or empty folder opens a.mp3.
                        if (sample.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;

                            try
                            {
                                String assetName = sample.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetName = folder + "/" + assetName;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the request state is cleared and
                                // empty info is shown through the handler, so it runs after
                                // onPrepareDialog returns.
                                e.printStackTrace();

                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() { public void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }});
                                }
                            }
                        }
                        else
                        {
                            // Tracks that are neither streams nor assets are fetched from their
                            // URI by RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{sample.uri});
                        }
                    }
                }
                else
                {
                    // no track info to show
                    if (handler != null)
                    {
                        // Posted so the progress dialog is removed after onPrepareDialog has
                        // returned.
                        handler.post(new Runnable() { public void run()
                        {
                            removeDialog(3);
                        }});
                    }
                }
            }
        }
    }

    /**
     * Shows the track info dialog for the given item.
     */
    private void showTrackInfo(AudioItem sample, final StreamInfo info)
    {
        // Called from the fetch callbacks and the error paths. The task and pending track are
        // cleared before posting, so a later request can start at once. The posted work closes the
        // progress dialog, builds the title and listener text, and opens dialog 2.
        final AudioItem item = sample;
        metadataTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable() { public void run()
            {
                removeDialog(3);
                String titleBlock = "";
                String trackInfoBlock = "";

                // This is a reference comparison. Only null or the object returned by
                // StreamInfo.empty() takes the title-only path; any other info object builds the
                // full listener block.
                if (info == null || info == StreamInfo.empty())
                {
                    titleBlock = item.title;
                    trackInfoBlock = "";
                }
                else
                {
                    // Example: item title Radio and song title Hello give Radio, two line
                    // separators, then Hello; an empty song title leaves only Radio.
                    String separatorText = System.getProperty("line.separator");
                    titleBlock = (info.getSongTitle().length() > 0 ? item.title + separatorText + separatorText + info.getSongTitle() : item.title);

                    // A nonzero status reads as online and 0 as offline; the next lines add
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    int statusResourceId = (info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    trackInfoBlock = getString(statusResourceId) + separatorText;
                    trackInfoBlock = trackInfoBlock + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separatorText;
                    trackInfoBlock = trackInfoBlock + getString(R.string.metadata_peak_listeners, info.peakListeners) + separatorText;
                    trackInfoBlock = trackInfoBlock + getString(R.string.metadata_max_listeners, info.maxListeners) + separatorText;
                    trackInfoBlock = trackInfoBlock + getString(R.string.metadata_bitrate, info.bitrate);
                }

                // show or update the meta details dialog
                trackInfoTitle = titleBlock;
                // Artist, album and year are always cleared for this dialog, so onPrepareDialog
                // hides those three sections.
                trackInfoShoutcast = trackInfoBlock;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // The scroll offset is reset so a newly shown dialog opens at the top.
                scrollY = 0;
                trackInfoShowing = true;
                showDialog(2);
                isNewTrackInfo(item.uri);
            }});
        }
    }

    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel both report to the same click listener, which tells them apart by the
        // which argument; dismissing the dialog any other way goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * URI of the last live stream whose info fetch failed, written by the download error callback;
     * volatile makes each write visible to other threads.
     */
    private volatile String lastBadHtml;

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false, so such an
     * item never starts a stream fetch.
     */
    private boolean isNewTrackInfo(String html)
    {
        boolean isNewSong = (html != null && !html.equals(lastBadHtml));
        return isNewSong;
    }

    /**
     * Builds the listening_to text for an item. Artist, album and year follow the title in
     * parentheses, comma-separated in that order, and a shareable URI is appended after a space.
     * Examples: title Song, artist A, year 1999 give Song (A, 1999); title Song with only album B
     * gives Song (B). Without a title the URI alone is used if present; with neither, the format
     * gets an empty string.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else
                        if (!hasAlbum)
                        {
                            if (hasYear)
                            {
                                details = details + year;
                            }
                        }
                        else
                        {
                            details = details + album;
                            if (hasYear)
                            {
                                details = details + ", " + year;
                            }
                        }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * pendingTrack is the item whose info is being fetched or waits to be; it is saved in the
     * bundle, so dialog 3 restarts the fetch after recreation. metadataTask is the running fetch,
     * cancelled from the progress dialog and in onDestroy.
     */
    AudioItem pendingTrack;
    int scrollY;
    TrackInfoTask metadataTask;

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED take the manager's current playlist,
     * apply the modes, carry over the service's current track and refill the list. NOT_LOADED
     * falls back to expanding, and an expansion error stops the spinner; SAVED and the other
     * errors change nothing here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean serviceHasSamePlaylist = false;
                // The service counts as holding this playlist when it has none yet or a matching
                // one; only then is it handed the new object further down.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    serviceHasSamePlaylist = true;
                }

                SharedPreferences prefs = getPlaybackPreferences();
                String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                // The repeat mode comes from the saved REPEAT_MODE preference, or OFF when none is
                // saved; valueOf throws if a stored name matches no constant.
                Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                // get the playlist that was loaded in the service
                Playlist newList = Radio195630_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;

                    // set repeat and shuffle modes, which are not set in the service
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and state are carried over before the list is
                    // shown, so the adapter draws the right row as current.
                    setCurrentIndexAndState(playlist);

                    setupPlaylistView();
                    // The loaded list is written back through the manager right after loading.
                    savePlaylistFile();

                    if (serviceHasSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.stop();
                                }
                            }
                        }
                    }
                }
            }
            else
                if ("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    expandPlaylist();
                }
                else
                    if ("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        // Same check as the load path, made against the playlist shown before the
                        // new one replaces it.
                        boolean serviceHasSamePlaylist = false;
                        if (audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                        {
                            serviceHasSamePlaylist = true;
                        }

                        // After an expansion repeat is always reset to OFF, unlike the load path,
                        // which restores the saved repeat mode.
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();

                        // get the playlist that was expanded in the service
                        Playlist newList = Radio195630_PlaylistManager.getCurrentPlaylist();
                        if (newList != null)
                        {
                            playlist = newList;

                            // set repeat and shuffle modes, which are not set in the service
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            setCurrentIndexAndState(playlist);

                            setupPlaylistView();

                            if (serviceHasSamePlaylist)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }

                        // The spinner is hidden even when the manager has no playlist to give.
                        hideRefreshSpinner();
                    }
                    else
                        if ("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            // The status extra names a PlaylistStatus constant; only
                            // ERROR_EXPANDING changes the UI.
                            String error = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                            if (error != null)
                            {
                                PlaylistStatus e = PlaylistStatus.valueOf(error);
                                switch (e)
                                {
                                    case ERROR_EXPANDING:
                                    {
                                        hideRefreshSpinner();
                                        break;
                                    }
                                    case ERROR_LOADING:
                                    case ERROR_SAVING:
                                    default:
                                    {
                                        break;
                                    }
                                }
                            }
                        }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the playback service's broadcasts in the controls, but only while the service plays
     * the playlist shown here; broadcasts about another playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState)
                {
                    // Paused shows the play button and stops the blinker.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                        break;
                    }
                    // Playing refreshes title and time and restarts polling through
                    // updatePlaybackUi, shows the pause button and starts the blinker with the
                    // label visible.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button, starts
                    // the blinker and resets the seek bar and time to zero for the new track.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    }
                    // Stopped looks up the seek bar if onStop dropped it, resets it and the time
                    // to zero, shows the play button and blinks the label. A title other than the
                    // no-track text is blanked.
                    case Stopped:
                    {
                        // make sure it is not null
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE); // blink
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Each state change redraws all rows, since the row showing the current track may
                // change look.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    // full update when a service starts or stops playing
                    adapter.notifyDataSetChanged();
                }
            }
            else
                if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position extra defaults to 0 when absent; without a seek bar only the
                    // time label is updated.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setElapsedText(TimeFormatter.format(position));
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                        setElapsedText(TimeFormatter.format(position));
                    }
                }
                else
                    if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        // An empty text shows the no-track string. While the service is stopped, a
                        // new text is blanked whenever a real title was showing, matching the
                        // Stopped case above.
                        String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                        if (nowPlaying == null || nowPlaying.length() == 0)
                        {
                            nowPlaying = getString(R.string.no_track);
                        }
                        else
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                            {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                {
                                    nowPlaying = "";
                                }
                            }
                        setTrackTitle(nowPlaying);
                    }
                    else
                        if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
                        {
                            // A non-null error message replaces the track title.
                            String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                            if (error != null)
                            {
                                setTrackTitle(error);
                            }
                        }
        }
    }

    /**
     * Background pass that brings the cache service's per-URI records in line with the files on
     * disk and with what the player is doing, and reports whether any record changed so the list
     * can redraw. owner has to be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio195630 owner;

        @Override protected final Object doInBackground(Object[] params)
        {
            boolean needUpdate = false;

            // Without a playlist or a cache service nothing is checked and false is returned, so
            // no redraw follows.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean isOnline = NetworkState.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no list item counts as current.
                    AudioItem playItem = playingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    for (int w=0; w<itemCount; w++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem listItem = owner.playlist.getItem(w);
                        if (listItem != null)
                        {
                            String uri = listItem.uri;
                            boolean itemIsCurrent = listItem.isSameAs(playItem);

                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cachedItem = owner.audioCacheService.getCacheItem(uri);
                                // Persistent entries stay downloaded only while the file is
                                // present; otherwise they are marked not downloaded.
                                if (cachedItem.downloaded)
                                {
                                    if (!owner.isCachedFileAvailable(cachedItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        // A record in the DOWNLOADED state without the downloaded
                                        // flag is settled either way: the flag is set when the
                                        // file exists, otherwise the state drops to NONE.
                                        if (owner.isCachedFileAvailable(cachedItem.fileName))
                                        {
                                            owner.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }

                                CacheItem.CacheState state = cachedItem.state;
                                // Queued items go to the download queue only when downloading is
                                // allowed and the item is a downloadable non-stream.
                                if (isOnline && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (listItem.isDownloadable()
                                            && !listItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.enqueueDownload(listItem.uri);
                                    }
                                }
                                else
                                    if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                            && (!playingThisList || !itemIsCurrent))
                                    {
                                        // A record left in PLAYING or STREAMING for an item that
                                        // is not the current one is moved to STOPPED.
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // alone.
                            if (playingThisList && itemIsCurrent)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                }
                                else
                                    if (owner.audioService.isPaused())
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        needUpdate = true;
                                    }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the file checks run, with no player-state
                    // updates.
                    int itemCount = owner.playlist.size();
                    for (int w=0; w<itemCount; w++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem listItem = owner.playlist.getItem(w);
                        if (listItem != null)
                        {
                            String uri = listItem.uri;
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cachedItem = owner.audioCacheService.getCacheItem(uri);
                                if (cachedItem.downloaded)
                                {
                                    if (!owner.isCachedFileAvailable(cachedItem.fileName))
                                    {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (owner.isCachedFileAvailable(cachedItem.fileName))
                                        {
                                            owner.audioCacheService.setDownloaded(uri, true);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needUpdate = true;
                                    }
                            }
                        }
                    }
                }
            }

            return new Boolean(needUpdate);
        }

        @Override protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override protected final void onPostExecute(Object data)
        {
            Boolean needUpdate = (Boolean)data;
            if (!isCancelled() && needUpdate && owner.playlistView != null)
            {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * False without a cache service or a non-empty name; otherwise it checks that the path the
     * cache service builds for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private void setTrackTitle(String title)
    {
        // Stored first, so the text survives in the saved state even when no title view can be
        // found.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setElapsedText(String text)
    {
        // The view is looked up on demand because onStop and other callers may run before it is
        // cached.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Syncs the title, elapsed time, polling and play/pause buttons with the service, but only
     * when it plays this playlist. The title is taken from the service only when no title view is
     * cached, as after onStop or playTrackAt. Any queued progress update is removed before a new
     * one is posted, so repeated calls keep a single polling chain.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    setElapsedText(TimeFormatter.format(position));
                }
                else
                {
                    setElapsedText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // update again in 1 second
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setElapsedText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the chosen track to SetRingtoneService after checks that each end in a toast: external
     * storage must be mounted, a playlist and a valid index must exist, live streams are refused,
     * and ringtones need phone service. The service gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setItemAsSound(int listIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An index outside the playlist gives null and the could-not-get-item toast.
                AudioItem listItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (listItem != null)
                {
                    if (listItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // do not attempt to set a ringtone when there is no phone service
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", listItem);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int textId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                textId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                textId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                textId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(textId);
    }

    /**
     * Context items carry the row position as item id and the action as group id. Handled actions
     * return true, and a case that cannot act breaks out and still returns true at the end. Id -1
     * and unknown groups go to the superclass.
     */
    @Override public boolean onContextItemSelected(final MenuItem menuItem)
    {
        final int listIndex = menuItem.getItemId();
        if (listIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            // Ringtone, notification and alarm use the same two-step flow: when system settings
            // cannot be written yet, the write-settings screen comes first and onActivityResult
            // resumes the request.
            case 1:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSetSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, listIndex);
                    }
                    return true;
                }
                break;
            }
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSetSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, listIndex);
                    }
                    return true;
                }
                break;
            }
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSystemSettings())
                    {
                        requestSetSoundPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, listIndex);
                    }
                    return true;
                }
                break;
            }
            // Shares the row's description as plain text; a missing item or playlist shows an
            // error toast instead.
            case 4:
            {
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    int errMessage = -1;

                    if (playlist != null)
                    {
                        AudioItem listItem = playlist.getItem(listIndex);
                        if (listItem != null)
                        {
                            String body = getListeningText(listItem);
                            if (body.length() == 0)
                            {
                                int textId = R.string.listening_to;
                                String stationName = StationNames.getName(this, stationIndex);
                                body = getString(textId, stationName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                        }
                        else
                        {
                            errMessage = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errMessage = R.string.error_no_playlist;
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                    else
                    {
                        Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                break;
            }
            // Stores the row's item and opens the progress dialog; onPrepareDialog then starts the
            // fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(listIndex);
                    if (listItem != null)
                    {
                        listItem.type.isLiveStream();
                        pendingTrack = listItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Download and play: builds a PLAY intent for this row, adds a second PendingIntent
            // that loads the saved playlist file, and asks the cache to download the URI with
            // autoplay and the play intent attached. Each PendingIntent gets its own code from
            // IdGenerator, so one does not replace the other.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(listIndex);
                    boolean hasNetworkSupport = listItem != null
                            && listItem.isDownloadable() && !listItem.type.isLiveStream();
                    if (hasNetworkSupport)
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String playTitle = listItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentList != null)
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195630_PlaylistManager.getPrefix());
                        if (playTitle != null && !playTitle.isEmpty())
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", playTitle);
                        }
                        Intent loadIntent = Radio195630_PlaylistManager.createLoadIntent(this, "Radio195630_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(listItem.uri, false /*persistent*/, true /*autoplay*/, pendingIntent);
                            }
                            else
                            {
                                // fall back to the service intent
                                Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", listItem.uri);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Queues a download of a downloadable non-stream item without autoplay.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(listIndex);
                    boolean hasNetworkSupport = listItem != null
                            && listItem.isDownloadable()
                            && !listItem.type.isLiveStream();
                    if (hasNetworkSupport)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(listItem.uri);
                        }
                        else
                        {
                            // fall back to the service intent
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", listItem.uri);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the case breaks out.
            case 13:
            {
                if (playlist != null)
                {
                    if (audioCacheService != null)
                    {
                        AudioItem listItem = playlist.getItem(listIndex);
                        if (listItem != null)
                        {
                            audioCacheService.cancelDownload(listItem.uri);
                            return true;
                        }
                    }
                }
                break;
            }
            // Both groups start the row's track.
            case 14:
            case 15:
            {
                playTrackAt(listIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause applies only to the row that is the service's current track in this playlist.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisList && playlist.isCurrentIndex(listIndex);
                    if (playingThisTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }
            // Stop likewise applies only to the current track of this playlist.
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisList && playlist.isCurrentIndex(listIndex);
                    if (playingThisTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }
            // Resets the saved progress of the row's URI to 0, stopping playback first when the
            // row is the current track. The list redraws only when something was reset.
            case 18:
            {
                boolean handled = false;
                if (audioService != null && playlist != null)
                {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingThisTrack = playingThisList && playlist.isCurrentIndex(listIndex);
                    if (playingThisTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                        }
                        handled = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            handled = true;
                        }
                    }
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly through the bound service, or through a DELETE
            // intent to the cache service when it is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem listItem = playlist.getItem(listIndex);
                    if (listItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(listItem.uri);
                            return true;
                        }
                        else
                        {
                            // fall back to the service intent
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", listItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Below Android 6.0 (API 23) write access comes with installation, so true is returned; from
     * API 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than NONE counts.
     */
    private boolean hasPhoneService()
    {
        boolean hasService = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            hasService = true;
        }
        else
        {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            {
                hasService = true;
            }
        }
        return hasService;
    }

    /**
     * First step of the sound flow: stores the request, asks the user to confirm, and on OK opens
     * the system write-settings page for this package with request code 50. Declining or
     * cancelling clears the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int listIndex)
    {
        // save it and handle it later in the onActivityResult() method
        permissionRequestCode = requestCode;
        pendingSoundType = listIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                                Intent intent = new Intent(action);
                                String packageName = "com.renbelix.narodnamuzika";

                                Uri data = Uri.parse("package:" + packageName);

                                intent.setData(data);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // clear request and don't write
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Second step of the sound flow. Without storage permission it shows a rationale first or asks
     * directly, then returns, and the answer arrives in onRequestPermissionsResult. With
     * permission already granted it sets the sound at once from the stored code and index, then
     * clears both.
     */
    private void requestSetSoundPermission(int requestCode, int listIndex)
    {
        // save it and handle it later in onRequestPermissionsResult()
        permissionRequestCode = requestCode;
        pendingSoundType = listIndex;

        String neededPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, neededPermission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, neededPermission))
            {
                String prompt = getString(R.string.file_save_permission_request);
                showConfirmDialog(prompt,
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The field is read when OK is pressed, so it holds the
                                        // code stored above unless a newer request replaced it.
                                        ActivityCompat.requestPermissions(Radio195630.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        // clear request and don't write
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    }
                                }
                            }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // the result arrives in onRequestPermissionsResult()
            return;
        }

        // Code 1 sets a ringtone, 2 a notification sound and 3 an alarm sound for the stored list
        // index.
        switch (permissionRequestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
                setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            {
                setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            {
                setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }

        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /* Callback for requestPermissions request */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The sound is set only when the first grant result is granted; an empty result array
        // counts as denied. The pending request is cleared in every case.
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                )
                {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                )
                {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                )
                {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    private int initialRotation = -1;

    /**
     * A named preferences file rather than the per-activity one, which holds the saved shuffle and
     * repeat modes.
     */
    private SharedPreferences getPlaybackPreferences()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one the current playlist's mode, then the service's
     * mode, then SEQUENTIAL is used.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        SharedPreferences prefs = getPlaybackPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode savedShuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (savedShuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedShuffleMode;
    }

    /**
     * Applies the mode to the local and the service playlists, saves it as the preferred mode, and
     * shows the message only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, saves it under REPEAT_MODE for the next
     * load, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * When the service holds another object for the same list, the new list's current index is set
     * to the service's current track: by the service index while it still points at the playing
     * item, else by item, else by URI. The service's state is copied and the service gets the new
     * list. A service playing an unrelated list is left untouched.
     */
    private void setCurrentIndexAndState(Playlist newList)
    {
        // carry the service's current track and state over to the new playlist
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist is identical to the shown one, no index search is
                // needed and only the state is copied.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newList))
                    {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index not found (-1) leaves the new list's own current index in place.
                    if (newList.isValidIndex(currentIndex))
                    {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Track index from the AutoPlayTrack extra, or -1. It is consumed by whichever of
     * setupPlaylistView and the service connection first runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on first use and swaps the playlist in afterwards, restores the saved
     * scroll position, and runs a pending autoplay request once the service is available.
     */
    private void setupPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio195630);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackPosition; 0 scrolls to the top when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Precedence matters here: && binds before ||, so this reads isStopped() ||
                    // (isPaused() && !playingThisList). An active service always plays the
                    // requested track. A paused one plays it only when it holds a different list.
                    boolean canPlay = audioService.isStopped() || audioService.isPaused() && !playingThisList;
                    if (canPlay)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    // The request is dropped even when canPlay is false, so a busy player is not
                    // interrupted later.
                    autoPlayTrack = -1;
                }
                else
                    if (autoPlayFirst)
                    {
                        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean canPlay = audioService.isStopped() || audioService.isPaused() && !playingThisList;
                        if (canPlay)
                        {
                            playTrackAt(0);
                        }
                    }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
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

    /**
     * Play hands the shown playlist to the service and starts at the playlist's current index, or
     * 0 without a playlist. Prev and next go to the service only while it plays this playlist;
     * otherwise they move the local current index and redraw the list.
     */
    @Override public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        boolean analyze = true;
        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackNum);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                if (analyze)
                {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
        }
        else
            if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else
                if (viewId == R.id.stop)
                {
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                else
                    if (viewId == R.id.prev)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                            startService(prevIntent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                playlist.previous();
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                    }
                    else
                        if (viewId == R.id.next)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass());
                                startService(nextIntent);
                            }
                            else
                            {
                                if (playlist != null)
                                {
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                        }
                        else
                            if (viewId == R.id.indicator_shuffle)
                            {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from
                                // the saved or current mode.
                                Playlist.ShuffleMode mode = getDefaultShuffleMode();
                                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                {
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                }
                                else
                                {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            }
                            else
                                if (viewId == R.id.indicator_repeat)
                                {
                                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
                                    // OFF, each with a toast; without a playlist the cycle starts
                                    // from OFF.
                                    Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                    switch (mode)
                                    {
                                        case ALL_TRACKS:
                                        {
                                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                            break;
                                        }
                                        case OFF:
                                        {
                                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                            break;
                                        }
                                        case ONE_TRACK:
                                        {
                                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                            break;
                                        }
                                        default:
                                        {
                                            break;
                                        }
                                    }
                                }
    }

    /**
     * The playlist travels through Radio195630_PlaylistManager.setCurrentPlaylist rather than in
     * the intent, so it is set before the service is started; the intent only names the file.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.action.SAVE", null,
                this, Radio195630_PlaylistManager.class);
        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195630_playlist.json");
        Radio195630_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Publishes a playlist built from path and modes only, then sends the four resource array ids
     * so the manager can expand them and save the result to the JSON file. The spinner runs until
     * an EXPANDED or error broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio195630_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio195630/radio_playlist_586937_236164_195630";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio195630_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195630_track_files);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195630_track_titles);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195630_track_descriptions);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195630_track_types);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195630_playlist.json");
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved JSON file with the given maximum age; the answer is a
     * LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio195630.PlaylistManager.action.LOAD", null,
                this, Radio195630_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195630_playlist.json");
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Sets the local current index, then starts the service only if the adapter has an item at
     * that index and the service object exists. Clearing trackTitleView makes updatePlaybackUi
     * take the title from the service. When not bound, the PLAY intent is also used to bind, and
     * the connection callback refreshes the UI.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter viewAdapter = (PlaylistAdapter)playlistView.getAdapter();
        if (viewAdapter != null)
        {
            item = viewAdapter.getItem(trackIndex);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBindPending = true;
                    bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void showRefreshSpinner()
    {
        // remember to start it once the menu item exists
        refreshSpinning = (refreshItem == null);
        if (refreshItem != null)
        {
            // The refresh item's action view is expanded while the manager works, and collapsed
            // again by hideRefreshSpinner.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Negative positions are ignored; any other position starts that track.
     */
    @Override public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);
        boolean analyze = true;
        if (analyze)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Exactly one of play and pause is visible; pause only when the service is playing and holds
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        // only show the pause button if playing this playlist
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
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
     * Items use the row position as id and the action as group id, matching onContextItemSelected.
     * The info entry needs an item, and the ringtone entry also needs phone service.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem listItem = playlist.getItem(position);
            if (listItem != null)
            {
                menu.setHeaderTitle(listItem.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed)
            {
                if (hasPhoneService())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

}
