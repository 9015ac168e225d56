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
 * The activity handles its own control-button clicks and also serves as the adapter's row-click
 * and context-menu listener; refreshPlaylistAdapter passes this same instance to PlaylistAdapter
 * three times.
 */
public class Radio194885 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Context menu groups
    private final static int GROUP_RINGTONE = 1;
    /**
     * Each group id is the MenuItem group, while the MenuItem id holds the row position, so
     * onContextItemSelected needs both values to know what to do and to which track.
     */
    private final static int GROUP_NOTIFICATION_SOUND = 2;
    private final static int GROUP_ALARM_SOUND = 3;
    private final static int GROUP_SHARE = 4;
    private final static int GROUP_TRACK_INFO = 6;

    /**
     * The cache groups are dispatched in onContextItemSelected like the others, and each one reads
     * the row position from the item id to find its AudioItem.
     */
    private final static int GROUP_CACHE_DOWNLOAD = 11;
    private final static int GROUP_CACHE_QUEUE = 12;
    private final static int GROUP_CACHE_CANCEL = 13;
    private final static int GROUP_CACHE_PLAY = 14;
    private final static int GROUP_CACHE_RESUME = 15;
    private final static int GROUP_CACHE_PAUSE = 16;
    private final static int GROUP_CACHE_STOP = 17;
    private final static int GROUP_CACHE_RESET = 18;
    private final static int GROUP_CACHE_DELETE = 19;

    /**
     * These values are used both as pendingSetType and as the request code passed to
     * ActivityCompat.requestPermissions, which lets onRequestPermissionsResult tell which kind of
     * sound was asked for.
     */
    final static int REQUEST_FILE_RINGTONE = 1;
    final static int REQUEST_FILE_NOTIFICATION = 2;
    final static int REQUEST_FILE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the parked
     * ringtone request when it sees this code.
     */
    final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The track-info fields hold what dialog 2 displays. onSaveInstanceState saves them and
     * onCreate restores them, so onPrepareDialog can fill the dialog again after the activity is
     * recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * -1 means no station has been chosen. onCreate replaces it with StationNames.getDefaultIndex,
     * and the station name is the fallback share text when no track text is available.
     */
    int stationIndex = -1;
    private int controlsBackgroundColor;

    /**
     * Both fields are -1 when no ringtone request is waiting. They keep the request alive while
     * the user answers a permission dialog or visits system settings, and every exit path of that
     * flow puts them back to -1.
     */
    private int pendingSetType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Mirrors the text last given to setTrackTitle, even when the view could not be found, so the
     * title can be restored from saved state.
     */
    private String  statusText;
    /**
     * Holds the uri of the last live stream whose info fetch returned null, so isNewHtml can skip
     * another fetch for the same stream. It is volatile, which makes a write visible across
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand.
     * It decides whether onCreate loads or builds the list, whether onRestart reloads, and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and after each use. It is only acted on together with a bound service
     * and a playlist, in onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Track whose info is being fetched for dialog 3. It is parcelled into the saved state, and a
     * non-null value after recreation tells onCreate to load the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, if any. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and the fetch listeners clear it when they finish.
     */
    TrackInfoTask trackInfoTask;
    private Playlist playlist;
    private CacheLoader bindingTask;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu starts the animation once the refresh item has been found.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item. onCreate sets it whenever the
     * playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * Null whenever the refresh item was removed or the menu is not yet built; start and stop of
     * the animation both check for null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A single Toast is reused so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Default tint and text color for the controls until applyThemeColors resolves a theme color
     * or the toolbar swatch supplies one.
     */
    private int textColor = 0xdfffffff;
    private int accentTextColor = 0xdfffffff;
    /**
     * audioServiceBound turns true only in onServiceConnected. bindRequested stops onStart from
     * calling bindService a second time while an earlier bind is still pending, and onStop resets
     * both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them, so a stale menu entry does nothing when its flag is
     * false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuShown = true;
    /**
     * Flipped on every blinker tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleBlinkOn = false;
    /**
     * Views are looked up lazily and dropped in onStop. refreshPlaybackUi sets the title only
     * while trackTitleView is null, so nulling it forces a fresh title on the next refresh.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Created on the thread that builds the activity; the info-fetch listeners post dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it refreshes the controls, then brings the activity's
     * playlist and the service's playlist in line before any auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the result is null-checked before
            // every use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            // After reconnecting to a service that is paused on this playlist, the blinking
            // current-time display is resumed.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance so both share one current index and state. If
            // the service holds nothing or an empty list, it gets the activity's list. A different
            // non-empty list on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the playlist the service is already playing
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter is pointed at the service's instance so row highlighting
                        // follows the index that the service moves.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over autoPlayFirst, and the
                // early return keeps both from starting playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The shared cache file is selected first, and only then is
     * mergeAndDeleteCache called with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194885_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // bindingTask is dropped together with the connection flag so nothing keeps using it
            // after the service goes away.
            bindingTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // With titleBlinkOn false at the start, the first tick hides the time view and the
                // second shows it again; onStop and several state changes make it visible
                // afterwards so it never stays hidden.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Once a second, copies the service position into the seek bar and the time text. It
     * reschedules itself only while the service reports playing, so pausing or stopping ends the
     * chain. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) { // is playing
                        // The next tick is posted on the seek bar when it exists and on the time
                        // view otherwise. refreshPlaybackUi and onStop remove callbacks from the
                        // time view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) { // is playing
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title and the fixed type "Radio" are the two values the base class gets for
        // analytics.
        return getString(R.string.Radio194885_activity_title);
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
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource, and the shared static
        // checker decides in isParentReachable whether one of them can be reached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the user comes back from the system write-settings screen. If writing is now
     * allowed and a request was parked, that request continues into the storage-permission step;
     * otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingSetType != -1 && pendingTrackIndex != -1) {
                        // setRingtoneWithPermission checks the storage permission next, so a
                        // ringtone needs both grants before SetRingtoneService is started.
                        setRingtoneWithPermission(pendingSetType, pendingTrackIndex);
                    }
                } else {
                    pendingSetType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play, pause and stop are sent to the service as intents and need
     * a bound service reference. Previous and next either go to the service or just move the list
     * selection, depending on whether the service is playing this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Start playback
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so the
                    // TRACK_INDEX extra refers to a position in this list and not in whatever list
                    // the service held before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current list position is sent, or 0 when there is no playlist.
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist it skips to the previous track itself.
                // Otherwise only the local current index moves, and the adapter redraws to show
                // the new selection without starting playback.
                if (isPlayingThisPlaylist()) {
                    // Skip to previous
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move to previous track in the list
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Skip to next
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move to next track in the list
                    if (playlist != null) {
                        // A next step caused by the user is marked as MANUAL for the playlist.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Shuffle is a two-state toggle: SEQUENTIAL goes to SHUFFLE, and any other mode
                // goes back to SEQUENTIAL.
                if (viewId == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                    // playlist or a null mode the current mode counts as OFF, so the first press
                    // selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
        }
    }

    /**
     * Dispatches a row's context-menu choice by group id. Each branch reads its AudioItem from the
     * playlist at the position carried in the item id, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        // The item id carries the row position, because onCreateItemContextMenu() adds every entry with
        // the position as its id. An id of -1 goes to the base class.
        int position = item.getItemId();
        switch (position) {
            case -1:
                processed = super.onContextItemSelected(item);
                break;
            default:
                Intent shareIntent;
                PendingIntent clickIntent;
                PendingIntent loadIntent;
                switch (item.getGroupId()) {
                    case GROUP_TRACK_INFO:
                        if (playlist != null) {
                            // Track info is shown in two steps. The item is parked in
                            // pendingTrackItem and progress dialog 3 is shown; onPrepareDialog for
                            // dialog 3 then starts the fetch, and its result opens dialog 2.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;
                    case GROUP_CACHE_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only downloadable items that are not live streams can be downloaded.
                            // The PendingIntent built here replays the track through AudioService
                            // once the download completes, because AUTOPLAY is true.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own IdGenerator request code.
                                // Intents that compare equal with the same request code would
                                // resolve to one shared PendingIntent and overwrite each other's
                                // extras.
                                int requestCode = IdGenerator.next();
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194885_PlaylistManager.getPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                                }

                                // A nested PendingIntent that loads the saved playlist file
                                // travels inside the play intent, so the playback request can
                                // carry the playlist load along with it.
                                Intent innerIntent = Radio194885_PlaylistManager.createLoadIntent(this, "Radio194885_playlist.json");
                                loadIntent = PendingIntent.getService(this, IdGenerator.next(), innerIntent, 0);
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                                clickIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (clickIntent != null) {
                                    // With a bound cache service the download is requested
                                    // directly. Otherwise the same request, with the autoplay
                                    // extras, goes to AudioCacheService as a DOWNLOAD intent,
                                    // which starts the service if needed.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, clickIntent);
                                    } else {
                                        Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", clickIntent);

                                        this.startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case GROUP_CACHE_QUEUE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Queueing uses the same eligibility rule as downloading but
                                    // requests no autoplay, and the unbound fallback sends
                                    // AUTOPLAY false.
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                        break;
                    case GROUP_CACHE_CANCEL:
                        if (playlist != null) {
                            // Cancelling is done only through a bound cache service; when it is
                            // not bound, nothing is sent.
                            if (audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                        }
                        break;
                    case GROUP_CACHE_DELETE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    // Deleting works with or without a binding: directly on the
                                    // bound service, or as a DELETE intent carrying the uri.
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case GROUP_CACHE_PLAY:
                    case GROUP_CACHE_RESUME:
                        // Play and resume are handled the same way: the row becomes the current
                        // index and a play intent goes to the service.
                        playTrack(position);

                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case GROUP_CACHE_PAUSE:
                        // Pause audio
                        if (audioService != null && playlist != null) {
                            // Pause and stop act only when the chosen row is the current item of
                            // the playlist the service is playing; for any other row the choice
                            // does nothing.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case GROUP_CACHE_STOP:
                        // Stop audio
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // Reset sets the cached playback progress for the row's uri to 0. If the row
                    // is the service's current item on this playlist, playback is stopped first.
                    // The list is redrawn only when something was reset, which in the other-row
                    // case needs a bound cache service.
                    case GROUP_CACHE_RESET:
                        // Reset audio
                        if (audioService != null && playlist != null) {
                            boolean update = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                update = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                    update = true;
                                }
                            }
                            if (update) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case GROUP_RINGTONE:
                        if (ringtoneAllowed) {
                            // Setting a sound takes two grants. canWriteSettings covers system
                            // settings on API 23 and later, and if that is missing the user is
                            // sent to system settings first, with the request parked until
                            // onActivityResult.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_FILE_RINGTONE, position);
                            } else {
                                requestWriteSettings(REQUEST_FILE_RINGTONE, position);
                            }
                        }
                        break;
                    case GROUP_NOTIFICATION_SOUND:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_FILE_NOTIFICATION, position);
                            } else {
                                requestWriteSettings(REQUEST_FILE_NOTIFICATION, position);
                            }
                        }
                        break;
                    case GROUP_ALARM_SOUND:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_FILE_ALARM_SOUND, position);
                            } else {
                                requestWriteSettings(REQUEST_FILE_ALARM_SOUND, position);
                            }
                        }
                        break;
                    // The shared text is built from the item's title, details and shareable uri.
                    // If it comes out empty, the station name is used instead, and the text goes
                    // out as a plain ACTION_SEND.
                    case GROUP_SHARE:
                        if (shareAllowed) {
                            shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String shareText = getNowPlayingText(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        processed = super.onContextItemSelected(item);
                        break;
                }
                break;
        }
        return processed;
    }

    /**
     * Runs in this order: base setup, control inflation, button wiring, list setup, default
     * station, restoring saved fields, reading the auto-play extra, and finally getting a playlist
     * either straight from resources or from the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194885_activity_title);

        // Replace placeholder in containing layout with updated one containing Radio controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The placeholder is replaced with the radio controls. With setInflatedId(View.NO_ID), the
        // inflated view keeps the id set in its own layout.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            // If the stub yields no view, the stub is hidden so the missing controls take up no
            // space.
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when not already held and then gets this activity as its
        // click listener; updatePlayPauseButtons later looks the same ids up again if needed.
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
        // setHasFixedSize lets RecyclerView skip a full relayout when only row contents change,
        // which fits the frequent notifyDataSetChanged calls.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Restore saved state
        boolean leavePlaylist = false;
        // Restores the fields that onSaveInstanceState wrote under the same keys. A parcelled
        // pendingTrackItem means an info fetch was interrupted, and that changes the load age
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                leavePlaylist = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again right away, before the audio service reconnects and
            // supplies its own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start; after recreation the intent has
        // already been handled.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the playlist manager is idle, an expandable playlist is loaded from its saved file
        // and a fixed playlist is built at once from the resource arrays. While it is busy, the
        // activity waits for its broadcast.
        if (!Radio194885_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194885_track_types, R.array.Radio194885_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 0 when the info dialog is open or a fetch was pending, and
                // otherwise one day: 24*60*60*1000 = 86,400,000 ms.
                long maxAge = (showingTrackInfo || leavePlaylist) ? 0 : 24*60*60*1000;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio194885/radio_playlist_586937_236164_194885";
                // Files, titles, descriptions and types are taken from parallel resource arrays,
                // so the element at index i of each array describes the same track.
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio194885_track_files, R.array.Radio194885_track_titles, R.array.Radio194885_track_descriptions, R.array.Radio194885_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from the saved preference, but repeat always starts OFF for a
                // playlist built here.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // If loading, leave it alone
            if (savedInstanceState == null) {
                // Both flags get the same value. After recreation they have already been restored
                // from saved state, so they are not recomputed.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194885_track_types, R.array.Radio194885_track_files);
            }
            if (Radio194885_PlaylistManager.isExpanding(this)) {
                // Called before the options menu exists, so startRefreshAnimation only sets
                // progressPending, and onCreateOptionsMenu starts the animation later.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display banner ad if appropriate
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme instead of a
        // supplied swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info is fetched, and dialog 2
     * shows the fetched info. Both are filled in onPrepareDialog, because created dialogs are
     * reused.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a new one and onPrepareDialog runs
                        // again for a new item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills its
                // fields each time dialog 2 is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo keeps onSaveInstanceState from recording an
                        // open dialog, so it is not shown again after recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                result = builder.create();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Builds the options menu. Share stays in the toolbar or is removed according to
     * shareMenuShown, and refresh is kept only when refreshNeeded. A refresh animation requested
     * earlier is started here, after refreshMenuItem has been found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Display or hide banner ad, if appropriate
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its listener does not show dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Returning false for an item hands it to the base class; the
     * shuffle items always do this after applying the mode, and the repeat items do it only when
     * there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before the list is rebuilt by
                // expansion, so refreshPlaylistAdapter can scroll back to the same row.
                savePlaybackState();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share current track
                String shareText = "";
                // The service's now-playing text is preferred when it has a current track. The
                // no-track placeholder is ignored, and the current item's shareable uri is
                // appended after one space.
                if (audioService != null &&
                        audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    // Without a current track on the service, the text is built from the list's
                    // current item, provided the list has a current index.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // The mode is set without a toast, and processed stays false, so the item also
                // goes to the base class.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                processed = false;
                break;
        }
        if (!processed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Leaving the foreground records the scroll position and playback state in the activity's own
     * preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills dialog 2 from the saved track fields. Each optional section has a heading,
                // a divider line and a text view, shown only when its value is non-empty and
                // hidden otherwise, so empty fields leave no blank rows.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) (trackInfoView.findViewById(R.id.title_text));
                    if (textView != null) {
                        // A missing or empty title is replaced with the no-title string, so the
                        // title row is always shown.
                        textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) (trackInfoView.findViewById(R.id.artist_text));
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(TextView.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) (trackInfoView.findViewById(R.id.album_text));
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(TextView.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) (trackInfoView.findViewById(R.id.year_text));
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(TextView.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(TextView.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) (trackInfoView.findViewById(R.id.description_text));
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(TextView.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(TextView.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Starts the fetch that dialog 3 waits for. Live streams fetch stream info unless
                // the uri last failed, assets are read through an asset file descriptor, and other
                // items are fetched remotely. Every path ends by removing dialog 3.
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        // A stream whose last fetch returned null is not fetched again;
                        // StreamInfo.empty() makes showTrackInfo show only the title and
                        // description.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final StreamInfo info) {
                                    if (info == null) {
                                        // A null result records the stream as failed, so the next
                                        // request for the same uri skips the network.
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamInfo info) {
                                // Listener for non-stream items. It clears the running task and
                                // parked item, then posts the dialog swap through the handler so
                                // it runs on the handler's thread whatever thread the callback
                                // uses.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(3);

                                            if (info != null) {
                                                String lineSeparator = System.getProperty("line.separator");
                                                // A song title from the file's metadata goes under
                                                // the item title after a blank line. For example,
                                                // "Track" and "Song" give "Track\n\nSong" where the
                                                // line separator is "\n".
                                                trackTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                                                trackShoutcast = "";
                                                trackArtist = "";
                                                trackAlbum = "";
                                                trackYear = "";
                                                trackDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            } else {
                                                showTrackInfo(item, null);
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist's folder when it has
                                // one. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still shows the item's
                                // own title and description through showTrackInfo with null info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no parked item, for example after a cancel, the progress dialog is
                    // removed instead of being left spinning.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pendingSetType passed to requestPermissions, so it picks the
     * RingtoneManager type. The parked request is cleared after every result, whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FILE_RINGTONE:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_FILE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_FILE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSetType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to the activity an expandable playlist is checked against the manager's stored
     * status: EXPANDED runs expansion again, and SAVED reloads the file if it is under one day old
     * (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio194885_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The parcelled item tells onCreate that a fetch was interrupted. The scroll offset is
        // read from the live dialog only while it is showing, and otherwise the last stored value
        // is written.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded so
     * repeated starts do not bind or register twice, and onStop undoes each one and resets its
     * guard.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is read each time the activity comes to the front.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed;
            // onServiceConnected then reconciles playlists.
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive message from AudioService about state changes
        if (audioServiceReceiver == null) {
            // The service's state, now-playing text, position, track and error broadcasts all go
            // to one receiver, which ignores them unless the service is playing this playlist.
            IntentFilter pauseFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            pauseFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            pauseFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            pauseFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            pauseFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            pauseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, pauseFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager arrive
            // here; loaded and expanded replace the playlist.
            IntentFilter playlistFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls from a service that may still be bound; on a first start it does
        // nothing until the connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, and any running cache sync is cancelled. Services are unbound, receivers
     * unregistered, the progress ticker and blinker stopped, and cached views dropped so later
     * lookups find fresh views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio194885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            // Stopping the blinker can leave the time view hidden, so it is made visible
            // explicitly.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means the swatch supplied none, and the controls keep their current
        // background; the text color is applied in either case.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlBackgroundContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBackgroundContainer != null) {
                controlBackgroundContainer.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Every entry is added with the row position as its item id, which onContextItemSelected reads
     * back. The ringtone entry also requires a phone, and an invalid position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Clears the fetch state at once, then on the handler's thread swaps progress dialog 3 for
     * info dialog 2, filled from the item and the stream info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // StreamInfo.empty() is compared by reference and treated like null: the
                    // dialog then shows only the title and description. A song title goes under
                    // the item title after a blank line. For example, "Station" and "Song" give
                    // "Station\n\nSong" on a platform whose line separator is "\n".
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // A non-zero status is shown as online and 0 as offline, followed by lines
                        // for current and unique listeners, peak listeners, max listeners and
                        // bitrate, each on its own line.
                        String metadataStatus = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackShoutcast = metadataStatus
                                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections for this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons, so callers switch on the button id; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Create dialog
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Builds the share text. An item without a title uses its uri. An item with a title gets its
     * artist, album and year in parentheses, for example title "A", artist "B", year "C" and no
     * album give "A (B, C)", plus the shareable uri after a space. The result is wrapped in the
     * listening_to string, and a null item gives listening_to with "".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String streamUrl = audioItem.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    result = audioItem.uri;
                }
            } else {
                String creator = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.year;

                boolean hasCreator = (creator != null && creator.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasCreator || hasAlbum || hasDate) {
                    title += " (";
                    if (hasCreator) {
                        title += creator;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            title += ", " + date;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasDate) {
                                title += ", " + date;
                            }
                        } else {
                            if (hasDate) {
                                title += date;
                            }
                        }
                    }
                    title += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                result = title;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * The play button is hidden and pause shown only while playing this playlist. If the service
     * plays another playlist, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) { // Update playback controls
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Update playback toggle button
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False unless the cache service is bound and the name is non-empty; otherwise it checks that
     * the file at the service's path for that name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives into
     * saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing. The reused toast is updated and shown again rather than
     * stacked.
     */
    private void showToast(String newDescription) {
        if (newDescription != null && newDescription.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(newDescription);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the primary text color from the toolbar theme; if no theme resolves, the
     * previous color stays. Any other value is used as given. The chosen color tints play, pause
     * and stop and colors the title and time texts.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // Set text color to theme primary text color, if a theme is specified
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // Set accent text color to toolbar theme text color, if a theme is specified
        accentTextColor = this.textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        // Apply correct primary text color
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        // Apply correct primary text color
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Parks the request, then needs external storage write permission. With permission the
     * matching SetRingtoneService type starts at once and the request is cleared. Otherwise the
     * permission is requested with the type as request code, after an explanation dialog when the
     * platform asks for one.
     */
    private void setRingtoneWithPermission(final int type, int index) {
        pendingSetType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the request. Negative, any
                                // other button and cancel all drop the parked request so it cannot
                                // fire later.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSetType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio194885.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSetType);
                                        break;
                                    default:
                                        pendingSetType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSetType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case REQUEST_FILE_ALARM_SOUND:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_FILE_NOTIFICATION:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_FILE_RINGTONE:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                default:
                    break;
            }
            pendingSetType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, because the default case ends with a throw.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneNameId;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneNameId = R.string.alarm_sound;
                break;
        }
        return getString(ringtoneNameId);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and a phone present for the ringtone type. Each failure shows its own toast. On
     * success the item, folder and type go to SetRingtoneService, which reports back through
     * broadcasts to SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int which, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(which)) ? playlist.getItem(which) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // Handle radio stream; cannot set as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track as current in the list, then sends a play intent with its index. Nothing is
     * sent without a service reference or when the adapter has no item at that index.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, which holds the same playlist instance, so the
        // index means the same thing to both.
        AudioItem audioItem = (adapter != null) ? adapter.getItem(which) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", which);

            startService(intent);
            // Dropping the view reference makes refreshPlaybackUi set the title again for the new
            // track.
            trackTitleView = null; // force lookup to acquire new view
            // If the connection flag is false while a service reference remains, the activity
            // binds again with the same play intent, and onServiceConnected then refreshes the UI.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file. The max age is in milliseconds,
     * and the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.action.LOAD", null, this, Radio194885_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194885_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.action.SAVE", null, this, Radio194885_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194885_playlist.json");
        // The list is handed over through the manager's static slot before the SAVE command,
        // because the intent carries only the file name.
        Radio194885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A base playlist with
     * path and modes goes into the static slot, and the array resource ids go into the intent. The
     * manager saves after expanding and announces PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {
        // The application context is used for this intent.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio194885_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio194885/radio_playlist_586937_236164_194885";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio194885_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194885_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194885_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194885_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194885_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194885_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows progress on the refresh item, or parks the request until the menu exists;
        // PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls back to the
     * row saved by savePlaybackState. It then runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Reset adapter data
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194885);
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // Reset position in list
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play never interrupts playing audio. It runs when the service is stopped,
                // or paused on a different playlist; a pause on this same playlist is left for the
                // user to resume.
                boolean mustReset = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && mustReset)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else {
                if (autoPlayFirst) {
                    boolean mustReset = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && mustReset)) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track position
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Hands a new list to the service while keeping its current track. If the service holds a
        // different, unrelated playlist, the method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Preserve position in playlist and replace list
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so list rows show the right
                // play or pause status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * App-wide preferences hold shuffle and repeat. They are separate from the activity's own
     * getPreferences file, which holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which can be different
     * objects, then commits it synchronously so the next getPlaylistMode reads it back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String description) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * A stored preference wins; then the activity's list; then the service; then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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

    /**
     * The service is told directly, the activity's list updated and the choice committed.
     * PLAYLIST_LOADED later reads REPEAT_MODE back, while expansion resets repeat to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Saves the first fully visible row as listIndex, with -1 for an empty or unlaid list stored
     * as 0, together with the playlist's state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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

    /**
     * Null gives false. Any other uri is new unless it equals the one that last failed, so while
     * lastBadHtml is null every non-null uri is new.
     */
    private boolean isNewHtml(String someHtml) {
        boolean result = (someHtml != null && !someHtml.equals(lastBadHtml));
        return result;
    }

    /**
     * True only with a bound service reference and a playlist that the service's list counts as
     * the same playlist. Most UI updates and every broadcast reaction depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static String getEventName() {
        // Always returns "radio_event": "Radio" lowercased plus "_event".
        String category = "Radio".toLowerCase();
        String event = category + "_event";
        return event;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no separate write-settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Parks the request and asks the user; the positive button opens the system screen for this
     * package's write-settings grant, and onActivityResult continues from there.
     */
    private void requestWriteSettings(int type, int index) {
        pendingSetType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSetType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingSetType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSetType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Without a TelephonyManager the device is treated as having a phone; only PHONE_TYPE_NONE
        // means no phone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show progress. Without the item, progressPending
     * is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. It sets the title only after a
     * view reset, shows the position, restarts the one-second ticker while playing, and updates
     * play and pause.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                setCurrentTimeText((progress != -1) ? TimeFormatter.format(progress) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) { // is playing
                    // Removing first keeps repeated refreshes from running two ticker chains at
                    // once.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts only while the service is playing this playlist. State changes update buttons,
         * seek bar, time and blinker; position changes move the seek bar; text changes set the
         * title; errors show their message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with valueOf, so it has to be one of the PlaybackState
                // names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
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
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Pausing keeps the time frozen and starts the blinker; Preparing, Playing and
                // Stopped stop it and make the time visible again.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    // The seek bar is looked up here if onStop dropped it, so a stop resets it to
                    // 0.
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
                    // After a stop, any title other than the no-track text is blanked.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows show play or pause icons, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter trackSelectionAdapter = recyclerView.getAdapter();
                if (trackSelectionAdapter != null) { // update play/pause icon
                    trackSelectionAdapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newProgress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newProgress);

                    // Update corresponding text representation
                    setCurrentTimeText(TimeFormatter.format(newProgress));
                } else {
                    // Update corresponding text representation
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Text that arrives after a stop is
                // blanked when the title already shows something other than no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If audio is stopped, make message blank
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Replaces the playlist when the manager loads or expands one, starts expansion when
         * nothing could be loaded, and stops the refresh animation when expansion ends or fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because afterwards the comparison would
                // be made against the new list.
                boolean sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                SharedPreferences preferences = getAppPreferences();
                String savedRepeat = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;
                // A loaded list gets the saved repeat mode, or OFF when none is saved; expansion
                // below always uses OFF.
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist sharedPlaylist = Radio194885_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    // The list just loaded is saved back through the manager.
                    savePlaylist();

                    if (sameList) {
                        // Set playlist for updating UI
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();

                    // If the service is paused on this playlist, the time display starts blinking
                    // again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand track list
                startPlaylistExpand();
            } else if ("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as a load, but repeat is reset to OFF and the list is not saved here,
                // because the expand request already asked the manager to save after expanding.
                boolean sameList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist sharedPlaylist = Radio194885_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistAdapter();

                    if (sameList) {
                        // Set playlist for updating UI
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio194885.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The local variable hides the statusText field; the extra is parsed with
                // PlaylistStatus.valueOf, and only ERROR_EXPANDING needs the refresh animation
                // stopped.
                String statusText = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // No-op
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings cache entries in line with the files on disk and with playback, on a background
     * thread. The activity field has to be set before execute, because doInBackground dereferences
     * it. The loop checks isCancelled before each item so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio194885 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Downloads allowed by the network state decide whether queued entries are handed
                // to the cache service again.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, nowPlaying is AudioItem.empty(),
                    // and the status updates below are also gated by playingThisList.
                    AudioItem nowPlaying = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemToSync = activity.playlist.getItem(i);
                        if (itemToSync != null) {
                            String itemUri = itemToSync.uri;
                            boolean playingThisItem = itemToSync.isSameAs(nowPlaying);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(itemUri);
                                if (item.downloaded) {
                                    // A cached entry keeps its downloaded flag only while the
                                    // cached file exists. In every other case the flag is cleared.
                                    if (!activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // While downloads are allowed, queued entries are handed to the cache
                                // service again. Live streams and non-downloadable items are never
                                // queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (itemToSync.isDownloadable() && !itemToSync.type.isLiveStream()) {
                                        // Download to cache
                                        activity.audioCacheService.enqueueDownload(itemToSync.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !playingThisItem)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache status follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service
                            // changes nothing.
                            if (playingThisList && playingThisItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemToSync = activity.playlist.getItem(i);
                        if (itemToSync != null) {
                            String itemUri = itemToSync.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(itemUri);
                                if (item.downloaded) {
                                    if (activity.isCachedFilePresent(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean cacheStatusChanged) {
            // The list is redrawn only when the sync changed an entry, it was not cancelled, and
            // the activity still has its list view.
            if (!isCancelled() && cacheStatusChanged.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
