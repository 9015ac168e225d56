/*
 * Runs a playlist screen that lists audio items in a RecyclerView, controls playback through a
 * bound AudioService and keeps per-item cache state in step through a bound AudioCacheService.
 * onCreate builds the views and then either builds the playlist from resource arrays at once or
 * asks Radio194872_PlaylistManager to load or expand it. The manager answers by local broadcast,
 * and PlaylistManagerReceiver installs the result in the shared playlist field. onStart binds both
 * services and registers the three receivers, and onStop undoes all of it, so the service and
 * receiver fields only hold live objects between those two calls. AudioServiceReceiver mirrors
 * playback broadcasts into the buttons, elapsed time and title, but only while the service holds
 * this screen's playlist. Row context menus lead to track info dialogs, sharing, downloads and
 * setting a track as a ringtone, notification or alarm sound once the needed permissions are
 * granted.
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
 * Acts as the click listener for the control buttons and as both row listeners of PlaylistAdapter.
 * Row taps go to playTrack, and row menus are filled by onCreateItemContextMenu and then handled
 * by onContextItemSelected.
 */
public class Radio194872 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance, and isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * onCreate looks this up once. playTrack, the receivers and CacheSyncTask call getAdapter on
     * it directly, so it must be set before any row or service callback arrives.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from this, and refreshPlaylistAdapter
     * scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * This is the screen's playlist. It can be swapped for the service's own instance on connect,
     * or for the manager's instance when a load or expand finishes, so other code should not keep
     * an older reference to it.
     */
    private Playlist playlist;
    /**
     * This holds the result of Playlist.isExpandable on the track type and file arrays. When it is
     * true, the manager loads or expands the playlist, onStop saves it and onRestart refreshes it.
     * When it is false, onCreate builds the playlist straight from the resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. onStart checks both so that a bind still in flight is not repeated,
     * and onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * This is set from the binder on each connect and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds. Every use checks it for null.
     */
    private AudioService audioService;
    /**
     * cacheService and cacheBound follow cacheConnection. CacheSyncTask and the download menu
     * actions call the bound service directly when it is present, and otherwise start
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheLoader cacheLoader;
    /**
     * The three receivers are created and registered in onStart, and unregistered and set to null
     * in onStop. A null field is what tells onStart to register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task and drops it, so a pass running in the background ends at its next
     * loop check.
     */
    private CacheSyncTask cacheSyncTask;

    // views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * This is the last text given to setTrackTitle, kept even when the title view is absent. The
     * Stopped and now-playing handlers compare it with R.string.no_track, and it is saved across
     * recreation under StatusText.
     */
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * onStart overwrites this from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    // track info
    AudioItem pendingItem;
    /**
     * This is the info lookup in flight. The progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * This holds the uri of the last live stream whose lookup did not return a StreamInfo.
     * isDifferentFromLastBad then skips fetching that uri again, and empty info is shown instead.
     * The field is written from the lookup callback, and volatile makes that write visible to
     * other threads.
     */
    volatile String lastBadHtml;
    /**
     * trackInfoScrollY and the trackInfo strings below hold what the info dialog shows.
     * onPrepareDialog reads them, onSaveInstanceState stores them and onCreate restores them, so a
     * reopened dialog comes back with the same text and scroll offset.
     */
    int trackInfoScrollY;
    /**
     * This is the root view of the info dialog, inflated in onCreateDialog. onSaveInstanceState
     * reads the scroll offset from its scroll view.
     */
    View trackInfoView;
    /**
     * This is true while the info dialog is open. The dialog's OK button and cancel listener reset
     * it, and onPrepareDialog fills the fields only while it is set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // toolbar
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * This decides whether the options menu keeps the refresh item. It is set only for expandable
     * playlists.
     */
    private boolean refreshNeeded;

    /**
     * showToast creates this one Toast once and reuses it.
     */
    private Toast toast = null;

    /**
     * autoPlayTrack is a row index from the AutoPlayTrack extra, or -1 for none, and
     * autoPlayPending asks for the first row. Whichever of onServiceConnected and
     * refreshPlaylistAdapter first sees both a playlist and a service consumes and clears them, so
     * an autoplay request is acted on at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * onRetainCustomNonConfigurationInstance sets this and onPause clears it.
     */
    private boolean retainingInstance;
    /**
     * This is the background of the control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * Both colors start as ARGB white with 0xDF alpha until applyThemeColor replaces them.
     * accentColor is first set equal to textColor and then derived from the toolbar theme.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * This is an index into StationNames. onCreate sets it to the default when it is still -1, and
     * the share actions use it for their fallback text.
     */
    int stationIndex = -1;

    // User context menu actions
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * This decides whether the options menu shows the share item as an action or removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * pendingPermissionType and pendingTrackIndex carry a sound action across the rationale
     * dialog, the permission request and the write settings screen. Types 1, 2 and 3 mean
     * ringtone, notification and alarm, matching both the context menu groups and the permission
     * request codes, and -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * This flips on each blink tick. The tick shows the time when the flag is true and hides it
     * when false, so the time alternates.
     */
    private boolean blinkVisible = false;

    /**
     * The handler is created while the activity is being built, so it posts to that thread's
     * looper. The info lookups use it to touch dialogs from their callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * This holds the display rotation, read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * DIALOG_STREAM_TRACK_INFO is the result dialog for both streams and files. DIALOG_TRACK_INFO
     * is the progress dialog shown while a lookup runs, and preparing that dialog is what starts
     * the lookup.
     */
    final static int DIALOG_STREAM_TRACK_INFO = 2;
    final static int DIALOG_TRACK_INFO = 3;

    /**
     * On connect the controls are refreshed, and the time blinks again if this playlist is paused.
     * The two playlists are then reconciled: an empty service receives this playlist, and a
     * service that already holds the same playlist lends its instance, so both sides share one
     * current index. Any pending autoplay runs last, once the service holds the right playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName classname,
                final IBinder service) {
            // The binder exposes the service through serviceRef. The result can be null, and every
            // later step checks for that.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef
                    .get();
            // The service is marked bound before refreshControls runs. refreshControls itself
            // returns early unless this playlist is loaded in the service.
            serviceBound = true;
            refreshControls();
            // Paused playback starts blinking the time again after the screen comes back.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, receives this screen's
                    // playlist. Every time this screen installs a playlist, it also sets player
                    // type 3 and turns auto start off.
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    } else {
                        // Adopt the service's instance when it holds the same playlist
                        if (playlist.isSamePlaylist(audioPlaylist)) {
                            // From here on the screen and the service share one Playlist object,
                            // so a current index set on either side is seen by both. The adapter
                            // is switched too, so the rows draw from the same object. A different
                            // playlist in the service is left alone.
                            playlist = audioPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }
                    // An explicit track from the intent wins over the generic pending flag. Both
                    // are cleared so a later reconnect does not replay them. For example,
                    // AutoPlayTrack 3 plays row 3 and then sets autoPlayTrack back to -1.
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
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it is pointed at the shared audio_cache.dat file and given
     * this screen's own cache file name through mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName classname,
                final IBinder rawBinder) {
            final ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceRef
                    .get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio194872_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // cacheService keeps its last value, while cacheLoader is dropped.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * The elapsed time blinks while this playlist is paused. The timer is started on Paused and
     * stopped on Playing, Preparing, Stopped and in onStop. Each of those stops also forces the
     * time visible, so it never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggle visibility of the current time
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

    /**
     * This polls the service position once a second. It reschedules itself only while the service
     * reports playing, so polling ends by itself after a pause or stop. The seek bar is used as
     * the posting view when it exists, and the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The millisecond position goes straight into the seek bar progress and,
                    // through TimeFormatter, into the time text.
                    final int ms = audioService.getPosition();
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        // The value -1 is passed to the bar unchanged, and ProgressBar clamps
                        // progress into its range. The text shows 0:00.
                        seekBar.setProgress(ms);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        String event = getEventName();
        String name = getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
            final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // Ringtones require a device with telephony. The notification and alarm entries
                // have no such check.
                if (isPhoneCapable()) {
                    menu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The request is remembered, then one of three paths follows. If the platform suggests a
     * rationale, a dialog explains and asks. Otherwise the permission is requested directly, with
     * the type as the request code. If the permission is already held, the sound is applied at
     * once. The first two paths end in onRequestPermissionsResult, which reads the index back from
     * pendingTrackIndex.
     */
    private void requestStoragePermissionAndSet(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        int permission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog,
                                    final int which) {
                                // showConfirmDialog passes this listener for both buttons, so
                                // which tells OK from Cancel. Any answer other than OK clears the
                                // pending action.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio194872.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type);
            return;
        }
        // The permission is already held, so the type is mapped to its RingtoneManager constant.
        // Any other type does nothing.
        switch (type) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Only this path clears the pending values here. The request paths keep them for the
        // permission callback.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * This path is used where the app may not write system settings. After confirmation, the
     * system screen for this package opens with request code 50, and onActivityResult carries the
     * pending values on into the storage permission step. Cancelling or dismissing clears them.
     */
    private void requestWriteSettingsPermission(final int type,
            final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog,
                            final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The receiver listens for the ringtone service's success and error actions. It matches both
     * but changes nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * This handles replies from Radio194872_PlaylistManager. A successful load installs the saved
     * playlist, and a failed load falls back to expanding. A finished expansion installs the fresh
     * playlist and stops the refresh animation. An error stops the animation only when the
     * expansion itself failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist field is replaced. The service follows the
                // new instance when it has no playlist, or when it holds the same playlist as the
                // old screen instance. A service playing something else is not touched.
                boolean syncAudio = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    syncAudio = (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist));
                }
                SharedPreferences prefs = getPrefs();
                // The repeat mode comes from setRepeatMode's saved value. valueOf throws for a
                // name that is not a RepeatMode constant.
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeat != null
                        ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist loadedPlaylist = Radio194872_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist becomes the screen's playlist, with the saved repeat mode
                    // (OFF when none is saved) and shuffle taken from getPlaybackOrder. The service is synced before the
                    // adapter is redrawn so the rows show the carried-over current index.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist is written back right away, now carrying the repeat and
                    // shuffle modes just applied.
                    savePlaylist();
                    // syncAudio can only be true when audioService was non-null, so the calls
                    // below have a service to act on.
                    if (syncAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshControls();
                    // The time starts blinking if the newly installed playlist is paused in the
                    // service.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved playlist, so it is rebuilt from the resource arrays
                // instead. expandPlaylist also starts the refresh animation.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncAudio = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    syncAudio = (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist));
                }
                // An expanded playlist always starts with repeat off, unlike a loaded one, which
                // takes the saved repeat mode. It is not saved here, because expandPlaylist asks
                // the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                final Playlist loadedPlaylist = Radio194872_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (syncAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // This runs even when no playlist came back, so the animation always stops on this
                // reply.
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws on any
                // other name. Only ERROR_EXPANDING changes the screen, by stopping the refresh
                // animation that expandPlaylist started.
                final String status = intent
                        .getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * This mirrors playback broadcasts into the controls. Every message is dropped unless the
     * service holds this screen's playlist, so playback started elsewhere never changes these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // This playlist is not playing, so just ignore these messages
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and must name a PlaybackState constant, because
                // valueOf below rejects anything else.
                final String state = intent
                        .getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                int playerType = intent
                        .getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Playing stops the blink and forces the time visible, since the timer may
                    // have left it hidden.
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // A new track is being prepared, so the title takes the service's now-playing
                    // text and the progress and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is cleared, unless it already shows the no-track text,
                        // which is kept.
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int elapsedTime = intent.getIntExtra(
                            "com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    final String elapsed = TimeFormatter
                            .format(elapsedTime);
                    setCurrentTime(elapsed);
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label. Non-empty text is blanked while the
                // service is stopped, if the current title is anything other than that label. For
                // example, a stopped service that sends a station name while an old track title is
                // shown leaves the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message. Without a message the title
                // stays as it is.
                String message = intent
                        .getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * This background pass compares the cache service's entries for this playlist with the files
     * on disk and with live playback. It returns true when any entry was changed, so that
     * onPostExecute redraws the rows. The activity field must be set before execute, because every
     * read goes through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio194872 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(final Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // This is checked once per pass. Queued entries are enqueued again only when
                // downloads are allowed.
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // With the service present, the pass also corrects play status. Outside this
                    // playlist, each row is compared with AudioItem.empty(), and the current-item
                    // checks below are gated on playingThisPlaylist.
                    boolean playingThisPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = (playingThisPlaylist) ? (activity.audioService.getCurrentItem())
                            : (AudioItem.empty());
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on every row, so the cancel in onStop ends the
                    // pass between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(playingItem);
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cachedItem = activity.cacheService.
                                        getCacheItem(itemUri);
                                // A pinned entry is marked as not downloaded whenever its file is
                                // gone. A pinned entry whose file is present is left alone.
                                if (cachedItem.downloaded) {
                                    // Pinned item whose file went away
                                    if (!activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This uses the state read from cachedItem above. Queued items
                                // that are downloadable and not live are enqueued again when
                                // downloads are allowed. A PLAYING or STREAMING state on any row
                                // other than the one the service is playing is reset to STOPPED.
                                CacheItem.CacheState localStatus = cachedItem.state;
                                if (canDownload && localStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((localStatus == CacheItem.CacheState.PLAYING
                                        || localStatus == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // An item may not be in the cache yet, but still
                            // may be playing or paused
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run. A flagged entry whose file is
                    // gone loses its flag, and an unflagged DOWNLOADED entry is either flagged or
                    // reset to NONE. Entries that already match are skipped with continue and not
                    // counted as changed.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cachedItem = activity.cacheService.
                                        getCacheItem(itemUri);
                                if (cachedItem.downloaded) {
                                    if (activity.cachedFileExists(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(itemUri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
            // Changed is true if anything above conflicted with the contents of the cache
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * This returns false when the cache service is not bound or the name is null or empty.
     * Otherwise it checks the service's path for the name on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * This installs newPlaylist in the service. When the service holds a different instance of the
     * same playlist, the current track is carried over to the new instance first. Callers assign
     * the playlist field before calling, so isIdentical compares the service's playlist with the
     * new instance.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isIdentical(playlist)) {
                    // A different playlist in the service means nothing changes, not even the
                    // service's playlist.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the playing item over to the new playlist instance
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(
                                    audioPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found leaves the new playlist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service state is copied whenever the service has a playlist, so the rows can
                // show play status at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * This brings the controls in line with the service, and only acts when the service holds this
     * playlist. The title is rewritten only when trackTitleView is null, which is the case after
     * playTrack or onStop clears that field. While playing, polling is restarted, and removing the
     * callback first keeps just one poll scheduled.
     */
    private void refreshControls() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int ms = audioService.getPosition();
                if (ms != -1) {
                    String elapsed = TimeFormatter.format(ms);
                    setCurrentTime(elapsed);
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * When both buttons exist, exactly one of them is visible. Pause shows only while the service
     * is playing this playlist, and play shows in every other case. The buttons are looked up
     * lazily.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean playingThis = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This stores three values in the activity's private preferences: the first fully visible row
     * (0 when there is none), the playlist's playback state name and its current index.
     * refreshPlaylistAdapter scrolls back to listIndex. Nothing is saved before layoutManager
     * exists, and commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This is true when the service's playlist is the same playlist as this screen's, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * The shuffle mode is taken from the first source that has one: the saved PLAYLIST_MODE, then
     * the screen playlist's mode, then the service's mode, then SEQUENTIAL. An unknown saved name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        // Returns the current shuffle mode.
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * One named preferences file holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity preferences that savePlaybackState uses.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode is set on both the screen playlist and the service playlist, then persisted
     * so that getPlaybackOrder returns it next time. A null or empty message, which the options
     * menu passes, shows no toast.
     */
    private void setPlaybackOrder(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This works like setPlaybackOrder, except that the service is told through setRepeatMode
     * instead of having its playlist field written.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * This attaches the playlist to the list, creating the adapter on first use, then scrolls to
     * the saved row. When the service is connected it also consumes any autoplay request. A row
     * plays only if the service is stopped, or paused on another playlist, so playback already
     * running here is not interrupted. Without a service the request waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio194872));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The condition reads as stopped, or paused and on another playlist. For example,
                // if the service is paused on this very playlist, AutoPlayTrack 2 is cleared
                // without playing.
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // There is no autoplay request at all.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * This moves the current index and starts the service's play action for that row, after
     * installing this playlist in the service. It needs a row from the adapter and a connected
     * service; otherwise only the index moves. If the service is not bound yet, it is bound with
     * the same intent, and the controls refresh later in onServiceConnected.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            // Start playing the track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting the field to null makes the next refreshControls look the view up and write
            // the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            refreshControls();
        }
    }

    /**
     * The checks run in this order: storage mounted, a playlist present, a valid row, not a live
     * stream, and for ringtones a phone-capable device. Each failure shows a toast. The work
     * itself goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type, and SetRingtoneReceiver listens for its actions.
     */
    private void setAsRingtone(final int index, final int type) {
        // If external storage is not mounted, notify the user
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than ringtone,
                        // notification or alarm. Those three are the only types callers pass.
                        Toast.makeText(this, this.getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneCapable()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * A null TelephonyManager counts as phone capable. Only PHONE_TYPE_NONE counts as not.
     */
    private boolean isPhoneCapable() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * This collapses the refresh action view and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * This expands the refresh item's action view. If the menu item does not exist yet, the
     * request is deferred through progressWhenReady.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * This maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int nameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Below API level M no runtime grant is involved, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The time view is found lazily. A layout without it simply drops the text.
     */
    private void setCurrentTime(final String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * The text is recorded in statusText even when no view exists, and is then shown.
     */
    private void setTrackTitle(final String station) {
        statusText = station;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(station);
        }
    }

    /**
     * This asks the manager service to rebuild the playlist from the resource arrays and save it
     * afterwards. A new playlist built from the expander settings is placed in the manager's
     * current slot first, with shuffle from getPlaybackOrder and repeat off. The outcome arrives
     * in PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio194872.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194872_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194872/radio_playlist_586937_236164_194872";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass()
                .getName();
        Radio194872_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194872_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194872_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194872_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194872_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194872_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // This starts the refresh animation, which the receiver stops.
        updateRefreshMenu();
    }

    /**
     * This places the screen's playlist in the manager's current slot and asks the manager to save
     * it to Radio194872_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio194872.PlaylistManager.action.SAVE", null, this,
                Radio194872_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194872_playlist.json");
        Radio194872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * This asks the manager to read Radio194872_playlist.json and passes the age limit along.
     * Callers use either 24 hours (86,400,000 ms) or 0. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio194872.PlaylistManager.action.LOAD", null, this,
                Radio194872_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194872_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * A color of -1 means the text color is taken from the toolbar theme, when that attribute
     * resolves. Any other value is used directly. The accent color starts as the text color and is
     * derived from the theme when one exists. The play, pause and stop icons and the title and
     * time texts are then tinted with the text color.
     */
    private void applyThemeColor(final int color) {
        // Without an explicit color, take the text color from the toolbar theme
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = color;
        }

        accentColor = textColor;
        int theme = ThemeUtils
                .resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView imageView = null;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = null;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This handles the control bar buttons. Play starts the service at the playlist's current
     * index, or 0 without a playlist. Previous and next go to the service when it holds this
     * playlist; otherwise they only move the screen playlist's index and redraw. The shuffle and
     * repeat indicators toggle their mode, persist it and show a toast.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String event = getEventName();
                    String activity = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Only SEQUENTIAL switches to SHUFFLE. Any other mode switches back to SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. No playlist,
                // or no mode set, counts as OFF.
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

    /**
     * The list position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(
            final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One click listener serves both buttons, so it must branch on which. Dismissing the dialog
     * without a button calls the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener confirmListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, confirmListener)
                .setNegativeButton(R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * This gives radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194872_activity_title);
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
        // This delegates to the shared static checker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The content ad is loaded into contentAdLayout after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager
                .loadContentAd(
                        this,
                        (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged. The title color goes to
     * applyThemeColor, where -1 again means the theme's color is used.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor,
            final int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleColor);
    }

    /**
     * This refreshes an expandable playlist when the screen returns. If the manager last expanded
     * it, it is expanded again. If the manager last saved it, it is reloaded with a 24 hour age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194872_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This is the result from the write settings screen, started with request code 50. If writing
     * is now allowed and an action is pending, the flow continues to the storage permission step;
     * otherwise the pending action is dropped. canWriteSettings decides, not the result code.
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType,
                            pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This inflates the control bar, wires the buttons and the list, and restores track info and
     * toolbar state after recreation. On a fresh start it also reads the autoplay extra. The
     * playlist then comes from the manager when it is expandable, from the resource arrays when it
     * is not, or from a later manager broadcast when the manager is already busy. Services are
     * bound in onStart, not here.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(R.string.Radio194872_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub takes the radio control bar layout before it is inflated.
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps its own layout id instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
                stub.setVisibility(View.GONE);
        }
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
        // setHasFixedSize tells RecyclerView that content changes do not change its size.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean restoredTrackInfo = false;
        // This restores what onSaveInstanceState wrote. restoredTrackInfo becomes true if the info
        // dialog was open or a lookup was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                    "StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the screen does not
        // replay it.
        if (null != intent && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }
        autoPlayPending = false;

        // The manager is idle, so the source is decided now. Expandable playlists are loaded with
        // a 24 hour age limit, or with 0 while track info is being restored. Other playlists are
        // built synchronously from the resource arrays and shown at once.
        if (!Radio194872_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194872_track_types,
                    R.array.Radio194872_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? (24 * 60 * 60
                        * 1000)
                        : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.path = "Radio194872/radio_playlist_586937_236164_194872";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio194872_track_files,
                        R.array.Radio194872_track_titles,
                        R.array.Radio194872_track_descriptions,
                        R.array.Radio194872_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass()
                        .getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist is still being loaded by the playlist manager
            if (savedInstanceState == null) {
                // On a fresh start the flag is computed here; after recreation the restored value
                // is kept. In both cases the manager's coming broadcast installs the playlist.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194872_track_types,
                        R.array.Radio194872_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The refresh animation is shown for an expansion that is already running.
            if (Radio194872_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }
        // The hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager supplies the rotation recorded in lastRotation.
        Display display = ((WindowManager) getSystemService("window"))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColor(-1);
    }

    /**
     * This binds the audio service with player type 3 unless it is bound or binding, and binds the
     * cache service unless it is bound. It then registers any missing receivers with the local
     * broadcast manager and refreshes the controls. Binding completes asynchronously, so
     * refreshControls here only acts when audioService is still set from an earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound) && !(serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only inside the connection callback.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // All three receivers use the local broadcast manager, so only broadcasts sent through it
        // within this app arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver, filter);
            }
        }
        refreshControls();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This flags a configuration change in progress, and onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * This tears down what onStart set up. An expandable playlist is saved first, unless the
     * manager is already saving or expanding. The running cache pass is cancelled, bound services
     * are unbound and the receivers are unregistered. Polling and blinking stop with the time left
     * visible, and the title and seek bar fields are set to null so they are looked up again on
     * return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio194872_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    /**
     * Any info lookup still in flight is cancelled, and the service reference that onStop leaves
     * in place is dropped.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The item id is the row index and the group id is the action, as set up in
     * onCreateItemContextMenu; -1 or an unknown group goes to the superclass. Group 6 opens the
     * progress dialog, and preparing that dialog starts the lookup for pendingItem. A case that
     * breaks out of the switch still returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(
            final MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // The sound actions need write settings access first and storage permission second.
            // Each step may show system UI and continues through the pending fields.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            // The row's description is shared as plain text. An empty description falls back to a
            // listening-to line naming the station.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download and play: the play request is wrapped in a PendingIntent with a fresh
            // request code, so an earlier matching PendingIntent is not returned in its place. A
            // second PendingIntent that can reload Radio194872_playlist.json goes along with it.
            // The bound cache service receives both directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY set carries them. Live streams and items that cannot be downloaded fall
            // through.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        Intent intent = new Intent(
                                "com.renbelix.narodnamuzika.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio194872_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio194872_PlaylistManager
                                .createLoadIntent(this, "Radio194872_playlist.json");
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (pending != null) {
                            if (cacheService != null) {
                                // If service is already bound, send the message direct
                                cacheService.download(audioItem.uri,
                                        false, true, pending);
                            } else {
                                // Otherwise start the cache service to download and play
                                Intent downloadIntent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(downloadIntent);
                            }
                            String event = getEventName();
                            String source = getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // This only queues the download, either directly or through a DOWNLOAD intent with
            // AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // If service is already bound, send the message direct
                            cacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY",
                                false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(index);
                String event = getEventName();
                String source = getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause, like stop below, acts only when the row is the service's current track in
                // this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 18:
                // The saved progress for the row is reset to 0. If the row is the current track of
                // this playlist, playback is stopped first. Otherwise only the cache progress
                // changes, and only when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // This deletes the cached file, either directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // If service is already bound, send the
                            // message direct
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * This inflates the menu, then either forces share to show as an action or removes it. Refresh
     * is kept only when refreshNeeded is set, and a deferred refresh animation is replayed. The
     * extra false argument goes to the superclass's three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(
            final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(
            final MenuItem item) {
        // Shuffle changes leave result false, so the superclass still sees those items. Repeat
        // changes need a playlist. Refresh saves the list state before asking for a new expansion.
        // Anything unhandled goes to the superclass.
        boolean result = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffleMode, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffleMode, null);
                result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            // Share text prefers the service's now-playing text plus the URI of a remote item. If
            // the service has no current track it falls back to describeItem of the current row,
            // and then to the station named by stationIndex.
            case R.id.share: {
                    String text = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null) {
                            if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, title);
                            }
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.hasShareableUri()) {
                                if (text.length() > 0)
                                    text += " ";
                                text += audioItem.uri;
                            }
                        }
                    } else {
                        if (playlist != null) {
                            if (playlist.getCurrentIndex() != -1) {
                                AudioItem currentItem = playlist.getCurrentItem();
                                text = describeItem(currentItem);
                            }
                        }
                    }
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    result = true;
                }
                break;
            // This always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String event = getEventName();
                String screen = getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        if (!result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * This builds title (artist, album, year) with empty parts left out, adds the uri for
     * shareable items, and falls back to the bare uri when there is no title. The result is always
     * wrapped in the listening_to string. For example, title Song with no artist, album A and year
     * 1999 gives Song (A, 1999) inside that string.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.hasShareableUri()) {
                    // Append the link for remote items
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                description = title;
            } else {
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * The scroll offset is written only while the info dialog is showing. Otherwise the key is
     * left out, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * This creates the two managed dialogs. The info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and both its OK button and cancel
     * reset showingTrackInfo. Cancelling the progress dialog aborts the running lookup and removes
     * the dialog, so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_STREAM_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // When no task is running, cancelling only dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO);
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

    /**
     * This runs every time a managed dialog is shown. For the info dialog, it writes each text
     * section and hides the heading, line and text of any empty one. For the progress dialog, it
     * starts the lookup that will replace it.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_STREAM_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView view = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        if (view != null) {
                            if (trackInfoTitle != null
                                    && trackInfoTitle.length() > 0) {
                                view.setText(trackInfoTitle);
                            } else {
                                view.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        // The artist, album, year, shoutcast and description sections follow one
                        // pattern. The heading, line and text are visible with the value, or all
                        // gone when the value is null or empty.
                        View divider = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        view = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        if (trackInfoArtist != null
                                && trackInfoArtist.length() > 0) {
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        divider = trackInfoView
                                .findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        view = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if (trackInfoAlbum != null
                                && trackInfoAlbum.length() > 0) {
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        divider = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        view = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        divider = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        divider = trackInfoView
                                .findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        view = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted, so the restored offset is applied
                                    // after the view has laid out the new text.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0,
                                                   trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // The lookup for pendingItem is chosen by item type. Live streams use StreamInfoTask
            // unless the uri failed last time. Asset items read the packaged file through
            // AssetInfoTask, and everything else uses RemoteInfoTask. Each path ends by swapping
            // the progress dialog for the info dialog, except a failed asset open, which only
            // removes the progress dialog.
            case DIALOG_TRACK_INFO: {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            // Fetch the stream's status information
                            this.pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(
                                    new TrackInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(final StreamInfo result) {
                                            // A null result fails this test. The uri is then
                                            // remembered as bad and empty info is shown.
                                            if (result instanceof StreamInfo) {
                                                showStreamInfo(item, result);
                                            } else {
                                                lastBadHtml = item.uri;
                                                showStreamInfo(item, StreamInfo.empty());
                                            }
                                        }
                                    });
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                            return;
                        }
                        // This uri failed last time, so empty info is shown without fetching
                        // again.
                        showStreamInfo(item, StreamInfo.empty());
                        return;
                    }
                    this.pendingItem = item;
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo result) {
                            // The callback may arrive on the task's thread, so the dialog work is
                            // posted to the handler.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO);
                                        infoTask = null;
                                        pendingItem = null;
                                        // A missing result falls back to the tags of the item
                                        // itself. The description always comes from the item.
                                        trackInfoTitle = result != null ? result.title : item.title;
                                        trackInfoArtist = result != null ? result.artist : item.artist;
                                        trackInfoAlbum = result != null ? result.album : item.album;
                                        trackInfoYear = result != null ? result.year : item.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_STREAM_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened as file descriptors. If openFd cannot open the path that
                    // way, for example for a compressed or absent asset, it throws IOException,
                    // and the progress dialog is removed with no info shown.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder. For example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3", and a null or
                            // empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                    return;
                }
                // There is nothing to look up. The removal is posted to the handler, so it runs
                // after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * This returns false for a null url, so a stream without a uri is never fetched.
     */
    private boolean isDifferentFromLastBad(final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * The lookup state is cleared at once. Then, on the handler's thread, the progress dialog is
     * swapped for the info dialog filled from info.
     */
    private void showStreamInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO);
                    fillStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_STREAM_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With real data, the title becomes the item title, a blank line and the song title. For
     * example, item title Radio X with song Tune gives Radio X, an empty line, then Tune. The
     * shoutcast section lists status, listeners, peak, maximum and bitrate, one per line. A status
     * of 0 shows as offline and anything else as online. Artist, album and year are always
     * cleared, and the description always comes from the item.
     */
    private void fillStreamInfo(final AudioItem item, final StreamInfo info) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference, so only that exact object means no data.
        if (info != null && info != StreamInfo.empty()) {
            String endLine = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    (item.title + endLine + endLine + info.getSongTitle()) :
                    (item.title);
            shoutcast = getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + endLine + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + endLine + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))
                    + endLine + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))
                    + endLine + getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
        } else {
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
     * One Toast is created and reused, so quick successive messages replace its text instead of
     * queueing separate toasts.
     */
    private void showToast(final String message) {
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
}
