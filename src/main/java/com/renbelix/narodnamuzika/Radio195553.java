/*
 * Runs a radio playlist screen. It binds to AudioService for playback and to AudioCacheService for
 * cached files, and keeps a RecyclerView, a title line, a time readout and play/pause buttons in
 * step with local broadcasts from those services and from Radio195553_PlaylistManager. The
 * playlist is either built straight from resource arrays in onCreate, or loaded or expanded by the
 * playlist manager service, whose broadcasts replace the playlist field and pass it to the audio
 * service when the two lists match. Service binding and receiver registration start in onStart and
 * are undone in onStop, so most UI updates depend on audioService being set between those calls.
 * Context menu actions cover a track info dialog, setting a track as ringtone, notification or
 * alarm sound behind permission prompts, sharing, and cache download or delete commands.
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

public class Radio195553 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs. Showing DIALOG_PROGRESS makes onPrepareDialog start the info
     * lookup for pendingInfoItem, and the lookup's result is then shown through DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2, DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Storage
     * permission requests use the sound type 1, 2 or 3 as their request code instead, so this
     * value must stay different from those three.
     */
    private static final int PERMISSION_REQUEST_CODE = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The string values are
     * what is stored, so renaming a value drops state saved under the old name.
     * KEY_PLAYLIST_EXPANDING carries refreshSpinning and KEY_GETTING_TRACK_INFO carries the
     * parcelable pendingInfoItem.
     */
    private static final String
        KEY_GETTING_TRACK_INFO = "GettingTrackInfo",
        KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo",
        KEY_LAST_BAD_HTML = "LastBad7Html",

        KEY_TRACK_INFO_TITLE = "TrackInfoTitle",
        KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum",
        KEY_TRACK_INFO_ARTIST = "TrackInfoArtist",
        KEY_TRACK_INFO_YEAR = "TrackInfoYear",
        KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast",
        KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription",

        KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY",
        KEY_PLAYLIST_EXPANDING = "StartProgressWhenActionReady",
        KEY_NEEDS_PLAYLIST_REFRESH = "NeedRefreshAction",
        KEY_PLAYLIST_EXPANDABLE_FLAG = "PlaylistIsExpandable",
        KEY_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Stays -1 until onCreate takes the default from StationNames. The share paths use it to name
     * the station when no track text can be built.
     */
    int stationIndex = -1;

    private int toolbarColor;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Hold the sound type (1 ringtone, 2 notification, 3 alarm, as mapped in
     * requestRingtonePermission) and the playlist position while permission dialogs and the
     * settings screen are in progress. -1 in both means nothing is pending, and every outcome path
     * resets them to -1.
     */
    private int pendingType = -1, pendingIndex = -1;

    /**
     * One Toast is reused by showToast, so toggling shuffle or repeat quickly replaces the message
     * text instead of queueing a new toast for each press.
     */
    private Toast toast = null;

    private SeekBar progressBar;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView titleText;
    private String statusText;
    private TextView timeText;
    /**
     * Flipped on each blink tick. It is not reset by stopBlinking, so the next blink run may start
     * from either phase.
     */
    private boolean timeBlinkOn = false;

    /**
     * The track info dialog's contents are kept in fields so that onPrepareDialog can fill the
     * inflated view and onSaveInstanceState can persist them across recreation. trackInfoScrollY
     * restores the description's scroll offset after layout.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * infoTask is the lookup in flight. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed. pendingInfoItem is the item being looked up, and it is saved to
     * the bundle so that a recreated activity treats the info dialog as still active.
     */
    TrackInfoTask infoTask;
    AudioItem pendingInfoItem;
    /**
     * A stream URL equal to this value skips the network lookup in onPrepareDialog. It is declared
     * volatile so that a write from another thread is visible to reads on the UI thread.
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * audioBound becomes true in onServiceConnected. bindPending stops onStart and playTrack from
     * issuing a second bindService while one is still outstanding. onStop clears both after
     * unbinding.
     */
    private boolean audioBound = false, bindPending = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheLink;
    private CacheSyncTask cacheSyncTask;

    /**
     * Gates for the context menu entries. As initialised, the ringtone, notification and alarm
     * entries are off and sharing is on. onCreateItemContextMenu and onContextItemSelected both
     * check these flags.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 for none. It is
     * consumed by whichever of onServiceConnected or refreshPlaylistView first runs with both a
     * playlist and a bound service. autoPlayPending asks for track 0 in the same way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set when a configuration change retains the instance, cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * playlistExpandable means the playlist comes from the manager service rather than straight
     * from resources. needsRefresh keeps the refresh menu item. refreshSpinning records that a
     * spinner was requested before the menu item existed.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created on the thread that constructs the activity, the main thread, so callbacks posted to
     * it from lookup tasks run where views and dialogs can be touched.
     */
    private final Handler uiHandler = new Handler();

    private Playlist playlist;

    /**
     * Connection for AudioService. On connect it stores the service, refreshes the controls and
     * decides whose playlist the service keeps. It then runs any pending autoplay, because
     * playTrack needs both the playlist and the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef. Later steps check audioService
            // for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            // Refreshes title, time and buttons right away when the service is already playing
            // this playlist, without waiting for the next broadcast.
            updatePlaybackUi();

            // onStop stops the blink, so a track that is still paused starts blinking again on
            // reconnect.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases. If the service has no tracks, it takes this playlist. If it holds an
            // equivalent list, the activity adopts the service's instance so both share one
            // current index and state, and the adapter is pointed at it. If it holds a different
            // list, that list is left alone so another screen's playback is not replaced.
            if (playlist != null && audioService != null) {
                Playlist otherList = audioService.getPlaylist();
                // Only take over the service's playlist when it is equivalent to this one
                if (otherList == null || otherList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(otherList)) {
                    playlist = otherList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(otherList);
                }

                // Autoplay runs only once the playlist exists. An explicit track index takes
                // priority over the plain pending flag, which plays index 0. Both are cleared so a
                // later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection  = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Connection for AudioCacheService. It does not check the service reference for null
            // before calling it.
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Runs on each bind. The service's current file is set first, then mergeAndDeleteCache
            // receives the name of this activity's own cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195553_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache link is dropped with the binding so it is not used after the service goes
            // away.
            cacheLink = null;
        }
    };

    // Toggles the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick alternates visibility. From timeBlinkOn false, the first tick makes the
            // time INVISIBLE and sets the flag to true, and the next tick shows it again. No tick
            // does anything while timeText is null.
            if (timeText != null) {
                timeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time once a second while playing. Each run reposts itself only if
     * the service still reports playing, so the chain stops on pause or stop, and updatePlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    // A position of -1 means the service has no position. The time then reads
                    // "0:00", while the bar is still given -1. Otherwise the position is
                    // formatted, for example 65000 goes through TimeFormatter.format.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Path without a seek bar: only the time text is updated, and the repost goes
                // through timeText.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeText.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts the track at the playlist's
                // current index, or 0 when there is no playlist. The same player type value is set
                // on the service and sent as an extra.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The command is built from the service's own action string and class, so
                    // startService delivers it to the running AudioService instead of a new
                    // component.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName(),
                        activityName = getActivityTitleForAnalytics();
                }
                return;
            }

            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }

            // When the service is playing this playlist, previous and next go through the service
            // so playback moves. Otherwise only the local cursor moves and the list is redrawn to
            // show the new current row.
            if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so one press switches between the
                // two states and persists the choice.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }

            if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // mode is read as OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service, registered in onStart and removed in
     * onStop. Broadcasts about any playlist other than this screen's are dropped before the action
     * is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                // PlaybackState.valueOf needs the extra to name a state constant exactly; a
                // missing or unknown name makes it throw.
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing: shows the new title, switches to the pause button and resets
                        // the time to 0 before audio arrives.
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped: clears progress and the title. A title already showing the "no
                        // track" text is kept.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        // Playing: updatePlaybackUi restarts the once-a-second progress chain.
                        updatePlaybackUi();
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

                // Redraw the playlist icons so this track can be updated if necessary
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position comes from the broadcast extra, defaulting to 0, and updates
                // both the bar and the time. Without a bar only the time changes.
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Indicate the current track
                String currentTrack = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the "no track" string. While the service is stopped,
                // any new text is blanked unless the title already reads "no track", which matches
                // how the Stopped case clears the title.
                if (currentTrack == null || currentTrack.length() == 0) {
                    currentTrack = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        currentTrack = "";
                }
                setTitleText(currentTrack);
            } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is matched by the filter but takes no action here. ERROR replaces
                // the title with the message when one is supplied.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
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
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The gate used by the receivers, buttons and updatePlaybackUi: true only when both exist and
     * the service's playlist is the same list as this one, judged by Playlist.isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Receives results from the playlist manager service. Loaded and expanded lists replace the
     * playlist field, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean replaceAudioServicePlaylist = false;

            if ("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced: the service gets the new
                // list only if it had none or was on this same list.
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    replaceAudioServicePlaylist = true;
                // Repeat mode is the saved one (OFF when none is saved), while the shuffle mode
                // comes from getPlaylistMode.
                String savedRepeat = getAudioPrefs().getString("REPEAT_MODE", null);
                // The saved name must match a RepeatMode constant for valueOf to succeed.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the loaded list through its static current-playlist slot
                // rather than through the intent.
                Playlist newPlaylist = Radio195553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters. The new list first takes the service's current track and
                    // state, then the adapter shows it, and only then is it saved back through the
                    // manager.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (replaceAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover rule as the loaded case. The expanded list always starts with
                // repeat OFF rather than the saved repeat mode.
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    replaceAudioServicePlaylist = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio195553_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (replaceAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist was delivered, so the spinner never outlives the
                // expansion broadcast.
                stopRefreshSpinner();
            } else if (!"com.renbelix.narodnamuzika.Radio195553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195553.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, stopping the spinner. Save and load
                // errors change nothing here. The status extra must name a PlaylistStatus
                // constant.
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to whatever playlist the service holds, even a
     * different one, then persists it with a synchronous commit. Menu callers pass null text, so
     * only the toggle button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist otherList =
                (audioService != null) ?
                        audioService.getPlaylist() : null;
        if (otherList != null)
            otherList.shuffleMode = mode;
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Repeat goes to the service through setRepeatMode, while the local playlist field is set
     * directly. The mode is persisted under REPEAT_MODE, which the playlist-loaded handler reads
     * back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences settings =
                getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Resolves the shuffle mode in this order: the saved preference, then this playlist, then the
     * service's mode, then SEQUENTIAL. For example, with nothing saved, no playlist and no
     * service, the result is SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions from the adapter are ignored. Any other position is played at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        String eventName = getAnalyticsEventName(),
            activityName = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, because setAsSound refuses ringtones on
            // devices without one.
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    private void setTitleText(String text) {
        // statusText keeps the latest text even when the view is missing, so it can be saved and
        // reapplied after recreation. The view is looked up lazily, which lets playTrack and
        // onStop clear it to force a fresh lookup.
        statusText = text;
        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setText(text);
    }

    private void setTimeText(String text) {
        if (timeText == null)
            timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setText(text);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service is on this playlist. In every other case
        // the play button shows.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void startBlinking() {
        // The timer drives the blink runnable, which hides and shows the time text.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking() {
        // Stopping also forces the time back to visible, so it is not left hidden mid-blink.
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily because onStop clears the field.
        if (progressBar == null)
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null)
            progressBar.setProgress(0);
        setTimeText("0:00");
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestRingtonePermission(int ringtoneType, int currentIndex) {
        // Second step of the sound-setting flow, reached once write-settings access is held. It
        // records the pending request, then either asks for storage permission, using the sound
        // type as the request code so onRequestPermissionsResult can map it back, or sets the
        // sound directly when the permission is already granted.
        pendingType = ringtoneType;
        pendingIndex = currentIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK starts the system request with pendingType. Negative
                // or cancel abandons the request and clears the pending state.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio195553.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Maps the menu's sound type to RingtoneManager types. Other values do nothing but
                // still clear the pending state.
                case 1:
                    setAsSound(currentIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(currentIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(currentIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void requestSettingsPermission(int ringtoneType, int currentIndex) {
        // Asks the user to open the system write-settings screen for this package.
        // onActivityResult picks up the result through PERMISSION_REQUEST_CODE and, if access was
        // granted, resumes with requestRingtonePermission using the saved pending values.
        pendingType = ringtoneType;
        pendingIndex = currentIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the settings screen to grant the permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app instead of the
                        // general list.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Turns a RingtoneManager type into its display name for error toasts. Any other value
        // throws IllegalArgumentException. setAsSound passes only the three types handled here.
        int typeNameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }

    private void showToast(String prompt) {
        // Null or empty prompts are ignored. Otherwise the shared toast gets the new text and is
        // shown again.
        if (prompt != null && prompt.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    private void setAsSound(int position, int currentRingtoneType) {
        // Checks in order that external storage is mounted, a playlist exists, the position holds
        // an item, the item is not a live stream, and that a ringtone is only set on a device with
        // a phone radio. The first failing check shows its own toast and stops. On success the
        // item, folder and type go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(currentRingtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && currentRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", currentRingtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(currentRingtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        // With no TelephonyManager the device is assumed to have phone service. Otherwise any
        // phone type other than PHONE_TYPE_NONE counts.
        boolean phoneService = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            phoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            phoneService = true;
        }
        return phoneService;
    }

    private void playTrack(int position) {
        // The local cursor moves even if nothing can be played, so the list still marks the chosen
        // row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. With no adapter, or no bound service, nothing is
        // started.
        AudioItem item = (null != adapter) ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Starts the track through a service command carrying the index. Clearing titleText
            // makes updatePlaybackUi fetch the now-playing title again, because it only sets the
            // title while that field is null.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(startIntent);
            titleText = null;
            // If the service is not yet bound, the same intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!audioBound) {
                bindPending = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this playlist. The title is set only when
        // titleText is null, meaning after playTrack, onStop or the first run, so broadcast text
        // is not overwritten on every call.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleText == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    // Removing first keeps repeated calls from starting parallel once-a-second
                    // chains.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Prepares a new playlist before it replaces the service's one. If the service list is a
        // different playlist, it returns early and the service keeps its own list. If it is the
        // same playlist but not identical, the new list's current index is pointed at the track
        // the service is playing. The service's state is then copied and the service receives the
        // new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // Make the new playlist point at the item the service is playing
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's index is trusted only while the item at that index is still
                    // the service's current item. For example, if index 3 now holds another track,
                    // the current item is searched for in the new list, first by item and then by
                    // URI, and -1 means it was not found.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found, or is out of range, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isNotLastBadHtml(String url) {
        // False for a null URL, so such streams skip the network lookup and show empty info.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean fileExistsInCache(String path) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service resolves.
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * live playback state. It returns true when any record changed, so onPostExecute redraws the
     * list. The loops stop early once the task is cancelled, which onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (playlist != null && cacheService != null) {
                // Read once per pass, so downloads are queued according to the network state at
                // the start of the pass.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Outside the service's own playlist, AudioItem.empty() is used as the
                    // comparison item for finding the current row.
                    AudioItem current = (isAudioPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            // Items unknown to the cache service skip reconciliation, but can
                            // still receive a playback status below.
                            if (cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
                                // Downloaded items must still have their file present
                                if (cacheItem.downloaded) {
                                    if (!fileExistsInCache(cacheItem.fileName)) {
                                        cacheService.setDownloaded(itemUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state but not flagged downloaded is
                                    // fixed either way: it is flagged downloaded if its file
                                    // exists, and otherwise reset to NONE.
                                    if (fileExistsInCache(cacheItem.fileName)) {
                                        cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed to the download queue only while downloads are allowed.
                                // Live streams and non-cacheable items stay queued.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isAudioPlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (isAudioPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    cacheService.setStatus(itemUrl,
                                        audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(itemUrl,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run. Items whose flag and
                    // file already agree are skipped, and every other cached item counts as
                    // changed.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    if (fileExistsInCache(cacheItem.fileName))
                                        continue;
                                    cacheService.setDownloaded(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (fileExistsInCache(cacheItem.fileName)) {
                                        cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install, so the runtime check only
        // runs on newer versions.
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            canWrite = android.provider.Settings.System.canWrite(this);
        return canWrite;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195553_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Back from the settings screen. If access is now granted and a request is pending,
            // the flow continues to the storage permission step. Otherwise the pending request is
            // dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestRingtonePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private SharedPreferences getAudioPrefs() {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE. They are separate from
        // getPreferences, which holds the list position and playback snapshot.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getAnalyticsEventName() {
        // Produces "radio_event".
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    private void applyThemeColor(int color) {
        // -1 means no color was supplied, so the text color of the toolbar theme is used. If that
        // theme attribute does not resolve, themeColor keeps its previous value. The accent is
        // derived from the same theme, falling back to themeColor.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
        }
        // Tints the play, pause and stop icons and colors the title and time text. Controls that
        // are not inflated are skipped.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(themeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(themeColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the resource arrays. A fresh
        // expander-built playlist is placed in the manager's static slot before the EXPAND command
        // is started, the command names the arrays and the JSON file, and the list is saved once
        // expanded. The PLAYLIST_EXPANDED broadcast then delivers the result and stops the
        // spinner.
        Intent refresh = new Intent("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio195553_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.path = "Radio195553/radio_playlist_586937_236164_195553";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio195553_PlaylistManager.setCurrentPlaylist(expander.build());
        refresh.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195553_track_files);
        refresh.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195553_track_titles);
        refresh.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195553_track_descriptions);
        refresh.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195553_track_types);
        refresh.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195553_playlist.json");
        refresh.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refresh);
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195553));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the previous position of the RecyclerView
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        // Restores the first visible row stored by savePlaybackState, or row 0 when none is saved.
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Apply any pending autoplay now that the playlist is available
        if (playlist != null && audioService != null) {
            // Autoplay starts only when it will not interrupt: the service is stopped, or paused
            // on a different list. For example, a service paused on this same list keeps its
            // paused track. The requested index is cleared either way, so it is not retried.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With no request pending, the method ends here and autoPlayPending stays false.
                if (!autoPlayPending)
                    return;
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist if it is not older than maxAgeMillis.
        // The caller's 86400000 is 24 hours. The answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent load = new Intent("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.action.LOAD", null, this,
                Radio195553_PlaylistManager.class);
        load.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195553_playlist.json");
        load.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    private void savePlaylist() {
        // The manager reads the list to save from its static slot, so the slot is set before the
        // SAVE command is started.
        Intent save = new Intent("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.action.SAVE", null, this,
                Radio195553_PlaylistManager.class);
        save.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195553_playlist.json");
        Radio195553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void startRefreshSpinner() {
        // If the refresh menu item exists, it is expanded now and nothing is left pending.
        // Otherwise the request is remembered in refreshSpinning, and onCreateOptionsMenu starts
        // the spinner once the item exists.
        boolean spinning;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spinning = false;
        } else {
            spinning = true;
        }
        refreshSpinning = spinning;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback snapshot each time the screen leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    private void savePlaybackState() {
        // Store the RecyclerView's first visible position and the current playback state
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0. The
            // playlist's state name and current index are written alongside, and commit writes
            // them synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case DIALOG_PROGRESS: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next lookup creates a new one with no stale state.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills the info view from the fields. A missing title shows a placeholder, and each
            // of the artist, album, year, stream and description sections, with its heading and
            // rule, is hidden when its text is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artist_heading = trackInfoView.findViewById(R.id.artist_heading),
                        artist_line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.GONE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading),
                        album_line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null)
                        album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null)
                        album_line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null)
                        album_heading.setVisibility(View.GONE);
                    if (album_line != null)
                        album_line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading),
                        year_line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null)
                        year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null)
                        year_line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null)
                        year_heading.setVisibility(View.GONE);
                    if (year_line != null)
                        year_line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading),
                        shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading),
                        description_line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null)
                        description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null)
                        description_line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scroll to the same virtual position we were at after we're laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Posted so the scroll runs after layout, when the ScrollView
                                // knows its content height.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if (description_heading != null)
                        description_heading.setVisibility(View.GONE);
                    if (description_line != null)
                        description_line.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Showing the progress dialog starts the lookup for pendingInfoItem. Live streams use
            // StreamInfoTask unless the URL matches lastBadHtml, in which case empty info is shown
            // at once. Other tracks use AssetInfoTask for bundled assets and RemoteInfoTask
            // otherwise.
            final AudioItem currItem = pendingInfoItem;
            if (currItem != null) {
                if (currItem.type.isLiveStream()) {
                    if (isNotLastBadHtml(currItem.uri)) {
                        pendingInfoItem = currItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                showTrackInfo(currItem, result);
                            }
                        });
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{currItem.uri});
                        return;
                    }
                    showTrackInfo(currItem, StreamInfo.empty());
                    return;
                }
                pendingInfoItem = currItem;
                // Result handler for file tracks. It clears the lookup state, takes the found
                // title or falls back to the item's own title, uses "" for artist, album and year
                // when there is no result, and shows the info dialog from the top.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo result) {
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_PROGRESS);
                        trackInfoTitle = (result != null && result.title != null && result.title.length() > 0) ?
                                result.title : currItem.title;
                        trackInfoArtist = (result != null) ? result.artist : "";
                        trackInfoAlbum = (result != null) ? result.album : "";
                        trackInfoYear = (result != null) ? result.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = currItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Non-stream track, either asset or remote
                if (currItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    infoTask = assetInfoTask;
                    try {
                        String assetPath = currItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets live under the playlist folder when one is set. For example,
                        // folder "radio" and URI "a.mp3" open "radio/a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + assetPath : assetPath;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is dropped and empty info is
                        // shown, posted to the handler so it runs after this prepare call returns.
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(currItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{currItem.uri});
                return;
            }
            // With nothing to look up, the progress dialog is removed on the next handler turn
            // instead of during its own preparation.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // Clears the lookup state at once. The dialog work is posted to uiHandler so it runs on
        // the thread that created the activity, whichever thread delivered the result.
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio195553.this.removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo result) {
        String shoutcastStatusString;
        // A reference comparison: only the very instance returned by StreamInfo.empty() counts as
        // "no data".
        if (result != null && result != StreamInfo.empty()) {
            // With stream data, the title becomes the item title, a blank line, and the song title
            // if there is one. The stream section is five lines: online or offline status from a
            // non-zero status, current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                    item.title + newline + newline + result.getSongTitle() : item.title;

            String statusString = getString((result.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            String listenersNowString = getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            String listenersPeakString = getString(R.string.metadata_peak_listeners,
                    result.peakListeners);
            String maxListenersString = getString(R.string.metadata_max_listeners,
                    result.maxListeners);
            String bitrateString = getString(R.string.metadata_bitrate,
                    result.bitrate);
            shoutcastStatusString = statusString + newline
                    + listenersNowString + newline
                    + listenersPeakString + newline
                    + maxListenersString + newline
                    + bitrateString;
        } else {
            trackInfoTitle = item.title;
            shoutcastStatusString = "";
        }
        // Stream items have no artist, album or year, so those sections are emptied and hidden by
        // onPrepareDialog.
        trackInfoShoutcast = shoutcastStatusString;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Fills the content ad container after the base class's delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info lookup so its callback does not show dialogs on a destroyed activity,
        // and drops the service reference.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Saves the list position before rebuilding, so refreshPlaylistView can scroll
                // back once the expansion arrives.
                savePlaybackState();
                expandPlaylist();

                String eventName = getAnalyticsEventName(),
                    activityName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // Share text, in order of preference: the service's now-playing text plus the
                // current item's URI when it can be shared, then text built from this playlist's
                // current item, then a "listening to" line naming the station.
                String messageText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to,
                                nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }
                        messageText = messageText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            boolean retValue = super.onOptionsItemSelected(item);
            if (retValue)
                return true;
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                // The info lookup starts when the progress dialog is prepared, so the item is
                // stored before the dialog is shown.
                AudioItem infoItem = playlist.getItem(index);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    pendingInfoItem = infoItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound types 1 to 3 go through write-settings access first and then the storage
            // permission, in that order, before setAsSound runs.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                // Shares the chosen row's text. A missing item or playlist shows a toast and falls
                // to the final return, which also reports the item as handled.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currItem = playlist.getItem(index);
                        if (currItem != null) {
                            String messageText = buildNowPlayingText(currItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11: {
                // Download for offline playback, then play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Two request codes come from IdGenerator.next(), so the load and play
                        // PendingIntents stay distinct and one does not replace the other.
                        int requestId = IdGenerator.next();
                        Playlist cacheList = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (cacheList != null)
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", cacheList.id);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio195553_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        Intent loadIntent = Radio195553_PlaylistManager.createLoadIntent(this, "Radio195553_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pendingPlay);
                            } else {
                                Intent download = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                download.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                download.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(download);
                            }
                            String eventName = getAnalyticsEventName(),
                                activityName = getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent means nothing can be queued, so an error is shown.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12:
                // Queue a download
                if (playlist != null) {
                    // Queues the download without playing, through the bound cache service when
                    // there is one and otherwise through a DOWNLOAD command with autoplay off.
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service. Without one the action falls through and
                // only the final return runs.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15: {
                // Both group ids play the row through playTrack.
                playTrack(index);
                String eventName = getAnalyticsEventName(),
                    activityName = getActivityTitleForAnalytics();
                return true;
            }
            case 16:
                // Pause and stop act only when the service is playing this playlist and the row is
                // playable, so rows of another list do not control the current playback.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Reset the playback progress of the track
                if (audioService != null && playlist != null) {
                    // Stops playback first when the service is on this list, so the reset position
                    // is not overwritten by the running track. Progress is stored per track URI in
                    // the cache service, and the list is redrawn to show it.
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the row's cached file, directly through the bound cache service or by
                // sending a DELETE command.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Known groups whose conditions failed still report the item as handled.
        return true;
    }

    private String buildNowPlayingText(AudioItem currItem) {
        // Formats an item as title plus up to three details in parentheses: album, artist and
        // year, comma separated, with missing ones skipped, then the URI when it can be shared.
        // For example "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". With no
        // title the URI alone is used. The text is always wrapped in the listening_to string.
        String messageText = "";
        if (currItem != null) {
            String formatString = currItem.title;
            if (formatString != null && formatString.length() > 0) {
                String album = currItem.album;
                String artist = currItem.artist;
                String description = currItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;

                if (hasAlbum || hasArtist || hasDescription) {
                    String details = formatString + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasDescription) {
                            details += ", " + description;
                        }
                    } else if (!hasArtist) {
                        if (hasDescription) {
                            details += description;
                        }
                    } else {
                        details += artist;
                        if (hasDescription) {
                            details += ", " + description;
                        }
                    }
                    formatString = details + ")";
                }
                if (currItem.hasShareableUri()) {
                    messageText = ((formatString.length() > 0) ? formatString + " " : formatString) + currItem.uri;
                } else {
                    messageText = formatString;
                }
            } else if (currItem.uri != null && currItem.uri.length() > 0) {
                messageText = currItem.uri;
            }
        }
        return getString(R.string.listening_to, messageText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, list and saved state, then obtains the playlist. If the manager is
        // still busy, onCreate waits for its broadcasts. Otherwise a manager-built list is loaded,
        // and a fixed list is built straight from resources.
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195553_activity_title);

        // The control bar is inflated from a ViewStub. Setting NO_ID keeps the stub's own id on
        // the inflated layout, which is how onToolbarSwatchReady finds it later.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list never changes its own size with its contents, which lets the RecyclerView skip
        // layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoActive;
        // Restores the info dialog state, the status text and the refresh flags. A saved pending
        // lookup counts as an active info dialog even if the dialog itself was not showing.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingInfoItem != null)
                trackInfoActive = true;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTitleText(statusText);

            refreshSpinning = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDING);
            needsRefresh = savedInstanceState.getBoolean(KEY_NEEDS_PLAYLIST_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE_FLAG);
        } else {
            trackInfoActive = false;
        }

        // The intent contains the autoplay track if it was present
        Intent lastIntent = getIntent();
        // Autoplay is read only on a fresh start. After recreation the extra would already have
        // been acted on.
        if (lastIntent != null && savedInstanceState == null) {
            autoPlayTrack = lastIntent.getIntExtra("AutoPlayTrack", -1);
            lastIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Radio195553_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists come from the manager and show a refresh item. A list is reloaded
            // if under 24 hours old, or unconditionally when an info dialog is being restored.
            playlistExpandable =
                    Playlist.isExpandable(this,
                    R.array.Radio195553_track_types,
                    R.array.Radio195553_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A max age of 0 always reloads
                loadPlaylistIfStale((!showingTrackInfo &&
                        !trackInfoActive) ? 86400000L : 0L);
            } else {
                // Fixed list: built synchronously from the four resource arrays, with the saved
                // shuffle mode and repeat OFF, then shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Radio195553/radio_playlist_586937_236164_195553";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio195553_track_files, R.array.Radio195553_track_titles,
                        R.array.Radio195553_track_descriptions, R.array.Radio195553_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is busy, these flags are recomputed only on a fresh start,
                // since after recreation they came from the bundle. An expansion still running
                // gets its spinner back.
                needsRefresh = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio195553_track_types,
                        R.array.Radio195553_track_files);
            }
            if (Radio195553_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The display rotation is recorded at creation.
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 requests the toolbar theme's text color until the toolbar swatch provides one.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to the screen refreshes manager-built lists according to the manager's last
        // status: EXPANDED is expanded again, and SAVED is reloaded if stale. Fixed lists need
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195553_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null)
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);

        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // Save the ScrollView's scroll position if it is visible
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDING, refreshSpinning);
        savedInstanceState.putBoolean(KEY_NEEDS_PLAYLIST_REFRESH, needsRefresh);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE_FLAG, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195553.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio195553_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeText != null)
            timeText.removeCallbacks(progressUpdater);
        titleText = null;
        progressBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        stopBlinking();
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, leaving the control bar's background unchanged. The text color is
        // applied either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base class installs and that onCreate later searches for
        // the controls and list.
        setContentView(R.layout.audio_main);
    }
}
