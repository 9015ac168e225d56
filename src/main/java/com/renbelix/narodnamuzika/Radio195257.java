/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending action intents to a
 * bound AudioService. It also asks a bound AudioCacheService to download, cancel, delete or reset
 * tracks. The playlist is built straight from resource arrays, or, when it is expandable, by
 * Radio195257_PlaylistManager, which loads, expands and saves a JSON file and reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * three receivers, and onStop saves state, unbinds and unregisters them, so UI updates only arrive
 * between those two calls. Context-menu actions set ringtones through a two-step permission flow
 * whose request is carried in pendingRequestCode and pendingSoundType. Track-info dialogs fetch
 * metadata on background tasks and hand the result back on the UI thread.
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

/**
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * refreshTrackList can pass this one object to PlaylistAdapter for all three roles.
 */
public class Radio195257 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Constants

    private static final int REQUEST_SET_WRITE_SETTINGS_RINGTONE = 50;

    /**
     * Managed-dialog ids passed to showDialog and removeDialog and checked in onCreateDialog and
     * onPrepareDialog; DOWNLOADING_TRACK_INFO_DIALOG is the spinner shown while metadata is
     * fetched, and TRACK_INFO_DIALOG shows the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Showing this id is what starts a metadata fetch, because onPrepareDialog reads
     * pendingTrackItem at that moment.
     */
    private static final int DOWNLOADING_TRACK_INFO_DIALOG = 3;

    /**
     * Context-menu items carry one of these values as their group id and the track index as their
     * item id, so onContextItemSelected branches on the group and reads the track back from the
     * item id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * The play, download, cancel, pause, stop, reset and delete groups are handled in
     * onContextItemSelected whenever a menu item carries them.
     */
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background colour of the
     * media controls bar.
     */
    private int toolbarColor;
    /**
     * Index into StationNames; the share actions use it to look up the app name when there is no
     * track text to send.
     */
    int stationIndex = -1;
    /**
     * Primary text colour for the controls, replaced in applyThemeColors by the swatch colour or
     * the toolbar theme's text colour.
     */
    private int textColor = -536870913;
    /**
     * Derived in applyThemeColors from the toolbar theme's accent colour, falling back to the
     * primary text colour.
     */
    private int secondaryTextColor = -536870913;

    /**
     * Every receiver is registered and unregistered through this manager, so only broadcasts sent
     * inside this app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Remembers which sound kind (1 ringtone, 2 notification, 3 alarm) is waiting for a
     * permission; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the track index of the pending sound request; both fields are
     * set together and reset to -1 together.
     */
    private int pendingSoundType = -1;
    /**
     * Rotation of the default display as read in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Assigned by cacheConnection once binding completes; null until then, so every cache action
     * has a path for the unbound case.
     */
    private AudioCacheService cacheService;

    /**
     * Reused by showToast so a new message replaces the text of the toast on screen instead of
     * stacking a second one.
     */
    private Toast toast = null;
    /**
     * Whether the track list must be produced by the playlist manager; decides the load or build
     * path in onCreate and whether onRestart and onStop touch the playlist file.
     */
    private boolean playlistExpandable;

    // UI components

    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Views here are looked up lazily and cached; onStop clears trackTitleView and seekBar so the
     * next use looks them up again.
     */
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitleText, kept even when the view is missing so it can be saved,
     * restored and compared against the no_track string.
     */
    private String statusText;
    /**
     * Only assigned when a Stopped broadcast looks it up; until then position updates go to the
     * time text alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * find its child views.
     */
    private View trackInfoView;

    // Track info dialog data

    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo and saved in the instance state, so the
     * dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched; saved as a parcelable so a recreated activity knows a
     * fetch dialog was open.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, cancelled when the spinner is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Volatile so a write from another thread is seen by the UI thread; a live stream whose uri
     * equals this value skips the metadata request.
     */
    volatile String lastBad7Html;

    // List

    protected RecyclerView recyclerView;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks stop a second registration.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected LinearLayoutManager layoutManager;

    // Actions

    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state and reset in onPause.
     */
    private boolean changingConfiguration;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * onServiceConnected or refreshTrackList finds both the playlist and the service first
     * consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * The options menu refresh item, or null when the menu has no refresh entry or has not been
     * created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * starts it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * These flags gate which sound and share entries appear in the context menu and whether a
     * selected entry acts.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    /**
     * When true the share item is shown as an always-visible toolbar action; otherwise it is
     * removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * serviceBound is set when the connection callback runs, serviceBinding while a bind request
     * is outstanding; together they stop onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection and cleared on disconnect or when onStop unbinds.
     */
    private boolean cacheBound;

    /**
     * A Handler made with no looper argument uses the looper of the thread that creates it, the
     * activity's main thread, so runnables posted from fetch callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // The playlist shown by this activity

    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader queuedDialogTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Services

    private AudioService audioService;

    /**
     * On connect, refreshes the controls, restarts the pause blink, then either installs our
     * playlist in an empty service or adopts the service's copy when it is the same list, and
     * finally performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef, whose get may yield null, which
            // is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A pause that happened before binding produces no new state broadcast, so the
            // blinking elapsed time is restarted here when the player is already paused on our
            // list.
            if ((audioService != null) && isPlayingOurPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                // Check service playlist

                Playlist playerPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is treated as unset: ours is installed with
                // player type 3 and auto-start off, so nothing plays until asked.
                if ((playerPlaylist == null) || (playerPlaylist.size() == 0))
                {
                    // Service playlist is not set

                    // Set player playlist to our playlist

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(playerPlaylist))
                {
                    // Player is playing our playlist, so let's use it so its notifications
                    // are attached properly

                    playlist = playerPlaylist;

                    // Make sure autoplay is not enabled

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // After adopting the service's playlist object, the adapter is switched to it
                    // so list highlights follow the same index and state the service updates.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(playerPlaylist);
                    }
                }

                // An explicit track wins over the generic flag: with AutoPlayTrack 4 this plays
                // track 4 and resets both markers, while a pending flag alone plays track 0.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service, points it at the shared cache file and passes the
     * per-activity cache file name to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio195257.this.cacheService = cacheService;
            cacheBound = true;

            // The shared file is made current before the per-activity file name is handed to
            // mergeAndDeleteCache.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195257_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Drops the queued task along with the binding flag.
            queuedDialogTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick sets the visibility from blinkVisible and then flips it; since
            // blinkVisible starts false, the first tick hides the time and the next shows it
            // again.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Read only when the timer fires, which is after construction, so its declaration after
     * blinkTimer causes no ordering problem.
     */
    private boolean blinkVisible = false;

    // Progress

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Writes the service position to the seek bar and time text, or "0:00" when the
            // position is -1, then reposts itself after 1000 ms only while the service is playing,
            // so the loop ends on its own once playback pauses or stops.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // Get service progress and update UI

                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    // The repost goes to the seek bar here and to the time view in the other
                    // branch; onStop and updatePlaybackUi remove callbacks from the time view.
                    if (audioService.isPlaying())
                    {
                        // Post updater once again after 1 second (1000 ms)

                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    // Get service progress and update UI

                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Post updater once again after 1 second (1000 ms)

                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Activity overrides

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio195257_activity_title); }

    /**
     * getEventName lowercases "Radio", giving the event name "radio_event".
     */
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Called by the base activity to set the layout; audio_main holds the recycler, the controls
     * stub and the ad container.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent screen counts as reachable when the shared checker says so for the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Class names of possible parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Activity

    private boolean isPlayingOurPlaylist()
    {
        // False when either the service or our playlist is missing; many UI updates check this so
        // state from another screen's playlist does not change these controls.
        boolean isPlayingOurPlaylist = false;

        if ((audioService != null) && (playlist != null))
        {
            Playlist playerPlaylist = audioService.getPlaylist();
            isPlayingOurPlaylist = playlist.isSamePlaylist(playerPlaylist);
        }

        return isPlayingOurPlaylist;
    }

    /**
     * Refreshes title, elapsed time and play/pause buttons only while the service plays our
     * playlist, and restarts the one-second progress loop when playback is running.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlayingOurPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // Set the track title (if not yet set)
                if ((trackTitleView == null))
                {
                    // The title is written only when no title view is cached yet; playTrackAt
                    // clears the cache so a newly chosen track's title is written here.
                    String title = audioService.getNowPlayingText();
                    setTrackTitleText(title);
                }

                // A position of -1 from the service is shown as "0:00".
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                // Removing the callback first keeps only one progress loop alive; posting twice
                // would advance the time text twice a second.
                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    // Post updater once again after 1 second (1000 ms)

                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the text first so statusText stays current even when the title view cannot be found.
     */
    private void setTrackTitleText(String text)
    {
        this.statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view on first use and silently does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String text)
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

    /**
     * The pause button shows only when the caller reports playing and the service plays our
     * playlist; otherwise the play button shows, even if some other playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = (isPlaying && isPlayingOurPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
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
            if (playing)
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
     * Null or empty text is ignored; the single toast is created on first use and then only has
     * its text replaced.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns false for a null url or one equal to lastBad7Html, so both cases skip the stream
     * metadata request in onPrepareDialog.
     */
    private boolean differsFromLastBad7Html(String url)
    {
        return (url != null) && !url.equals(lastBad7Html);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * the file at the service's path for that name exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Dispatches the transport and mode buttons by view id; play, pause and stop go to the service
     * as intents, and mode buttons change the playlist and stored preferences.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play reinstalls our playlist in the service before the intent, so the track
                // index it carries refers to this list; starting the service as well as binding
                // lets it outlive the binding.
                if (audioService != null)
                {
                    // Always refresh our playlist in the player

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Request that playback starts

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // With no playlist the service is told to start at index 0.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    String eventName = getEventName();
                    String activityType = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop do nothing while the service is not bound.
                if (audioService != null)
                {
                    // Request that playback pauses

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    // Request that playback stops

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }

            else if (id == R.id.prev)
            {
                // If the service plays our list, the previous action is sent to it; otherwise only
                // our playlist's cursor moves and the list is redrawn, without starting playback.
                if (isPlayingOurPlaylist())
                {
                    // Simulate previous button click in notification

                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
                // Mirrors the previous button; the local move passes MANUAL as the advance reason.
                if (isPlayingOurPlaylist())
                {
                    // Simulate next button click in notification

                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                // Toggle shuffle

                Playlist.ShuffleMode shufflemode = getPlaybackOrder();
                // Any order other than SEQUENTIAL, read from preferences first, is switched to
                // SEQUENTIAL; SEQUENTIAL becomes SHUFFLE.
                if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Toggle repeat

                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist or a null
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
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
    }

    /**
     * Negative indexes, such as -1 for a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex)
    {
        if (trackIndex < 0) return;

        playTrackAt(trackIndex);

        String eventName = getEventName();
        String activityType = getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu only for a valid index; the index is stored as each item's id so
     * onContextItemSelected knows the track. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        AudioItem clickedItem = null;

        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            clickedItem = playlist.getItem(trackIndex);
            if (clickedItem != null)
            {
                menu.setHeaderTitle(clickedItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A missing item gets the generic header and no track-info entry, but the sound
                // and share entries can still be added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add option to set ringtone (if the device can make phone calls)

            if (canSetRingtone && isPhoneAvailable())
            {
                // The ringtone entry also needs telephony; isPhoneAvailable counts a missing
                // TelephonyManager as available.
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            // Add option to set notification sound

            if (canSetNotificationSound)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            // Add option to set alarm sound

            if (canSetAlarmSound)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Add option to share track

            if (canShare)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 marks items that carry no track, which go to the base class; every other id is
     * treated as a track index for the group switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1)
        {
            // Call through to parent

            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null)
                    {
                        boolean isStream = clickedItem.type.isLiveStream();

                        // Show a spinner dialog while the track info is being retrieved

                        pendingTrackItem = clickedItem;
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // for this id picks the fetch from it.
                        showDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Sound kinds 1, 2 and 3 are ringtone, notification and alarm. Without write-settings
            // access the user is first sent to the system page, and the request resumes in
            // onActivityResult.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAccess(1, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAccess(2, trackIndex);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM:
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsAccess(3, trackIndex);
                    }
                }
                break;

            // Shares the item's now-playing text through a plain-text send intent, falling back to
            // the station name when that text is empty.
            case CONTEXT_MENU_GROUP_SHARE:
            {
                Intent intent = null;

                if (canShare)
                {
                    if (playlist != null)
                    {
                        AudioItem clickedItem = playlist.getItem(trackIndex);
                        if (clickedItem != null)
                        {
                            String messageText = buildNowPlayingText(clickedItem);
                            if (messageText.length() == 0)
                            {
                                String appName = StationNames.getName(this, stationIndex);
                                messageText = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Downloads a non-live track and lets the cache service start playback once it is
            // ready, by handing it a pending intent that carries the play request.
            case CONTEXT_MENU_GROUP_PLAY_NOW:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Download the track and let the cache service start playback
                        // through a pending intent once it is ready

                        int requestId = IdGenerator.next();

                        Playlist serviceList = playlist;

                        String itemTitle = item.title;

                        // The play request names the track, player type 3, the playlist id, the
                        // manager prefix and the title, so the service can play this track without
                        // the activity.
                        Intent audioServiceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        audioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                        if (serviceList != null)
                        {
                            audioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", serviceList.id);
                        }

                        String playlistManagerPrefix = Radio195257_PlaylistManager.getPrefix();
                        audioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);

                        if ((itemTitle != null) && !itemTitle.isEmpty())
                        {
                            audioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
                        }

                        // A nested pending intent that loads the playlist JSON file is attached to
                        // the play request for the service to use.
                        Intent loadIntent = Radio195257_PlaylistManager.createLoadIntent(this, "Radio195257_playlist.json");
                        audioServiceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // A null PendingIntent leads to the error toast below instead of a
                        // download.
                        PendingIntent playbackPendingIntent = PendingIntent.getService(this, requestId, audioServiceIntent, 0);
                        if (playbackPendingIntent != null)
                        {
                            // When bound, the download is requested directly; otherwise a DOWNLOAD
                            // intent with the autoplay flag and pending intent reaches the cache
                            // service.
                            if (cacheService != null)
                            {
                                // Service is bound, so download directly

                                cacheService.download(item.uri, false, true, playbackPendingIntent);
                            }
                            else
                            {
                                // Service is not bound, use intent

                                Intent initIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                initIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                                initIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                initIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                startService(initIntent);
                            }

                            String eventName = getEventName();
                            String activityType = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(Radio195257.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without playback; live streams and items that are not downloadable
            // are skipped.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if ((playlist != null))
                {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if ((clickedItem != null) && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            // Service is bound, so download directly

                            cacheService.enqueueDownload(clickedItem.uri);
                        }
                        else
                        {
                            // Service is not bound, use intent

                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", clickedItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent path for it.
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null)
                    {
                        cacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;

            // Play and resume share a path: both select the track and start it through
            // playTrackAt.
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_RESUME:
            {
                playTrackAt(trackIndex);

                String eventName = getEventName();
                String activityType = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service holds our playlist and the index is
            // playable, so a menu on one screen cannot stop another screen's audio.
            case CONTEXT_MENU_GROUP_PAUSE:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))
                    {
                        // Our playlist is set in the service and trackIndex
                        // is selectable, so pause playback

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // On our playing list this stops playback and sets the stored progress to 0; on any
            // other list it only resets progress, which needs the cache service. The list is
            // redrawn only when something was reset.
            case CONTEXT_MENU_GROUP_RESET:
                if ((audioService != null) && (playlist != null))
                {
                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex))
                    {
                        // Stop player and reset elapsed time

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        reset = true;
                    }
                    else if (cacheService != null)
                    {
                        // Just reset the elapsed time of the selected item

                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        // Update list to show that the selected has no time elapsed

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when bound, or through a DELETE intent to the cache
            // service otherwise.
            case CONTEXT_MENU_GROUP_DELETE:
                if ((playlist != null))
                {
                    AudioItem clickedItem = playlist.getItem(trackIndex);
                    if (clickedItem != null)
                    {
                        if (cacheService != null)
                        {
                            // Service is bound, so delete directly

                            cacheService.deleteCachedFile(clickedItem.uri);
                        }
                        else
                        {
                            // Service is not bound, so use intent

                            Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", clickedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                // Call through to parent

                return super.onContextItemSelected(menuItem);
        }

        // Every group handled above reports true, even when a guard meant nothing was done.
        return true;
    }

    /**
     * Sets up the controls and list, restores dialog and menu state, then either waits for a
     * running manager job, starts a playlist load, or builds the playlist from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create broadcaster
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar title comes from the activity title string.
        setToolbarTitle(R.string.Radio195257_activity_title);

        // Initialize UI

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Replaces the stub with the radio_controls layout, or hides it if inflation returns
        // nothing.
        if (stub != null)
        {
            // Set layout then inflate the view

            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated view keeps the id given in its own layout,
            // and findViewById(R.id.music_controls) in onToolbarSwatchReady then finds that root.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                // Inflation was not successful, so just hide the view

                stub.setVisibility(View.GONE);
            }
        }

        // Caches the transport buttons and routes their clicks to onClick.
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

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full layout pass for them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a station index not yet looked up.
        if (stationIndex == -1)
        {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Restore state

        boolean trackInfoDialogWasShowing = false;

        // Restores dialog data and menu flags; a saved GettingTrackInfo item means a fetch dialog
        // was open, so trackInfoDialogWasShowing becomes true even if ShowingTrackInfo was false.
        if (savedInstanceState != null)
        {
            showingTrackInfo = trackInfoDialogWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoDialogWasShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is pushed to the view straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // Intent extras are read only on first creation, so a recreated activity does not start
        // the requested track again.
        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Check if service is loading or expanding playlist

        if (Radio195257_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Initialize needRefreshAction and isExpandable if necessary

            if (savedInstanceState == null)
            {
                // Flags are set only when nothing was restored; a restored activity keeps its
                // saved values.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio195257_track_types, R.array.Radio195257_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is still expanding, the refresh progress is shown; the result
            // arrives later as a PLAYLIST_EXPANDED broadcast.
            if (Radio195257_PlaylistManager.isExpanding(this))
            {
                // Activity was interrupted while playlist service was expanding it

                updateRefreshMenu();
            }
        }
        else
        {
            // Playlist service is idle. Check whether the playlist needs expanding.

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195257_track_types, R.array.Radio195257_track_files);
            // An expandable playlist is loaded from the JSON file by the manager, and
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reports the outcome.
            if (playlistExpandable)
            {
                // Yes

                needRefreshAction = true;

                // When a track-info dialog is being restored, a max age of 0 is passed; otherwise
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                boolean useCache = (showingTrackInfo || trackInfoDialogWasShowing);

                long maxMillisecs;
                if (useCache)
                {
                    // Use cached playlist instead of loading new one

                    maxMillisecs = 0;
                }
                else
                {
                    // Use existing playlist if we loaded one within the last day, otherwise
                    // get new playlist

                    maxMillisecs = 24 * 60 * 60 * 1000;        // 1 day
                }

                loadPlaylistFile(maxMillisecs);
            }
            else
            {
                // Build the playlist from resources and create the adapter

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The asset folder stored on the playlist is later joined with item uris to open
                // asset files and is passed to the ringtone service.
                String folder = "Radio195257/radio_playlist_586937_236164_195257";
                expander.folder = folder;

                // The expander reads files, titles, descriptions and types from parallel resource
                // arrays.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio195257_track_files,
                        R.array.Radio195257_track_titles, R.array.Radio195257_track_descriptions,
                        R.array.Radio195257_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                resourceExpander.shuffleMode = shuffleMode;

                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                // The built playlist is shown right away; refreshTrackList also creates the
                // adapter on this first call.
                playlist = resourceExpander.build();

                refreshTrackList();
            }
        }

        // Volume keys now change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up content ad

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, so rotation stays -1 in that case.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to use the toolbar theme's text colour until a swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog runs
     * before each showing and fills in the content.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Kept in a field so later preparation and state saving can reach the text and
                // scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag so a later save records the
                                // dialog as closed.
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
                        .create();

            case DOWNLOADING_TRACK_INFO_DIALOG:
            {
                // Cancelling the spinner cancels the fetch and removes the dialog so the next
                // request builds a fresh one; nothing happens if no task is running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Stop retrieving track info

                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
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
     * For the info dialog, fills each section from the trackInfo fields; for the spinner, starts
     * the metadata fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Each optional section hides its heading, divider and text when its value is null or
            // empty; the title falls back to the track_has_no_title string.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the dialog has been laid out; a
                        // saved offset of 240 is applied as scrollTo(0, 240).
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
                        // The early return skips nothing else; the description is the last section
                        // filled.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DOWNLOADING_TRACK_INFO_DIALOG)
        {
            // Live streams use StreamInfoTask unless the url matches lastBad7Html, assets use
            // AssetInfoTask on an opened file descriptor, and anything else uses RemoteInfoTask
            // with the uri.
            AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Get stream metadata unless the last attempt with this url failed

                    if (differsFromLastBad7Html(item.uri))
                    {
                        pendingTrackItem = item;
                        Radio195257StreamInfoCallback callback = new Radio195257StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // A skipped stream lookup goes straight to onTrackInfoReady with empty
                    // metadata, so the dialog shows only the title and description.
                    onTrackInfoReady(item, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = item;
                Radio195257TagInfoCallback callback = new Radio195257TagInfoCallback(this, item);
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // With folder "a" and uri "b.mp3" the asset path is "a/b.mp3"; a null or
                        // empty folder leaves the uri as the whole path.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the fetch state is cleared and the
                        // error runnable is posted to the UI thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Radio195257TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item to fetch, the missing-info runnable is posted instead.
            if (uiHandler != null)
            {
                uiHandler.post(new Radio195257TrackInfoMissingRunnable(this));
            }
        }
    }

    /**
     * May run off the UI thread, so task state is cleared at once and the dialog swap is posted:
     * the spinner is removed, the fields filled, the scroll reset to 0 and the info dialog shown.
     */
    void onTrackInfoReady(final AudioItem item, final StreamInfo metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DOWNLOADING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad7Html(item.uri);
                }
            });
        }
    }

    /**
     * Metadata counts only when non-null and not the StreamInfo.empty() object, compared by
     * identity; a song title is added after two line separators, so "Station" and "Song" give
     * "Station", a blank line, then "Song".
     */
    private void setTrackInfo(AudioItem item, StreamInfo metadata)
    {
        String shoutcastText;

        if ((metadata != null) && (metadata != StreamInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;

            // The trackInfoShoutcast text is built as five lines: online or offline by whether
            // status is non-zero, current and unique listeners, peak listeners, maximum listeners
            // and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so their sections stay hidden; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows share as a toolbar action with its icon, or removes it; keeps the refresh item only
     * when needRefreshAction is set, and starts its progress if that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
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
            // Remove "share" item

            menu.removeItem(R.id.share);
        }

        if (!needRefreshAction)
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshMenu();
            }
        }

        // The base class finishes the menu from the same inflater; the false argument is passed to
        // its three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handled items set processed; anything left unprocessed goes to the base class. The shuffle
     * items leave processed false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            // Playback state is saved before asking the manager to rebuild the playlist.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                processed = true;

                String eventName = getEventName();
                String activityType = getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
                // Inform user that we don't have a current track

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            // Share text comes, in order, from the service's now-playing text plus a shareable
            // uri, then our playlist's current item, then the station name.
            case R.id.share:
            {
                Intent intent = null;

                String messageText = "";

                // Return text currently playing: station name, url

                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ((nowPlayingTitle != null) && (nowPlayingTitle.length() > 0) && !nowPlayingTitle.equals(getString(R.string.no_track)))
                    {
                        messageText = getString(R.string.listening_to, nowPlayingTitle);
                    }

                    // Add url to message

                    AudioItem currentPlayerItem = audioService.getCurrentItem();
                    if ((currentPlayerItem != null) && currentPlayerItem.hasShareableUri())
                    {
                        if (messageText.length() > 0)
                        {
                            messageText = messageText + " ";
                        }

                        messageText = messageText + currentPlayerItem.uri;
                    }
                }
                else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    // Use the current item of our playlist

                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (messageText.length() == 0)
                {
                    // Just include the app name

                    String appName = StationNames.getName(this, stationIndex);
                    messageText = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);

                startActivity(intent);
                processed = true;
                break;
            }

            case R.id.stop:
                {
                    // Request that playback stops

                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    processed = true;
                }
                break;

        }

        if (!processed)
        {
            // Call through to default parent implementation

            if (super.onOptionsItemSelected(item))
            {
                processed = true;
            }
        }

        return processed;
    }

    /**
     * Builds "title (artist, album, year)" with absent parts left out, adds the uri when
     * shareable, and wraps it in listening_to. Title "Song", artist "A", year "1999" gives "Song
     * (A, 1999)"; with no title only the uri is used.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String nowPlayingText = "";

        // Gets text for now playing: title (artist, album, year), url

        if (currentItem != null)
        {
            String nowPlayingTitle = "";

            String title = currentItem.title;
            if ((title != null) && (title.length() > 0))
            {
                nowPlayingTitle = title;

                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                // If song has an artist, album, or year, add info to title
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingTitle = nowPlayingTitle + " (";
                    if (hasArtist)
                    {
                        nowPlayingTitle = nowPlayingTitle + artist;
                        if (hasAlbum)
                        {
                            nowPlayingTitle = nowPlayingTitle + ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlayingTitle = nowPlayingTitle + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlayingTitle = nowPlayingTitle + album;

                            if (hasYear)
                            {
                                nowPlayingTitle = nowPlayingTitle + ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                nowPlayingTitle = nowPlayingTitle + year;
                            }
                        }
                    }
                    nowPlayingTitle = nowPlayingTitle + ")";
                }

                // Allow sharing of this item?

                if (currentItem.hasShareableUri())
                {
                    // Yes, so include its url

                    if (nowPlayingTitle.length() > 0)
                    {
                        nowPlayingTitle = nowPlayingTitle + " ";
                    }

                    nowPlayingTitle = nowPlayingTitle + currentItem.uri;
                }

                nowPlayingText = nowPlayingTitle;
            }
            else
            {
                String url = currentItem.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlayingText = currentItem.uri;
                }
            }
        }

        // The wrapping applies in every case, including a null item, which passes an empty string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Saves dialog and menu state; the info dialog's scroll offset is read from the live view only
     * while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            // Save scroll position

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back from the write-settings screen: if access is now granted, the remembered request
     * continues to the storage-permission step; otherwise it is dropped. The result is always
     * passed on to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SET_WRITE_SETTINGS_RINGTONE)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1))
                {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound kinds used as permission request codes in
     * setSoundWithPermission; pendingSoundType holds the track index. Both pending fields are
     * cleared afterwards, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setSoundFromTrack(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Cancels any metadata fetch so its callback has no pending item to use, and drops the service
     * reference before the base class tears down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Only expandable playlists react: an EXPANDED status starts another expansion and a SAVED
     * status reloads the file with a one-day limit; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // Get playlist status

            PlaylistStatus playlistStatus = Radio195257_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(24 * 60 * 60 * 1000);        // 1 day
            }
        }
    }

    /**
     * Binds both services, registers the three receivers and refreshes the controls; onStop undoes
     * each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Bind the player service

        playerType = PodcastPreferences.getPlayerType(this);

        // The serviceBinding flag stops a second bind while the first one's callback has not yet
        // run.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent bindIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 travel with the bind intent.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // The cache service is bound whenever the cacheBound flag is false.
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers

        if (audioReceiver == null)
        {
            // One receiver covers player state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // The ringtone receiver listens for the set and error broadcasts.
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // The playlist receiver listens for the manager's loaded, not-loaded, saved, expanded
            // and error broadcasts.
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list scroll position and playback state each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        changingConfiguration = false;
    }

    /**
     * Saves an expandable playlist when the manager is neither saving nor expanding, then unbinds,
     * unregisters and stops the progress and blink loops, leaving the time text visible.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Call playlist manager to save playlist if necessary

        if (playlistExpandable && !Radio195257_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Un-bind the service if necessary

        if (serviceBound)
        {
            // Both binding flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers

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

        // Cached views are dropped so they are looked up again after the screen returns.
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Set up content ad

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A colour of -1 leaves the controls bar background unchanged; the text colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            this.toolbarColor = color;

            // Set background colour of media ctrl bar

            LinearLayout mediaControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsBar != null)
            {
                mediaControlsBar.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * For -1, uses the toolbar theme's text colour if the theme attribute resolves, otherwise
     * keeps the current colour; then tints the buttons, title and time. The secondary colour comes
     * from the theme's accent.
     */
    @SuppressWarnings("deprecation")
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            // Fallback to the toolbar theme's primary text color

            int resourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, resourceId);
                textColor = ThemeUtils.getTextColor(themedContext);
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }

        // The secondary colour defaults to the primary text colour and is replaced by the accent
        // when the toolbar theme resolves.
        secondaryTextColor = this.textColor;

        // Get color theme colors

        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            secondaryTextColor = ThemeUtils.getAccentColor(toolbarContext, this.textColor);
        }

        // Apply primary text color for corresponding views

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks a configuration change in progress; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        changingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * state name and current index, in this activity's private preferences.
     */
    private void savePlaybackState()
    {
        // Save UI item list index, playback state and index of playing track

        if (layoutManager != null)
        {
            // Save index of first visible UI item

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // pauses further.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the order to our playlist and to the service's playlist if there is one, stores its
     * name under PLAYLIST_MODE, and shows the message if it is not empty.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playerPlaylist;
        if (audioService != null)
        {
            playerPlaylist = audioService.getPlaylist();
        }
        else
        {
            playerPlaylist = null;
        }

        if (playerPlaylist != null)
        {
            playerPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: service first, then our playlist, then the REPEAT_MODE preference
     * and an optional toast.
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * The order is taken from PLAYLIST_MODE if stored, otherwise from our playlist, then the
     * service, and SEQUENTIAL when none of them exist.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        // The stored order is used first; the fallbacks below are only used without one

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", null);
            if (modeName != null)
            {
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }

            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Builds an empty playlist carrying folder, modes and owner class, hands it to the manager,
     * then asks the manager to expand it from the resource arrays and save it; PLAYLIST_EXPANDED
     * reports the result.
     */
    private void expandPlaylist()
    {
        // Instruct Playlist service to expand playlist

        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195257_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        String folder = "Radio195257/radio_playlist_586937_236164_195257";
        expander.folder = folder;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        expander.shuffleMode = shuffleMode;

        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Playlist playlist = expander.build();
        // The playlist is handed over through a static setter before the service is started, so
        // the manager can find it when it handles EXPAND.
        Radio195257_PlaylistManager.setCurrentPlaylist(playlist);

        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195257_track_files);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195257_track_titles);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195257_track_descriptions);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195257_track_types);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195257_playlist.json");
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Update menu item

        updateRefreshMenu();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its place. The track
     * index is carried over only when the service list is a different object but the same list as
     * the new one; a different list returns without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Carry the service's current track and state over to the new playlist, then hand it to the service

        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist playerList = audioService.getPlaylist();

            if (playerList != null)
            {
                Playlist.prepare();

                if (!playerList.isIdentical(playlist))
                {
                    if (!playerList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int playerIndex = playerList.getCurrentIndex();

                    // When the player's own index is -1 or points at a different item than the one
                    // playing, the playing item is looked up in the new list, first as an item and
                    // then by uri alone.
                    if ((playerIndex == -1) || !AudioItem.areSame(playerList.getItem(playerIndex), audioService.getCurrentItem()))
                    {
                        // Find the player item in the new playlist

                        AudioItem playerItem = audioService.getCurrentItem();
                        if (playerItem != null)
                        {
                            playerIndex = newPlaylist.indexOf(playerItem);
                            if (playerIndex == -1)
                            {
                                // Find item using URL only

                                playerIndex = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        }
                        else
                        {
                            playerIndex = -1;
                        }
                    }

                    // An index that is not valid in the new list leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(playerIndex))
                    {
                        newPlaylist.setCurrentIndex(playerIndex);
                    }
                }

                // Update playback state

                newPlaylist.playbackState = audioService.getState();
            }

            // With no playlist in the service, the new one is installed without carrying over an
            // index or state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved row,
     * then handles any pending autoplay.
     */
    private void refreshTrackList()
    {
        // Ensure list is initialized

        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The same activity is passed as context and as both callbacks.
            int layoutId = R.layout.audio_list_row_radio195257;

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            // Update the adapter (replace its current playlist)

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the index of the first visible item the last time we saved state

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay runs only when both the playlist and the service exist; otherwise its markers
        // stay set for onServiceConnected.
        if ((playlist != null) && (audioService != null))
        {
            // If indicated, attempt song play

            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts if the service is stopped, or if it is paused on a different
                // playlist. A pause on our own list is left as it is.
                if ( (audioService.isStopped()) ||
                        (audioService.isPaused() && !sameList) )
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit track or pending flag there is nothing to start.
                if (!autoPlayPending)
                {
                    return;
                }

                // Same rule as above, starting from track 0 and then clearing the flag.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat preferences live in a shared file named after the audio activity, unlike
     * the private preferences used for list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Moves our playlist to the index, then sends a play request only if the adapter returns an
     * item there and the service is bound; the playlist is reinstalled first so the index matches.
     */
    private void playTrackAt(int index)
    {
        // Play track at the selected index

        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            selectedItem = adapter.getItem(index);
        }

        if ((selectedItem != null) && (audioService != null))
        {
            // Always refresh our playlist in the player

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clear cached trackTitleView reference so the title is set again

            trackTitleView = null;

            // If the binding was lost, binding again with the play intent lets onServiceConnected
            // refresh the UI; otherwise it is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist, passing the maximum accepted age in
     * milliseconds; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        // Use service to load JSON file

        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.action.LOAD", null, this, Radio195257_PlaylistManager.class);

        // Set up parameters

        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195257_playlist.json");
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Start service

        startService(serviceIntent);
    }

    /**
     * The current playlist is handed to the manager before SAVE is sent, the same handoff used for
     * expansion.
     */
    private void savePlaylistFile()
    {
        // Save the playlist via playlist service

        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.action.SAVE", null, this, Radio195257_PlaylistManager.class);
        serviceIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195257_playlist.json");

        Radio195257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view, or records the request
     * until the menu is created.
     */
    private void updateRefreshMenu()
    {
        // refreshMenuItem might be null if onCreateOptionsMenu hasn't run yet

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else
        {
            // Options menu hasn't (yet) been created, so the progress will be shown as soon as
            // onCreateOptionsMenu sees that startProgressWhenReady is true

            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if there is one and drops any deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Before Android M there is no separate write-settings grant, so the check passes; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager is treated as a phone; otherwise any phone type other than NONE
     * counts.
     */
    private boolean isPhoneAvailable()
    {
        // Get telephony info

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // If device can make phone calls, set option to set ringtone

        boolean isPhoneAvailable = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return isPhoneAvailable;
    }

    /**
     * Records the request, then either sets the sound at once when storage permission is held, or
     * asks for it with the sound kind as the request code so onRequestPermissionsResult can finish
     * it.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // Storage permission and write settings permission must be acquired separately

        pendingRequestCode = requestCode;
        pendingSoundType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Check if we should show an explanation

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user and request the permission if they agree

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The positive button asks for storage permission using the remembered
                        // kind; any other button drops the request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Request the permission

                                ActivityCompat.requestPermissions(Radio195257.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // User declined, so clear values

                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User cancelled, so clear values

                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };

                // The rationale dialog is shown only when the platform says an explanation should
                // be given first.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

                // The callback method gets the result of the request.
            }
        }
        else
        {
            // Permission granted, set sound to user-selected audio track

            switch (requestCode)
            {
                // Kinds 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm
                // types; the pending fields are cleared once the sound is set.
                case 1:
                {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid non-live item, and a phone for
     * ringtones; then SetRingtoneService receives the item, folder and type and handles the file
     * in the background.
     */
    private void setSoundFromTrack(int trackIndex, int type)
    {
        // Get selected item, set it as ringtone

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // Have access to external storage

            if (playlist != null)
            {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null)
                {
                    // A live stream has no file to copy, so the user is told it cannot be used for
                    // this sound kind.
                    if (selectedItem.type.isLiveStream())
                    {
                        // Can't set radio stream URL as ringtone

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Device cannot make phone calls, can't set ringtone

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Copy file in background thread using intent service

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Radio195257.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio195257.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio195257.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name = null;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Asks the user to open the system write-settings page; the result returns to onActivityResult
     * under REQUEST_SET_WRITE_SETTINGS_RINGTONE, where the stored request continues.
     */
    private void requestWriteSettingsAccess(int requestCode, int trackIndex)
    {
        // Storage permission and write settings permission must be acquired separately

        pendingRequestCode = requestCode;
        pendingSoundType = trackIndex;

        // Ask user whether to grant access to settings

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Request the permission by starting settings activity

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings page open for this app only.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));

                        startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS_RINGTONE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // User declined, so clear values

                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // User cancelled, so clear values

                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * cancelling the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Ignores every broadcast unless the service is playing our playlist, then updates buttons,
     * blink, progress and title to match player state, position, text or error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check if player is playing our playlist

            if (!isPlayingOurPlaylist())
            {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                int presentationProfile = intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button, the new title and a steady "0:00" while
                    // loading.
                    case Preparing:

                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitleText(title);
                        }

                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title only when it holds real text, leaving the no_track
                    // placeholder in place.
                    case Stopped:

                        // Reset progress bar and elapsed time, and remove stream title if last text was from radio
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing refreshes through updatePlaybackUi, which also restarts the progress
                    // loop.
                    case Playing:

                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:

                        // Show paused state and blink track elapsed time
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update list visual state

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws the list so row indicators follow the player.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update playback position

                if (seekBar != null)
                {
                    // A missing position extra defaults to 0, shown as "0:00".
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Update playback track title

                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while stopped, real text replaces
                // an earlier real title with an empty one.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    // Player is stopped and last text is from an audio item: clear the text
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // Error messages are shown in place of the track title.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if ((errorMessage != null))
                {
                    setTrackTitleText(errorMessage);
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
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists the manager has loaded or expanded, starts an expansion when nothing
     * could be loaded, and stops the refresh progress after expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked before playlist is replaced, so the comparison is with the list the
                // service may already hold.
                boolean ourPlaylistWasSet = false;

                // Find out whether the audio service has no playlist or our playlist

                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    ourPlaylistWasSet = true;
                }

                SharedPreferences prefs = getPrefs();
                // Repeat comes from the stored REPEAT_MODE name, or OFF when none is stored.
                String repeatName = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = (repeatName != null) ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // Get loaded playlist

                Playlist durablePlaylist = Radio195257_PlaylistManager.getCurrentPlaylist();

                // Repeat is taken from the saved mode (OFF when none is saved) and shuffle reread
                // from getPlaybackOrder, whatever the loaded file held.
                if (durablePlaylist != null)
                {
                    playlist = durablePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncs the service first so it keeps its place, then redraws the list and
                    // saves the loaded playlist back through the manager.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylistFile();

                    if (ourPlaylistWasSet)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A player already paused on our list starts blinking, as onServiceConnected
                    // does.
                    if ((audioService != null) && (isPlayingOurPlaylist()))
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No loadable playlist

                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Unlike the loaded case, repeat is set to OFF here and no save is requested.
                boolean ourPlaylistWasSet = false;

                // Find out whether the audio service has no playlist or our playlist

                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    ourPlaylistWasSet = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // Get expanded playlist

                Playlist expandedPlaylist = Radio195257_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (ourPlaylistWasSet)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do when the playlist has been saved
            }
            else if ("com.renbelix.narodnamuzika.Radio195257.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expansion error stops the refresh progress; saving and loading errors
                // change nothing here.
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the refresh animation

                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for our playlist with the files on disk and the player state,
     * returning whether anything changed so the list is redrawn; activity must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio195257 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean cacheInfoChanged = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Read once per run; it gates whether queued downloads restart.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean ourPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list plays, an empty item is compared instead, so no row counts
                    // as playing.
                    AudioItem currentItem = ourPlaylistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked downloaded whose file is gone is marked not
                                // downloaded.
                                if (cacheItem.downloaded)
                                {
                                    // Check that downloaded file has not been deleted

                                    boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
                                    if (!hasFile)
                                    {
                                        // Update cached item status

                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheInfoChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check that downloaded file has not been deleted

                                    boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
                                    // A DOWNLOADED state with the file present gets its downloaded
                                    // flag; without the file it falls back to NONE.
                                    if (hasFile)
                                    {
                                        // We have the file: mark its download as complete

                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheInfoChanged = true;
                                }

                                // Restart queued downloads and stop stale playback states

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only while downloads are allowed and only for
                                // downloadable, non-live items. A PLAYING or STREAMING mark on any
                                // item that is not the current track of our playing list becomes
                                // STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Live streams and items that are not downloadable stay queued
                                    // without a download.
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream())
                                    {
                                        // Restart the download

                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!ourPlaylistIsPlaying || !isPlaying))
                                {
                                    // Playback has already stopped

                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheInfoChanged = true;
                                }
                            }

                            // Reflect the player state on the current item

                            if (ourPlaylistIsPlaying && isPlaying)
                            {
                                // The current row becomes STREAMING or PLAYING while the player
                                // runs, PAUSED when paused, and is left as it is otherwise.
                                CacheItem.CacheState playPauseState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playPauseState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playPauseState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    playPauseState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(uri, playPauseState);
                                cacheInfoChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no player bound, only downloaded flags are reconciled; rows needing no
                    // change continue, so cacheInfoChanged is set only after an update.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // Check that downloaded file has not been deleted

                                    boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
                                    if (hasFile)
                                    {
                                        continue;
                                    }

                                    // Update cached item status

                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    // Check that downloaded file has not been deleted

                                    boolean hasFile = activity.cachedFileExists(cacheItem.fileName);
                                    if (hasFile)
                                    {
                                        // We have the file: mark its download as complete

                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheInfoChanged = true;
                            }
                        }
                    }
                }
            }

            // The result is returned boxed as AsyncTask's Boolean.
            return new Boolean(cacheInfoChanged);
        }

        @Override
        protected void onPostExecute(Boolean cacheInfoChanged)
        {
            // Runs on the UI thread and redraws the list only when the run finished uncancelled
            // and something changed.
            if (!isCancelled() && cacheInfoChanged)
            {
                // Update display

                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
