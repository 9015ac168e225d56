/*
 * Runs a radio playlist screen that shows a playlist in a RecyclerView and sends play, pause,
 * stop, next and previous requests to a bound AudioService through start intents. Playback state
 * comes back as local broadcasts, and AudioServiceReceiver uses them to update the title, seek
 * bar, time text, play/pause buttons and the blinking time shown while paused. Loading, expanding
 * and saving the playlist are handed to Radio195561_PlaylistManager through intents.
 * PlaylistManagerReceiver picks up the results, replaces the playlist field and passes the new
 * list into the service. Services are bound and receivers registered in onStart and released in
 * onStop, so audioService, seekBar, trackTitleView and the receivers can be null depending on
 * where the activity is in its lifecycle. Per-row context menus open track info dialogs, set
 * ringtones through a write-settings and then storage permission chain, share tracks, and send
 * download, cancel and delete commands to AudioCacheService.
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
 * Implements the adapter's click and context-menu listener interfaces so each row reports back
 * here: a tap goes to onItemClick, which plays that position, and a long press goes to
 * onCreateItemContextMenu, which builds that row's menu.
 */
public class Radio195561 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * "material" reachability for this activity.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    /**
     * The track whose info is being fetched for progress dialog 3. It is saved under
     * "GettingTrackInfo" so a recreated activity knows a request was pending, and it is cleared
     * when the info arrives or the dialog is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The background lookup behind dialog 3. onDestroy and the progress dialog's cancel listener
     * cancel it, and each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose metadata lookup came back null or empty. hasNewHtml
     * compares against it so that stream is not queried again. It is volatile so that a write made
     * on one thread is visible on another.
     */
    volatile String lastBadHtml;
    // Track index to play automatically when requested by the launching intent.
    private int autoPlayTrackIndex = -1;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are present.
     * onServiceConnected and bindPlaylistToList set it back to false once they have acted on it.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true whenever the
     * playlist is expandable from resources, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to expand the refresh action view that arrived before the menu existed.
     * onCreateOptionsMenu calls updateRefreshItem when this is set, and stopProgressAnimation
     * clears it.
     */
    private boolean startProgressWhenReady;
    private boolean shareMenuVisible = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The background colour from the last onToolbarSwatchReady call that did not pass -1. It is
     * painted onto the music controls layout.
     */
    private int swatchColor;
    /**
     * Recomputed by every applyToolbarTheme call, from the theme's accent colour when a toolbar
     * theme exists, and otherwise set equal to currentColor.
     */
    private int secondaryColor = -536870913;

    /**
     * Handles the AudioService broadcasts that onStart registers through LocalBroadcastManager,
     * which delivers them on the main thread, so the view updates here need no posting.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action is dropped while the service holds a different playlist or none,
            // including error messages, so this screen only reflects its own playlist.
            if(isPlayingThisPlaylist() == false)
            {
                // Just ignore, it's a broadcast about another playlist.
                return;
            }

            if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action) == true)
            {
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the extra is missing or is not the exact name of a
                // PlaybackState constant, so the service must send the constant's name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch(playbackState)
                {
                    // Preparing shows the service's now-playing text, shows the pause button if
                    // this playlist is the one playing, stops any paused blink and rewinds the bar
                    // and time to zero.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // statusText holds the last title passed to setTrackTitle. A stop
                        // therefore clears the title unless it is currently showing the "no track"
                        // message, which stays.
                        if(statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlayerUi reads the current position and restarts the
                        // once-per-second progressRunnable, so progress resumes without waiting
                        // for a position broadcast.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // On pause the pause button is hidden and blinkRunnable starts toggling
                        // the time view; the next Preparing, Stopped or Playing state stops the
                        // blink.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The whole list is redrawn on every state change so each row can show the
                // service's current state. recyclerView is set in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action) == true)
            {
                if(seekBar != null)
                {
                    // The same SEEK_POSITION value sets the seek bar progress and is formatted by
                    // TimeFormatter. Without a seek bar only the time text changes; a missing
                    // extra reads as 0.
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
            else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
            {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text is replaced by the "no track" string, so the
                // title never goes blank for that reason.
                if((nowPlaying == null) || (nowPlaying.length() == 0))
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    // While the service is Stopped, a new non-empty title is blanked unless "no
                    // track" is already showing, which matches the Stopped case above: a stopped
                    // player shows either nothing or the "no track" message.
                    if((audioService != null) &&
                       (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                       (statusText != null) &&
                       (statusText.equals(getString(R.string.no_track)) == false))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action) == true)
            {
                // Nothing to do.
            }
            else if("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action) == true)
            {
                String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if(error != null)
                {
                    setTrackTitle(error);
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

    /**
     * onStart registers it for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts after setRingtone starts it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action) == false)
            {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE intents that loadPlaylist, refreshPlaylist
     * and savePlaylist send to Radio195561_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
            {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one. A bound service with no playlist also counts,
                // so it receives the new list.
                boolean playingThisPlaylist = ((audioService != null) &&
                                               ((audioService.getPlaylist() == null) ||
                                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // The repeat mode comes from the "REPEAT_MODE" preference that setRepeatMode
                // writes, with OFF when nothing is saved. An unknown saved name makes valueOf
                // throw.
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode currentRepeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The manager passes the loaded list through its static current-playlist slot, not
                // through the broadcast intent, so this reads whatever was set there last.
                Playlist newPlaylist = Radio195561_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Carries the service's current track index over to the new list and hands the
                    // list to the service, unless the service holds an unrelated playlist.
                    syncServicePlaylist(playlist);

                    bindPlaylistToList();

                    // Writes the loaded list back through a SAVE intent; savePlaylist also sets it
                    // as the manager's current playlist.
                    savePlaylist();
                    if(playingThisPlaylist == true)
                    {
                        // Covers the case where the service's list matched the old playlist but
                        // not the new one: syncServicePlaylist returned early without handing it
                        // over, so it is handed over here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // Restores the paused blink, because onStop stopped it and a reload can
                    // complete while the service is still paused on this playlist.
                    if((audioService != null) &&
                       (isPlayingThisPlaylist() == true) &&
                       (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
            {
                // If there is no usable saved copy, the playlist is rebuilt with an EXPAND
                // request, which also starts the refresh animation.
                refreshPlaylist();
            }
            else if("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
            {
                boolean playingThisPlaylist = ((audioService != null) &&
                                               ((audioService.getPlaylist() == null) ||
                                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Unlike the loaded path, the repeat mode here comes from getRepeatMode, which
                // returns OFF, not from the saved preference.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio195561_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylistToList();

                    if(playingThisPlaylist == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Collapses the refresh action that refreshPlaylist expanded. This runs even when
                // the manager provided no playlist.
                stopProgressAnimation();
            }
            else if("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
            {
                // Nothing to do.
            }
            else if("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.ERROR".equals(action) == true)
            {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING has a
                // visible effect: it ends the refresh animation, which would otherwise keep
                // spinning.
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Shared by both the metadata and description views.
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the contents of dialog 2. They are filled by setTrackInfo or the
     * tag callback in onPrepareDialog, read when the dialog is prepared, and saved in the bundle
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The three receivers are non-null only between onStart and onStop, and null also means not
     * registered, which stops onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean shareAllowed = true;

    /**
     * These flags control whether the ringtone, notification and alarm entries appear in the row
     * menu and whether their handlers act. With false, those entries are never added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * A single Toast is created once and reused, so repeated shuffle or repeat messages replace
     * the shown text instead of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Null until the menu is created, and also null when needRefreshAction removed the item;
     * updateRefreshItem then defers the animation instead of touching a menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Names the station in the share fallback text "listening to <station>". onCreate replaces -1
     * with StationNames' default index.
     */
    int stationIndex = -1;
    /**
     * True while dialog 2 is meant to be showing. The OK button and cancel clear it, and onCreate
     * uses it to load the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Looked up lazily by setTimeText. progressRunnable posts on it when there is no seek bar, and
     * blinkRunnable toggles its visibility.
     */
    private TextView currentTimeView;
    private View trackInfoView;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone, notification or alarm request
     * across the write-settings screen and the permission prompt; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set to null in onStop and found again by resetProgress, so every use checks it for null
     * first.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * The list this screen shows. When the service already holds the same playlist,
     * onServiceConnected swaps this field for the service's instance.
     */
    private Playlist playlist;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists, and is saved
     * under "StatusText" so onCreate can show it again.
     */
    private String statusText;
    private int currentColor = -536870913;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. Together they stop onStart from binding twice, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * True when the resource arrays say the playlist must be expanded by the manager. It gates the
     * saves in onStop and the reloads in onRestart, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set to true when a non-configuration instance is retained and back to false by the next
     * onPause.
     */
    private boolean configRetained;

    /**
     * The value the blink step applies next; it flips on every tick.
     */
    private boolean timeBlinkOn = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheWatcher;

    /**
     * Created on the thread that builds the activity, so Runnables posted from task callbacks run
     * there and can show or remove dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The display rotation recorded during onCreate, or -1 when there is no default display.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the
     * service's, then carries out any auto-play requested by the launch intent.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            // The binder exposes the service through serviceRef; the checks that follow allow
            // audioService to be null here.
            audioService = (AudioService)((ServiceBinder)iservice).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if((audioService != null) &&
               (isPlayingThisPlaylist() == true) &&
               (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }
            // If the service holds a non-empty copy of this same playlist, its instance replaces
            // ours so the current index and state match. If it holds nothing or an empty list,
            // ours is handed over. A different non-empty playlist is left alone.
            if((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if(playlist.isSamePlaylist(servicePlaylist) == true)
                    {
                        // The service's playlist is the definitive version.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track index from the launch intent takes priority. The return means
                // autoPlayPending cannot also start track 0.
                if(autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if(autoPlayPending == true)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared "audio_cache.dat" file and
     * passes this screen's own "Radio195561_cache.dat" name to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice)
        {
            ServiceBinder binder = (ServiceBinder)iservice;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195561_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    /**
     * BlinkTimer runs the step repeatedly once startBlinking is called; each step shows the time
     * view when the flag is true and then flips the flag, so the view alternates between visible
     * and invisible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                if(currentTimeView != null)
                {
                    currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        }
    );

    /**
     * Updates the progress display and posts itself again 1000 ms later while the service reports
     * playing, so it stops on its own when playback ends. refreshPlayerUi starts it and onStop
     * removes it from the time view.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                // Try to continually update the SeekBar, or at least the time view if it doesn't exist.
                if(seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position; the time then shows "0:00" instead of
                    // a formatted value.
                    if(currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying() == true)
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return("Radio");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Radio195561_activity_title));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the controls and the list, restores saved fields, reads auto-play extras, then either
     * starts a playlist LOAD through the manager or builds the playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195561_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            // The stub becomes the radio_controls layout. NO_ID leaves the inflated root's own id
            // as it is instead of renaming it.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedStub = controlsStub.inflate();
            if(inflatedStub == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up after the stub inflates, since it may come from the inflated
        // layout, and the activity is its click listener.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null) stopButton.setOnClickListener(this);

        // recyclerView is used without null checks elsewhere, so the audio_main layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex starts at -1 and falls back to the default station index; it names the
        // station in share texts.
        if(stationIndex == -1)
        {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        Bundle bundle = savedInstanceState;

        // Set when the track info was showing or being fetched before the activity was recreated.
        boolean hasPendingTrackRequest = false;
        // Restores the fields that onSaveInstanceState wrote; each key here must match the one
        // used there.
        if(bundle != null)
        {
            hasPendingTrackRequest = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasPendingTrackRequest;
            lastBadHtml = bundle.getString("LastBad7Html");
            // A pending track info lookup counts as a pending request, which only changes the max
            // age passed to loadPlaylist below.
            pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrack != null)
            {
                hasPendingTrackRequest = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
            {
                // setTrackTitle writes statusText back and puts the restored title on screen
                // before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent podcastIntent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity after rotation
        // does not auto-play the same index again.
        if((podcastIntent != null) && (savedInstanceState == null))
        {
            // Allows a given stream index to be played directly when the activity is launched.
            autoPlayTrackIndex = podcastIntent.getIntExtra("AutoPlayTrack", -1);

            podcastIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle, the resource arrays decide the route: an expandable playlist is
        // loaded from the saved json, and any other playlist is built synchronously here.
        if(Radio195561_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195561_track_types, R.array.Radio195561_track_files);
            if(playlistExpandable == true)
            {
                // Loads with a max age of 0 when track info was showing or pending, and otherwise
                // 60 * 60 * 24 * 1000 = 86,400,000 ms, one day.
                needRefreshAction = true;

                // Load the playlist from our saved location.
                loadPlaylist((showingTrackInfo || hasPendingTrackRequest) ? 0 : (60 * 60 * 24 * 1000));
            }
            else
            {
                // Non-expandable route: the expander reads the file, title, description and type
                // arrays, uses AUTOMATIC expansion, the saved shuffle mode and repeat OFF, and the
                // list is bound at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195561/radio_playlist_586937_236164_195561";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio195561_track_files, R.array.Radio195561_track_titles, R.array.Radio195561_track_descriptions, R.array.Radio195561_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The playlist is still null and the service is not bound yet, so getShuffleMode
                // gives the saved preference or else SEQUENTIAL.
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                bindPlaylistToList();
            }
        }
        else
        {
            // The manager is busy. On a fresh start, expandability and the refresh action are
            // worked out again; after recreation the values restored from the bundle stand.
            if(bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195561_track_types, R.array.Radio195561_track_files);
            }
            if(Radio195561_PlaylistManager.isExpanding(this) == true)
            {
                // The menu usually does not exist yet, so this normally only sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                updateRefreshItem();
            }
        }

        // Set up the volume keys to always control the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // Apply the toolbar colours.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the track info and playlist state that onCreate reads back. Keys must stay identical
     * on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if(pendingTrack != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the key is
        // absent and onCreate reads 0.
        if(showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Runs only for expandable playlists and acts on the manager's last status: EXPANDED triggers
     * refreshPlaylist, SAVED triggers a LOAD with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable == true)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio195561_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                // Already done, get it.
                refreshPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(60 * 60 * 24 * 1000);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Re-read on each start so a change made elsewhere while the screen was stopped is picked
        // up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against a second bind while a bind is still in progress or already connected;
        // onStop clears both flags after unbinding.
        if((serviceBound == false) && (serviceBinding == false))
        {
            serviceBinding = true;
            // The START action intent carries player type 3. BIND_AUTO_CREATE creates the service
            // if it is not running, and playlistConnection receives it.
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }
        if(!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            // The filter must list every action AudioServiceReceiver handles; a new action has to
            // be added both here and in onReceive.
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            // Lists the five manager result actions that PlaylistManagerReceiver branches on.
            IntentFilter playlistManagerIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // On the first start audioService is still null and this does nothing. After a restart the
        // old reference survives onStop, so the UI is refreshed at once.
        refreshPlayerUi();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll position and the playlist's state and current index in the
        // activity preferences before the screen leaves the foreground.
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saves only an expandable playlist, and only when the manager is not already saving or
        // expanding, so two writes to the json file do not overlap.
        if((playlistExpandable == true) &&
            (Radio195561_PlaylistManager.isSavingOrExpanding(this) == false))
        {
            savePlaylist();
        }

        // Cancels the cache sync task; onPostExecute skips the redraw for a cancelled task.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound == true)
        {
            // We only bother unbinding - we expect the service to continue to run.
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Every receiver is unregistered and set to null so the next onStart registers a new one.
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the once-per-second progress updates that refreshPlayerUi scheduled on the time
        // view.
        if(currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Dropping these views makes setTrackTitle and resetProgress look them up again, and lets
        // refreshPlayerUi reset the title from the service on its next run.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        stopBlinking();

        // Collapses the refresh action and clears startProgressWhenReady so the animation does not
        // carry over.
        stopProgressAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Kill the track info task if necessary.
        if(trackInfoTask != null)
        {
            // The lookup's callback would otherwise post dialog work to an activity that has been
            // destroyed.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system's write settings screen.
        if(requestCode == 50)
        {
            // Request code 50 is the one requestWriteSettingsFor uses. If the grant was given, the
            // stored request continues to the storage permission step; otherwise the pending pair
            // is cleared.
            if(canWriteSettings() == true)
            {
                if((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestStorageForRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the radio menu. Share is pinned to the bar with its icon or removed, and refresh is
     * kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuVisible == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction)
        {
            // Keeps a reference to the refresh item so updateRefreshItem and stopProgressAnimation
            // can expand or collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start the refresh animation if it was requested before the menu existed.
            if(startProgressWhenReady == true)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();
        switch(id)
        {
            // Always shows the "no current track" toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(Radio195561.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Stores the scroll position and state first, then sends EXPAND, which restarts
                // the refresh animation.
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Each repeat item is handled only when a playlist exists; otherwise handled stays
                // false and the item goes to super. The null toast message keeps these changes
                // silent.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // Build the current playing track or radio station.
                String playingText = "";

                // Builds the share text. The service's now-playing text is used unless it is empty
                // or "no track", the current item's uri is appended if it is shareable, and this
                // applies whichever playlist the service holds.
                if((audioService != null) &&
                   (audioService.hasCurrentTrack() == true))
                {
                    String playingTitle = audioService.getNowPlayingText();
                    if((playingTitle != null) &&
                       (playingTitle.length() > 0) &&
                       (playingTitle.equals(getString(R.string.no_track)) == false))
                    {
                        playingText = getString(R.string.listening_to, playingTitle);
                    }
                    AudioItem shoutcastTrack = audioService.getCurrentItem();
                    if((shoutcastTrack != null) &&
                       (shoutcastTrack.hasShareableUri() == true))
                    {
                        // Example: a now-playing title "Song" with a shareable uri becomes the
                        // listening_to text for "Song", a space, then the uri.
                        if(playingText.length() > 0)
                        {
                            playingText += " ";
                        }
                        playingText += shoutcastTrack.uri;
                    }
                }
                else if((playlist != null) &&
                        (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    playingText = getNowPlayingText(currentTrack);
                }

                // Falls back to "listening to" plus the station name chosen by stationIndex when
                // neither branch produced any text.
                if(playingText.length() == 0)
                {
                    playingText = getString(R.string.listening_to, StationNames.getName(Radio195561.this, stationIndex));
                }

                // The ACTION_SEND intent is started directly, without a chooser wrapper.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so super.onOptionsItemSelected also
                // receives them after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if(handled == false)
        {
            return(super.onOptionsItemSelected(item));
        }

        return(true);
    }

    /**
     * Routes control taps. Play, pause and stop go to the service as start intents, prev and next
     * go to the service or move the local index, and the indicators cycle the shuffle and repeat
     * modes.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }

        int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // This playlist is handed to the service before the play intent so the index
                // applies to it. The index is the playlist's current index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if(id == R.id.prev)
        {
            // When the service holds this playlist, it moves the track. Otherwise only the local
            // current index moves and the list is redrawn, without starting playback.
            if(isPlayingThisPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio195561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else
            {
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio195561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, with a
            // toast either way.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Turn shuffle on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                // Turn shuffle off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast at each step. A missing
            // playlist counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode)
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

                default:
                    break;
            }
        }
    }

    /**
     * Asks the manager to load "Radio195561_playlist.json" if it is no older than maxLoadAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxLoadAge)
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.action.LOAD", null, Radio195561.this, Radio195561_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195561_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(intent);
    }

    /**
     * Sends an EXPAND request carrying the four resource array ids, with a save to the json file
     * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation
     * starts at once.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195561_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195561/radio_playlist_586937_236164_195561";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager's current playlist is set before the intent is sent; this expander gets no
        // resource arrays, unlike the one in onCreate.
        Radio195561_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195561_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195561_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195561_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195561_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195561_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195561.PlaylistManager.action.SAVE", null, Radio195561.this, Radio195561_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195561_playlist.json");
        // The manager saves whatever is in its static current slot, so it must be set before
        // startService.
        Radio195561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view if the item exists; otherwise startProgressWhenReady records
     * the request for onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // We'll do this when it has been created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist. It then scrolls to the
     * "listIndex" that savePlaybackState stored and handles a pending auto-play.
     */
    private void bindPlaylistToList()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195561));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if((playlist != null) &&
           (audioService != null))
        {
            if(autoPlayTrackIndex >= 0)
            {
                // differentPlaylist holds the isSamePlaylist result, so it is true when the
                // service has this playlist. Play starts if the service is stopped, or paused on
                // another playlist, but not when it is paused on this one.
                boolean differentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || ((audioService.isPaused() == true) && (differentPlaylist == false)))
                {
                    playTrack(autoPlayTrackIndex);
                }
                // The launch index is used up whether or not it played, so a later bind does not
                // replay it.
                autoPlayTrackIndex = -1;
            }
            else if(autoPlayPending == true)
            {
                boolean differentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || ((audioService.isPaused() == true) && (differentPlaylist == false)))
                {
                    playTrack(0);
                }
            }

            // Cleared whenever both the playlist and the service exist, even if the conditions
            // above stopped playback from starting.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if(position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reports no telephony only when the phone type is PHONE_TYPE_NONE. A missing TelephonyManager
     * counts as available.
     */
    private boolean isTelephonyAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if(phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                return(false);
            }
        }
        return(true);
    }

    /**
     * Each menu entry's group id is the action key and its item id is the row position;
     * onContextItemSelected dispatches on the group. Invalid positions get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem track = playlist.getItem(position);
            if(track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone for
            // tone type 1.
            if((ringtoneAllowed == true) && (isTelephonyAvailable() == true))
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed == true)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed == true)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed == true)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem track;

        // The item id is the row position passed to menu.add, so it indexes the playlist directly.
        int videoPosition = item.getItemId();
        if(videoPosition != -1)
        {
            int groupId = item.getGroupId();
            // Group 6 records the track and opens progress dialog 3. onPrepareDialog then starts
            // the lookup for pendingTrack.
            if(groupId == 6) // TRACK INFO
            {
                if(playlist != null)
                {
                    track = playlist.getItem(videoPosition);
                    if(track != null)
                    {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(3);
                    }
                }
                return(true);
            }

            switch(groupId)
            {
                case 1: // SET RINGTONE
                    // Each sound option first needs the write-settings grant. Without it, the
                    // request is stored and the user is sent to the system screen, and
                    // onActivityResult resumes it.
                    if(ringtoneAllowed == true)
                    {
                        if(canWriteSettings() == true)
                        {
                            requestStorageForRingtone(1, videoPosition);
                        }
                        else
                        {
                            requestWriteSettingsFor(1, videoPosition);
                        }
                        return(true);
                    }
                    break;

                case 2: // SET NOTIFICATION
                    if(notificationAllowed == true)
                    {
                        if(canWriteSettings() == true)
                        {
                            requestStorageForRingtone(2, videoPosition);
                        }
                        else
                        {
                            requestWriteSettingsFor(2, videoPosition);
                        }
                        return(true);
                    }
                    break;

                case 3: // SET ALARM
                    if(alarmAllowed == true)
                    {
                        if(canWriteSettings() == true)
                        {
                            requestStorageForRingtone(3, videoPosition);
                        }
                        else
                        {
                            requestWriteSettingsFor(3, videoPosition);
                        }
                        return(true);
                    }
                    break;

                case 4: // Share
                    // Builds the same share text as the options menu, but for the chosen row, and
                    // starts ACTION_SEND directly. A missing track or playlist shows a toast
                    // instead.
                    if(shareAllowed == true)
                    {
                        Intent chooserIntent = null;
                        if(playlist != null)
                        {
                            track = playlist.getItem(videoPosition);
                            if(track != null)
                            {
                                String message = getNowPlayingText(track);
                                if(message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, StationNames.getName(Radio195561.this, stationIndex));
                                }
                                // Bring up the share dialog.
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                                chooserIntent = sharingIntent;
                            }
                            else
                            {
                                Toast.makeText(Radio195561.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Radio195561.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(chooserIntent != null)
                        {
                            startActivity(chooserIntent);
                            return(true);
                        }
                    }
                    break;

                case 11: // PLAY CACHED TRACK
                {
                    // Only downloadable tracks that are not live streams are affected. The play
                    // intent is wrapped in a PendingIntent, and the cache service fires it once
                    // the download can play.
                    if(playlist != null)
                    {
                        track = playlist.getItem(videoPosition);
                        if((track != null) && (track.isDownloadable() == true) && (track.type.isLiveStream() == false))
                        {
                            // Two IdGenerator request codes keep this PendingIntent and the load
                            // one separate; PendingIntents that share a request code and an
                            // equivalent intent resolve to the same instance.
                            int playRequestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String playname = track.title;
                            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", videoPosition);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null)
                            {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195561_PlaylistManager.getPrefix());
                            if((playname != null) && (playname.isEmpty() == false))
                            {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", playname);
                            }
                            // Gives the service a way to reload this playlist from the json file
                            // when it acts on the play request.
                            Intent loadIntent = Radio195561_PlaylistManager.createLoadIntent(this, "Radio195561_playlist.json");
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
                            if(pendingPlayIntent == null)
                            {
                                Toast.makeText(Radio195561.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return(true);
                            }

                            // A bound cache service is called directly. Otherwise the cache
                            // service is started with AUTOPLAY true and the pending play intent in
                            // the extras.
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(track.uri, false, true, pendingPlayIntent);
                            }
                            else
                            {
                                // The cache service isn't bound, start it to download and then play the file.
                                Intent autoPlayIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                                autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(autoPlayIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return(true);
                        }
                    }
                    break;
                }

                case 12: // TRACK PROGRESS - DOWNLOAD
                {
                    if(playlist != null)
                    {
                        AudioItem progressTrack = playlist.getItem(videoPosition);
                        if((progressTrack != null) && (progressTrack.isDownloadable() == true) && (progressTrack.type.isLiveStream() == false))
                        {
                            // The download is queued without playing, either directly or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if(audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(progressTrack.uri);
                                return(true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", progressTrack.uri);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return(true);
                            }
                        }
                    }
                    break;
                }

                case 13: // TRACK PROGRESS - CANCEL
                {
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem cancelTrack = playlist.getItem(videoPosition);
                        if(cancelTrack != null)
                        {
                            audioCacheService.cancelDownload(cancelTrack.uri);
                            return(true);
                        }
                    }
                    break;
                }

                case 14: // PLAY CACHED STREAM
                case 15: // PLAY STREAM
                    playTrack(videoPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return(true);

                case 16: // PAUSE
                    if((audioService != null) && (playlist != null))
                    {
                        // Pause and stop act only when this row is the service's current track on
                        // this same playlist.
                        if((playlist.isSamePlaylist(audioService.getPlaylist()) == true) &&
                           (playlist.isCurrentIndex(videoPosition) == true))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return(true);
                        }
                    }
                    break;

                case 17: // STOP
                    if((audioService != null) && (playlist != null))
                    {
                        if((playlist.isSamePlaylist(audioService.getPlaylist()) == true) &&
                           (playlist.isCurrentIndex(videoPosition) == true))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return(true);
                        }
                    }
                    break;

                case 18: // RESET TRACK PROGRESS
                {
                    if((audioService != null) && (playlist != null))
                    {
                        boolean refreshList = false;

                        // For the service's current row, playback stops before the saved progress
                        // is set to 0. Other rows only have their progress reset, which needs a
                        // bound cache service, and the list is then redrawn.
                        if((playlist.isSamePlaylist(audioService.getPlaylist()) == true) &&
                           (playlist.isCurrentIndex(videoPosition) == true))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(videoPosition), 0);
                            }
                            refreshList = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(videoPosition), 0);
                            refreshList = true;
                        }

                        if(refreshList == true)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return(true);
                            }
                        }
                    }
                    break;
                }

                case 19: // TRACK PROGRESS - DELETE
                {
                    if(playlist != null)
                    {
                        AudioItem clearTrack = playlist.getItem(videoPosition);
                        if(clearTrack != null)
                        {
                            // The cached file is deleted directly when the cache service is bound,
                            // or through a DELETE intent otherwise.
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(clearTrack.uri);
                                return(true);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", clearTrack.uri);
                                startService(deleteIntent);
                                return(true);
                            }
                        }
                    }
                    break;
                }

                default:
                    return(super.onContextItemSelected(item));
            }
            // Every group in the switch returns true, even when its conditions stopped any action;
            // only unknown groups reach super.
            return(true);
        }
        return(super.onContextItemSelected(item));
    }

    /**
     * Dialog 2 shows the track info and dialog 3 is the progress shown while it is fetched.
     * Managed dialogs are cached between showDialog calls, and removeDialog discards the cached
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case 2: // Track info
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return(new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create());

            case 3: // Getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only does something while a lookup runs: it stops the task,
                        // clears the pending track and discards the cached dialog.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return(progressDialog);
            }

            default:
                return(super.onCreateDialog(id));
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup for pendingTrack
     * and, when there is none, removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                {
                    // An empty or missing title shows the "track has no title" text instead.
                    titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, rule and text only when its value is non-empty, and hides all three
                // otherwise.
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistLine != null) artistLine.setVisibility(View.GONE);
                    if(artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumLine != null) albumLine.setVisibility(View.GONE);
                    if(albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearLine != null) yearLine.setVisibility(View.GONE);
                    if(yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Restore the previous scroll position once laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            final AudioItem track = pendingTrack;
            if(track != null)
            {
                // Live streams query stream metadata only when the uri differs from lastBadHtml; a
                // stream that failed before shows empty info at once.
                if(track.type.isLiveStream() == true)
                {
                    if(hasNewHtml(track.uri) == true)
                    {
                        pendingTrack = track;
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo metadata)
                            {
                                // Both null and the shared StreamInfo.empty() instance count as
                                // failure; this is a reference comparison with that instance.
                                if((metadata == null) || (metadata == StreamInfo.empty()))
                                {
                                    // Remember the stream so it isn't queried again.
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, metadata);
                            }
                        };
                        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, StreamInfo.empty());
                    return;
                }

                pendingTrack = track;
                // Used by both the asset and remote tasks. The tag title falls back to the track's
                // own title, the description always comes from the track, and dialog 3 is replaced
                // by dialog 2.
                TrackInfoCallback tagListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo tags)
                    {
                        String title = (tags != null) ? tags.title : null, album = (tags != null) ? tags.album : null, artist = (tags != null) ? tags.artist : null, year = (tags != null) ? tags.year : null;
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : track.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if(track.isAsset() == true)
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = track.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path is the playlist folder, then "/", then the track uri when
                        // the folder is non-empty; folder "music" and uri "a.mp3" give
                        // "music/a.mp3".
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e)
                    {
                        // openFd fails for a missing or compressed asset. The dialog then still
                        // opens, showing only the track's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if(uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }

            // With no pending track, for example after recreation without a request, the progress
            // dialog is just dismissed.
            if(uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Called from the metadata listener, so the dialog switch is posted through uiHandler. The
     * task and pending track are cleared right away so cancelling no longer does anything.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo metadata)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Without valid metadata only the track title and description are kept. With metadata the
     * title gets the song on its own line, and the stream text lists online status, listeners,
     * peak, maximum and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem track, StreamInfo metadata)
    {
        String shoutcastText;
        if((metadata != null) && (metadata != StreamInfo.empty()))
        {
            String separator = System.getProperty("line.separator");
            // Example: station "Radio" with song "Tune" gives "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? track.title + separator + separator + metadata.getSongTitle() : track.title;
            shoutcastText = new StringBuilder()
                .append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Hands newPlaylist to the service and keeps the service's current track. It returns without
     * handing over when the service holds a different playlist that is not identical to the
     * playlist field.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                if(servicePlaylist.isIdentical(playlist) == false)
                {
                    if(servicePlaylist.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused as it stands when it still points at the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list, first as an item and then by uri; for example a current item at
                    // position 2 of the new list gives index 2.
                    if((currentIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if(currentTrack != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if(currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state so the list rows reflect it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // Uses the first fully visible row, with -1 (nothing fully visible) stored as 0, and
            // bindPlaylistToList scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != -1) ? index : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", index);

                    if(playlist != null)
                    {
                        // The playlist's state name and current index are stored with the scroll
                        // position; commit writes them synchronously before onPause returns.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the playlist index, then plays the track through the service. Nothing is sent when the
     * adapter has no item at that position or the service is not connected.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;
        if((track != null) &&
           (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the title view makes refreshPlayerUi read the new title from the service,
            // since it only sets the title when this view is null.
            trackTitleView = null;
            // If the connection dropped, the service is bound again with the play intent and the
            // UI refresh is left to onServiceConnected.
            if(serviceBound == false)
            {
                serviceBinding = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * A named preferences file holds REPEAT_MODE and PLAYLIST_MODE, while the list position goes
     * to this activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences()
    {
        return(getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Applies the mode to the service and the local playlist, then persists it for the
     * PLAYLIST_LOADED path. A null or empty message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        // Both the local and the service playlist objects are updated, since they may be different
        // instances; the mode is then saved as PLAYLIST_MODE for getShuffleMode.
        if(playlist != null)
        {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Always gives OFF; the PLAYLIST_EXPANDED path uses this instead of the saved preference.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return(Playlist.RepeatMode.OFF);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The saved shuffle mode comes first; the fallbacks below are used when none is saved.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // Example: nothing saved, a playlist present, gives the playlist's mode; no playlist but a
        // bound service gives the service's mode; neither gives SEQUENTIAL. An unknown saved name
        // makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                return(playlist.shuffleMode);
            }
            if(audioService != null)
            {
                return(audioService.getShuffleMode());
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return(shuffleMode);
    }

    /**
     * Empty or null messages are ignored. The reused toast has its text replaced and is shown
     * again.
     */
    private void showToast(String message)
    {
        if((message != null) && (message.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the request, then asks to open the system write-settings screen for this package. The
     * result comes back to onActivityResult with code 50, and any other button or a cancel clears
     * the pending pair.
     */
    private void requestWriteSettingsFor(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        // onActivityResult passes pendingTrackIndex back to requestStorageForRingtone as the
        // track position.
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                switch(id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio195561.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        // Clear the pending flag.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear the pending flag.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * requestCode is 1, 2 or 3 (ringtone, notification, alarm), and trackIndex is the track
     * position. With storage already granted it acts at once and clears the pending pair.
     * Otherwise the permission request reuses requestCode, so onRequestPermissionsResult can tell
     * the three apart.
     */
    private void requestStorageForRingtone(int requestCode, int trackIndex)
    {
        // Stored in case we have to wait for the rationale dialog or the permission result.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage permission, a rationale dialog is shown when the system asks for one;
        // otherwise the permission is requested directly with requestCode.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch(id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode when the button is pressed, not when
                                // the dialog was built.
                                ActivityCompat.requestPermissions(Radio195561.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending flag.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear the pending flag.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // We already have permission to write to external storage.
            switch(requestCode)
            {
                case 1: // Set ringtone
                    setRingtone(trackIndex, 1);
                    break;

                case 2: // Set notification
                    setRingtone(trackIndex, 2);
                    break;

                case 3: // Set alarm
                    setRingtone(trackIndex, 4);
                    break;

                default:
                    break;
            }

            // Clear the pending flag.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * An empty grantResults array, as for an interrupted request, counts as denied. The pending
     * pair is cleared afterwards in every case, including codes that go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1: // Set ringtone
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2: // Set notification
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3: // Set alarm
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending flags.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * False for null and for the uri stored in lastBadHtml, so only a new stream triggers a
     * metadata lookup.
     */
    private boolean hasNewHtml(String html)
    {
        if((html != null) && (html.equals(lastBadHtml) == false))
        {
            return(true);
        }
        return(false);
    }

    /**
     * One listener handles both buttons and tells them apart by the button id; dismissing by back
     * or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, buttonListener)
            .setNegativeButton(R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Accepts only 1, 2 and 4 (ringtone, notification, alarm); any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int toneType)
    {
        int nameResId;
        switch(toneType)
        {
            case 1:
                nameResId = R.string.ringtone;
                break;

            case 2:
                nameResId = R.string.notification_sound;
                break;

            case 4:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
        return(getString(nameResId));
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid track, not a live stream,
     * and a phone radio for ringtones. The first failure shows a toast; otherwise
     * SetRingtoneService gets the track, the folder and the tone type.
     */
    private void setRingtone(int position, int toneType)
    {
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
            return;
        }
        else if(playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        else
        {
            AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if(track == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Live streams can't be used as ringtones.
            if(track.type.isLiveStream() == true)
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(toneType)), Toast.LENGTH_LONG).show();
                return;
            }

            if((isTelephonyAvailable() == false) && (toneType == 1))
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
            setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", track);
            setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", toneType);
            startService(setRingtoneIntent);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so the title can be saved and
        // shown again later.
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName()
    {
        return("Radio".toLowerCase() + "_event");
    }

    /**
     * Exactly one of play and pause is visible. A "playing" request shows pause only if the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if(playing == true)
        {
            // Only show the pause button if this playlist is the one being played.
            playing = isPlayingThisPlaylist();
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playing == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playing == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlinking()
    {
        // Only acts once the time view exists, and forces it visible so a blink cannot leave it
        // hidden.
        if((blinkRunnable != null) && (currentTimeView != null))
        {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if(blinkRunnable != null)
        {
            blinkRunnable.start();
        }
    }

    private void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only when the service is connected, a playlist exists, and isSamePlaylist matches the
     * service's list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return((audioService != null) &&
               (this.playlist != null) &&
               (playlist.isSamePlaylist(audioService.getPlaylist()) == true));
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return(Settings.System.canWrite(this));
        }
        else
        {
            return(true);
        }
    }

    /**
     * Needs a bound cache service and a non-empty name, and checks the path the service resolves
     * for that name on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return((audioCacheService != null) &&
               (fileName != null) &&
               (fileName.length() > 0) &&
               new File(audioCacheService.getFilePath(fileName)).exists());
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    /**
     * -1 means: take the text colour from the toolbar theme, and keep currentColor if no theme is
     * set. The colour tints play, pause and stop with SRC_IN and colours the title and time text.
     */
    private void applyToolbarTheme(int newColour)
    {
        if(newColour == -1)
        {
            // No colour given, take it from the toolbar theme if there is one.
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                newColour = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                currentColor = newColour;
            }
        }
        else
        {
            currentColor = newColour;
        }

        // secondaryColor starts equal to currentColor and becomes the themed accent colour when a
        // toolbar theme exists.
        secondaryColor = currentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), currentColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView;
        trackTextView = (TextView)findViewById(R.id.track_title);
        if(trackTextView != null)
        {
            trackTextView.setTextColor(currentColor);
        }

        TextView timeTextView;
        timeTextView = (TextView)findViewById(R.id.time_current);
        if(timeTextView != null)
        {
            timeTextView.setTextColor(currentColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if(stopView != null)
        {
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A background of -1 leaves the controls' colour alone; the text colour goes to
     * applyToolbarTheme, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if(backgroundColor != -1)
        {
            swatchColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        return(navigationChecker.isReachable(this, "material"));
    }

    /**
     * Only acts when the service holds this playlist. It sets the title if no title view is
     * cached, the time, the progress loop and the buttons.
     */
    private void refreshPlayerUi()
    {
        if((audioService != null) &&
           (isPlayingThisPlaylist() == true))
        {
            if(audioService.hasCurrentTrack() == true)
            {
                // The broadcasts for track changes may not have been received yet, so set up the initial UI elements.
                if(trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String timeString = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(timeString);
                if((audioService.isPlaying() == true) && (currentTimeView != null))
                {
                    // Removing the callback before posting keeps at most one pending update,
                    // however often this runs.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Checks each playlist item's cache record against the files on disk and the service's current
     * track. It returns whether anything changed, so onPostExecute redraws the list only then. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio195561 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            if((currentPlaylist != null) &&
               (activity.audioCacheService != null))
            {
                // It is read once per run, so a change in network state during the run is only
                // seen by the next run.
                boolean canDownload = NetworkState.isDownloadAllowed();
                if(activity.audioService != null)
                {
                    // differentPlaylist holds the isSamePlaylist result, so it is true when the
                    // service holds this playlist; only then is the service's current item
                    // compared, and otherwise AudioItem.empty() is used.
                    boolean differentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = differentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for(int pass = 0; (pass < trackCount) && (isCancelled() == false); pass++)
                    {
                        AudioItem item = activity.playlist.getItem(pass);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if(activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Verify the downloaded file still exists.
                                if(cacheItem.downloaded == true)
                                {
                                    // A record marked downloaded whose file is gone is marked not
                                    // downloaded.
                                    boolean fileExists = (activity.cachedFileExists(cacheItem.fileName) == true);
                                    if(fileExists == false)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dirty = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, and is reset to NONE when it does not.
                                    boolean fileExists = (activity.cachedFileExists(cacheItem.fileName) == true);
                                    if(fileExists == true)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again only when downloads are allowed,
                                // and only for downloadable items that are not live streams.
                                if((canDownload == true) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if((item.isDownloadable() == true) && (item.type.isLiveStream() == false))
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING record becomes STOPPED unless it is
                                    // the service's current track on this playlist.
                                    if((differentPlaylist == false) || (isCurrentTrack == false))
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED; in any other service state it is skipped without changes.
                            if((differentPlaylist == true) && (isCurrentTrack == true))
                            {
                                // This is the track the service is handling.
                                if(activity.audioService.isPlaying() == true)
                                {
                                    activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else
                                {
                                    if(activity.audioService.isPaused() == false)
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; a downloaded record whose file
                    // still exists, or a record in any other state, is skipped.
                    int trackCount = activity.playlist.size();
                    for(int pass = 0; (pass < trackCount) && (isCancelled() == false); pass++)
                    {
                        AudioItem item = activity.playlist.getItem(pass);
                        if(item != null)
                        {
                            String uri = item.uri;
                            if(activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Verify the downloaded file still exists.
                                if(cacheItem.downloaded == true)
                                {
                                    boolean fileExists = (activity.cachedFileExists(cacheItem.fileName) == true);
                                    if(fileExists == true)
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    boolean fileExists = (activity.cachedFileExists(cacheItem.fileName) == true);
                                    if(fileExists == true)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The flag is boxed because the task's result type is Object; onPostExecute unboxes
            // it.
            return(new Boolean(dirty));
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean dirty = ((Boolean)result).booleanValue();
            // A cancelled run or one with no changes leaves the list as it is.
            if((this.isCancelled() == false) &&
               (dirty == true) &&
               (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Collapses the refresh action view if the menu item exists, and always clears any deferred
     * request to start it.
     */
    private void stopProgressAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present; for example "Song"
     * with artist "A" and year "1999" gives "Song (A, 1999)". A shareable uri is appended, a track
     * without a title gives its uri, and the result always goes through listening_to.
     */
    private String getNowPlayingText(AudioItem track)
    {
        String message = "";
        if(track != null)
        {
            String title = track.title;
            if((title != null) && (title.length() > 0))
            {
                String artistName = track.artist;
                String albumName = track.album;
                String yearString = track.year;
                boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                boolean hasAlbum = (albumName != null) && (albumName.length() > 0);
                boolean hasYear = (yearString != null) && (yearString.length() > 0);
                if((hasArtist == true) || (hasAlbum == true) || (hasYear == true))
                {
                    title += " (";
                    if(hasArtist == true)
                    {
                        title += artistName;
                        if(hasAlbum == true)
                        {
                            title += ", " + albumName;

                            if(hasYear == true)
                            {
                                title += ", " + yearString;
                            }
                        }
                        else if(hasYear == true)
                        {
                            title += ", " + yearString;
                        }
                    }
                    else if(hasAlbum == true)
                    {
                        title += albumName;

                        if(hasYear == true)
                        {
                            title += ", " + yearString;
                        }
                    }
                    else if(hasYear == true)
                    {
                        title += yearString;
                    }
                    title += ")";
                }

                // Web links get their address appended after the title.
                if(track.hasShareableUri() == true)
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }
                    title += track.uri;
                }
                message = title;
            }
            else
            {
                String shoutcast = track.uri;
                if((shoutcast != null) && (shoutcast.length() > 0))
                {
                    message = track.uri;
                }
            }
        }
        return(getString(R.string.listening_to, message));
    }
}
