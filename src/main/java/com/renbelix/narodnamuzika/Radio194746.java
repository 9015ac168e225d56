/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with a second bound AudioCacheService that tracks cached downloads. The playlist comes from a
 * separate playlist-manager service that loads, expands or saves it on request. Its results return
 * as local broadcasts to PlaylistManagerReceiver, which installs the list, syncs it into the audio
 * service and builds the adapter. onStart binds both services and registers the receivers; onStop
 * saves, unbinds and unregisters them. Context menu entries open a track-info dialog filled by
 * background tasks, set ringtones after permission checks, share text and manage downloads.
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
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * row taps, long-presses and the player buttons are all routed back into this activity.
 */
public class Radio194746 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * -1 means no station has been chosen yet; onCreate replaces it with StationNames' default
     * index, and the share actions use it to name the station when there is no track text.
     */
    int stationIndex = -1;
    /**
     * Holds one of the SET_*_PERMISSION_REQUEST_CODE values while a ringtone request waits on a
     * dialog, a permission prompt or the system settings screen; -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name, this stores the track index chosen in the context menu, not a ringtone
     * type; it is read back when the asynchronous permission result arrives, and reset to -1
     * together with permissionRequestCode.
     */
    private int permissionRequestRingtoneType = -1;

    /**
     * Extra key for the track index in every play intent sent to AudioService.
     */
    private static final String EXTRA_TRACK_INDEX = "com.renbelix.narodnamuzika.extra.TRACK_INDEX";
    /**
     * File name passed to the playlist manager for load, expand and save requests, so all three
     * work on the same saved copy.
     */
    private static final String PLAYLIST_FILENAME = "Radio194746_playlist.json";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog starts
     * the info fetch and is then swapped for the info dialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * These three codes double as the requestPermissions request codes and as the stored action in
     * permissionRequestCode, so onRequestPermissionsResult can switch on them directly.
     */
    private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Kept apart from the 1 to 3 permission codes so onActivityResult can tell a return from the
     * settings screen from other results.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Checked before the switch in onContextItemSelected; for every group the menu item id carries
     * the track's row index, not a command.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Interval in milliseconds between progress updates; progressUpdater reposts itself with this
     * delay only while the service reports playing.
     */
    private static final int ONE_SECOND_POSITION_UPDATE_DELAY = 1000;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and reused, so toggling shuffle or repeat quickly replaces
     * the text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * White with a partly transparent alpha byte until applyToolbarColors replaces it with the
     * theme or palette colour.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryTextColor = 0xDFFFFFFF;

    /**
     * Mirrors the last text given to setTrackTitle; saved in instance state and compared against
     * the no_track string to decide whether to clear the title.
     */
    private String statusText;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time before the connection arrives.
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef.get(), which may return null, so
            // every later use of audioService checks for null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // sync up UI with service
            updatePlaybackUi();

            // start blinking if service immediately reports paused state
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // With both playlist and service present: if the service has no list it gets ours
            // without autostart; if it already holds the same list, its copy is adopted so our
            // index and playback state match the service; otherwise the service keeps its own
            // list.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // the service already holds this playlist - use its copy so we get its current state
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent takes priority over the default
                // first-track autoplay; both flags are cleared so the autoplay happens only once,
                // whichever of this callback or setupPlaylistAdapter gets there first.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // start playing the first track by default
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache service is pointed at the shared cache file first, then this screen's own
            // cache file is merged into it and removed; the order matters because the merge
            // targets the current file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194746_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Pending cache work is dropped when the cache service goes away.
            pendingWork = null;
        }
    };

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingWork;

    /**
     * Taken from the "AutoPlayTrack" intent extra on a fresh start; -1 means no track was
     * requested.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * All three start false, so onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries and their handlers do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the per-track share entry; shareMenuVisible decides whether the toolbar
     * share item is kept in onCreateOptionsMenu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Visibility the next blink tick will apply to the elapsed-time text.
     */
    private boolean subtitleBlinkState = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first track is played as soon as both the playlist and the service are ready;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    private TextView timeCurrentView;

    /**
     * Inflated once in onCreateDialog and filled again on every show in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * These fields hold the track-info dialog contents and its scroll offset; onSaveInstanceState
     * stores them so the dialog can be rebuilt with the same data after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; when it survives in saved state, onCreate treats track
     * info as requested.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream that returned no metadata; volatile because it is written from a task
     * callback and read on the UI thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Toggles the elapsed time text on and off while paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (subtitleBlinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                subtitleBlinkState = !subtitleBlinkState;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time from the service position; a position of -1 shows
     * "0:00". It reposts itself after one second only while the service is playing, so the chain
     * ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        // With a seek bar the repost goes through the seek bar; without one it
                        // goes through timeCurrentView, which is the view onStop and
                        // updatePlaybackUi remove callbacks from.
                        seekBar.postDelayed(progressUpdater, ONE_SECOND_POSITION_UPDATE_DELAY);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        timeCurrentView.postDelayed(progressUpdater, ONE_SECOND_POSITION_UPDATE_DELAY);
                    }
                }
            }
        }
    };

    /**
     * Our playlist; it may be swapped for the service's copy in onServiceConnected or for a
     * freshly loaded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that has to be expanded by the playlist
     * manager rather than built directly.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Whether the refresh menu item is kept; set for expandable playlists and restored from saved
     * state.
     */
    private boolean needRefreshAction;

    /**
     * Set when progress should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu applies it once the item is created.
     */
    private boolean refreshProgressShowing;
    private MenuItem refreshMenuItem;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedConfig;

    /**
     * Created during construction on the activity's thread; task callbacks post through it so
     * dialog changes run there.
     */
    private final Handler handler = new Handler();

    private CacheSyncTask cacheSyncTask;

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts. Example: title
     * "Song", artist "A", year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)".
     * Items with a shareable URI get " " plus the URI appended; with no title the URI alone is
     * used. The result is always wrapped in the listening_to string, even for a null item, where
     * the argument is "".
     */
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
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays "Song".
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
                // Streams also share their URL
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Applies the mode to the service and to our playlist, then persists it under REPEAT_MODE with
     * a synchronous commit; PlaylistManagerReceiver reads that key back when a saved playlist is
     * loaded. The toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        if ((s != null) && (s.length() > 0)) {
            showToast(s);
        }
    }

    /**
     * Shuffle is written onto our list and directly onto the service's playlist object, then
     * persisted under PLAYLIST_MODE; getPlaylistShuffleMode prefers that stored value over either
     * list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                spe.commit();
            }
        }

        if ((s != null) && (s.length() > 0)) {
            showToast(s);
        }
    }

    /**
     * Stores the action code and track index first, because the dialog and permission callbacks
     * finish later and read them from the fields. With storage permission already granted the
     * ringtone is set at once and both fields are reset to -1.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestRingtoneType = trackIndex;

        // See if we have permission to write to shared storage
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a dialog is shown first; OK requests the
            // permission using the stored code, and Cancel or back-out clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user first, then request the permission if they agree.
                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio194746.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestRingtoneType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), ocl, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // We already have permission
            if (ringtoneType == SET_RINGTONE_PERMISSION_REQUEST_CODE) {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            } else if (ringtoneType == SET_NOTIFICATION_PERMISSION_REQUEST_CODE) {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            } else if (ringtoneType == SET_ALARM_PERMISSION_REQUEST_CODE) {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            permissionRequestCode = -1;
            permissionRequestRingtoneType = -1;
        }
    }

    /**
     * Writing a system ringtone needs the write-settings grant, which the user gives on a system
     * screen. OK opens that screen for this package with request code 50; onActivityResult then
     * continues with the storage permission step using the stored code and track index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestRingtoneType = trackIndex;

        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestRingtoneType = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionRequestRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), ocl, cancelListener);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist considers ours; receivers
     * and UI updates use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M no runtime grant exists for writing settings, so the result defaults to
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A named preferences file, unlike getPreferences used for the list scroll position, which is
     * private to this activity class; repeat and shuffle modes live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Always yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE name, then our playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Asks the playlist manager to load the saved file if its copy is no older than maxAgeMillis;
     * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent service = new Intent("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.action.LOAD", null, this,
                Radio194746_PlaylistManager.class);
        service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * Builds a template playlist with the asset path and current modes, passes it through the
     * manager's static current playlist, then starts expansion from the resource arrays with
     * saving afterwards. PLAYLIST_EXPANDED or an error broadcast ends the refresh spinner started
     * here.
     */
    private void startPlaylistExpand() {
        Intent service = new Intent("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194746_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio194746/radio_playlist_586937_236164_194746";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        // Must happen before startService, since the manager takes the playlist from this static
        // slot rather than from the intent.
        Radio194746_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194746_track_files);
        service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194746_track_titles);
        service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194746_track_descriptions);
        service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194746_track_types);
        service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        updateRefreshMenu();
    }

    /**
     * Same handoff as expansion: the playlist goes into the static slot first, then the save
     * request is started.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.action.SAVE", null, this,
                Radio194746_PlaylistManager.class);
        service.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio194746_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Creates the adapter on first call and only swaps its playlist afterwards, then scrolls to
     * the saved listIndex. Pending autoplay runs only when the service is stopped, or paused on a
     * different playlist, so a list that is playing or paused here is not restarted.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(this,
                    this,
                    this, playlist,
                    R.layout.audio_list_row_radio194746);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // Scroll to the last displayed position
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingOurList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean wasStopped = audioService.isStopped();
                if (wasStopped || (audioService.isPaused() && !playingOurList)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is consumed even if playback was not started, so it cannot
                // fire again later.
                autoPlayTrackIndex = -1;
            }
            else {
                // Nothing pending: returns before clearing autoPlayPending, which is already false
                // here.
                if (!autoPlayPending) {
                    return;
                }
                // start playing the first track by default
                boolean playingOurList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean wasStopped = audioService.isStopped();
                if (wasStopped || (audioService.isPaused() && !playingOurList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible, for example an empty list)
     * plus the playback state and current index. Nothing is saved when the layout manager is
     * missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Remember the top item on screen so we can restore to the same spot later.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playbackState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * With the menu item present its action view is expanded at once; otherwise the flag defers it
     * until onCreateOptionsMenu finds the item.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShowing = false;
        }
        else {
            // show the progress once the menu item exists
            refreshProgressShowing = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressShowing = false;
    }

    /**
     * The same listener handles both buttons; callers switch on the button id to tell OK from
     * Cancel.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok, okListener).setNegativeButton(R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean hasPhoneFeature() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE
        // counts as no phone.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Copies the service's playback position into a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newList) {
        // When the service holds a different object than our current list but the same playlist,
        // the service's current track is located in the new list: its index is kept if it still
        // points at the service's current item, otherwise the item is searched by equality, then
        // by URI. Example: service on index 4, new list reordered with that track at 2, so the new
        // list's current index becomes 2. A different playlist leaves the service untouched.
        if ((audioService != null) && (newList != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }

                    int currentTrackNumber = servicePlaylist.getCurrentIndex();
                    if ((currentTrackNumber == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackNumber), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackNumber = newList.indexOf(currentTrack);
                            if (currentTrackNumber == -1) {
                                currentTrackNumber = newList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackNumber = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index as it
                    // was.
                    if (newList.isValidIndex(currentTrackNumber)) {
                        newList.setCurrentIndex(currentTrackNumber);
                    }
                }

                // Copies the service's playback state so the adapter shows the right indicators
                // before the list is handed over.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Play hands our list to the service and sends its play action with our current index (0 with
     * no playlist). Previous and next go through the service only when it plays this list;
     * otherwise only the local index moves and the list is redrawn. Shuffle toggles; repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Action names and class come from the bound service itself, so the intent
                    // matches whatever service instance is bound.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored preference first, so it flips what the user last
                // chose even if the playlist holds another mode.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A null playlist or null mode counts as OFF, so the first tap moves to ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, the grant is checked again; if granted and a request is still
        // stored, the storage-permission step runs with the saved action and track index,
        // otherwise the stored request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings() == true) {
                if (permissionRequestCode != -1 && permissionRequestRingtoneType != -1){
                    requestRingtonePermission(permissionRequestCode, permissionRequestRingtoneType);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when saved state shows the track-info dialog was open or a fetch was
        // pending; it then forces a fresh playlist load with no age limit.
        boolean trackInfoRequested = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194746_activity_title);

        // inflate the audio controls and insert them into place
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // A missing stub or a failed inflate hides the control area instead of failing.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            playerStub.setInflatedId(View.NO_ID);
            View inflatedPlayer = playerStub.inflate();
            if (inflatedPlayer == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // initialize play, pause and stop buttons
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

        // The layout must contain R.id.recycler; the calls that follow assume the lookup
        // succeeded.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Restores the track-info dialog data, the bad-URL memory, the status text and the refresh
        // menu flags saved in onSaveInstanceState; the keys must match those used there.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved copy,
        // accepting one up to 24 h old (24*60*60*1000 = 86,400,000 ms) unless track info was open,
        // which forces max age 0. A non-expandable playlist is built at once from the resource
        // arrays.
        if (!Radio194746_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194746_track_types,
                    R.array.Radio194746_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;

                // Any saved copy will do while track info is being shown or restored
                long maxAgeMillis = ((showingTrackInfo == false) &&
                        (trackInfoRequested == false)) ? (24 * 60 * 60 * 1000) : 0;
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio194746/radio_playlist_586937_236164_194746";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Radio194746_track_files,
                        R.array.Radio194746_track_titles,
                        R.array.Radio194746_track_descriptions,
                        R.array.Radio194746_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupPlaylistAdapter();
            }
        }
        else {
            // The manager is already busy and will broadcast its result later; only on a fresh
            // start is the expandable flag recomputed, since saved state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194746_track_types,
                        R.array.Radio194746_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If expansion started, update the menu state so the refresh progress will start
            // when the action bar is updated
            if (Radio194746_PlaylistManager.isExpanding(this) ) {
                updateRefreshMenu();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener onc = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                };

                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, ocl).setOnCancelListener(onc).create();
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });

                result = dialog;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible == false) {
            int shareMenuItemId = R.id.share;
            menu.removeItem(shareMenuItemId);
        }
        else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressShowing == true) {
                updateRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            int refreshItemId = R.id.refresh;
            menu.removeItem(refreshItemId);
        }

        // The base activity's overload adds its own items to the inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same layout used in onCreate once a delayed ad becomes
        // available.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the running info fetch; pendingTrackItem and audioService are
        // cleared before the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }

                handled = true;
                break;
            }

            case R.id.share: {
                String playerInfo = "";
                String name = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        // Set share text to currently playing track, if any.
                        playerInfo = getString(R.string.listening_to, name);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        // Add stream URL if stream.
                        if (playerInfo.length() > 0) {
                            playerInfo = playerInfo + " ";
                        }
                        playerInfo = playerInfo + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Service not started, but user set the current track, so show that in the text.
                    AudioItem audioItem = playlist.getCurrentItem();
                    playerInfo = buildNowPlayingText(audioItem);
                }

                // Fallback when neither the service nor our playlist gave any text.
                if (playerInfo.length() == 0) {
                    // Fall back to a generic text
                    String stationName = StationNames.getName(this, stationIndex);
                    playerInfo = getString(R.string.listening_to, stationName);
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, playerInfo);
                startActivity(i);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

        }

        // Items not handled here go to the base activity, which may still consume them.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state each time the screen loses focus, which is
        // what setupPlaylistAdapter restores.
        savePlaybackState();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null) {
                    String info = trackInfoTitle;
                    if ((info == null) || (info.length() <= 0)) {
                        info = getString(R.string.track_has_no_title);
                    }
                    trackInfoTextView.setText(info);
                }

                // Show/hide artist
                View trackInfoHeadingsView = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (trackInfoHeadingsView != null) {
                        trackInfoHeadingsView.setVisibility(View.GONE);
                    }

                    if (trackInfoLineView != null) {
                        trackInfoLineView.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (trackInfoHeadingsView != null) {
                        trackInfoHeadingsView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLineView != null) {
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Show/hide album
                trackInfoHeadingsView = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (trackInfoHeadingsView != null) {
                        trackInfoHeadingsView.setVisibility(View.GONE);
                    }

                    if (trackInfoLineView != null) {
                        trackInfoLineView.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (trackInfoHeadingsView != null) {
                        trackInfoHeadingsView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLineView != null) {
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }


                // Show/hide year
                trackInfoHeadingsView = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (trackInfoHeadingsView != null) {
                        trackInfoHeadingsView.setVisibility(View.GONE);
                    }

                    if (trackInfoLineView != null) {
                        trackInfoLineView.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (trackInfoHeadingsView != null) {
                        trackInfoHeadingsView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLineView != null) {
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }


                // Show/hide Shoutcast information
                trackInfoHeadingsView = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream status section follows the same show/hide rule; fillTrackInfo leaves
                // it empty when no stream info came back.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (trackInfoHeadingsView != null) {
                        trackInfoHeadingsView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLineView != null) {
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackInfoHeadingsView != null) {
                        trackInfoHeadingsView.setVisibility(View.GONE);
                    }

                    if (trackInfoLineView != null) {
                        trackInfoLineView.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                // Show/hide description
                trackInfoHeadingsView = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (trackInfoHeadingsView != null) {
                        trackInfoHeadingsView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoLineView != null) {
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position saved before a configuration change
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling earlier would be clamped to the unmeasured height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (trackInfoHeadingsView != null) {
                        trackInfoHeadingsView.setVisibility(View.GONE);
                    }

                    if (trackInfoLineView != null) {
                        trackInfoLineView.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Live streams whose URL equals lastBadHtml skip the network and show empty info
            // straight away. Other streams use StreamInfoTask, packaged assets AssetInfoTask, and
            // everything else RemoteInfoTask; all report through showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    boolean retrieveStream = isNewHtml(item.uri);
                    if (retrieveStream == false) {
                        // This URL failed last time, so don't go out to the network again.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    else {
                        pendingTrackItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo) {
                                // A null result or the shared empty instance marks this URL as
                                // bad, so the next request for it skips the network.
                                if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                                    // remember the URL that returned no metadata
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, streamInfo);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(item, streamInfo);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String itemPath = item.uri;
                            // A non-empty playlist folder is prefixed to the asset name, for
                            // example folder "f" and uri "a.mp3" give "f/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                itemPath = folder + "/" + itemPath;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // If the asset cannot be opened, the swap to an empty info dialog is
                            // posted so it runs after onPrepareDialog returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        fillTrackInfo(item, StreamInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // remote or downloaded file track
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Nothing to fetch: the progress dialog is removed on the next pass of the message
                // loop.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case SET_ALARM_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            case SET_NOTIFICATION_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionRequestRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionRequestRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        // When the activity comes back, the manager's last status decides: an expanded playlist is
        // expanded again, a saved one is reloaded if up to 24 h old.
        super.onRestart();

        if (playlistExpandable == true) {
            AdManager.refresh();
            PlaylistStatus status = Radio194746_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the dialog and menu state that onCreate reads back; "LastBad7Html" must be
        // spelled the same in both places.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Preserve the current scrollview scroll position in case of rotation
        if (showingTrackInfo == true) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save our currently stored track info record
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from a service that is already bound; a fresh bind refreshes them
        // again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio194746_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        if (blinkTask != null) {
            blinkTask.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        hideRefreshProgress();
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared parent checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * -1 takes the text colour from the toolbar theme when that attribute resolves; any other
     * value is used directly. The secondary colour is the theme's accent, falling back to the text
     * colour. Play, pause and stop icons are tinted and the title and time texts recoloured.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else {
            this.textColor = textColor;
        }

        this.secondaryTextColor = this.textColor;
        final int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryTextColor =
                    ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.textColor);
        }

        ImageView audioActivityImage = (ImageView) findViewById(R.id.play);
        if (audioActivityImage != null) {
            audioActivityImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        audioActivityImage = (ImageView) findViewById(R.id.pause);
        if (audioActivityImage != null) {
            audioActivityImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView audioActivityText = (TextView) findViewById(R.id.track_title);
        if (audioActivityText != null) {
            audioActivityText.setTextColor(this.textColor);
        }

        audioActivityText = (TextView) findViewById(R.id.time_current);
        if (audioActivityText != null) {
            audioActivityText.setTextColor(this.textColor);
        }

        audioActivityImage = (ImageView) findViewById(R.id.stop);
        if (audioActivityImage != null) {
            audioActivityImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called from a task callback; the task and pending item are cleared first, then the posted
     * runnable swaps the progress dialog for the info dialog with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title becomes the item title, a blank line and the current song
     * title, and the status block lists online state, current and unique listeners, peak, maximum
     * and bitrate. Without it only the title is set. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            final String cr = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + cr + cr + streamInfo.getSongTitle() : item.title;
            // A status of 0 is shown as offline; any other value as online.
            shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + cr
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + cr
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + cr
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + cr
                    + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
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
     * Only the three RingtoneManager types used by the request codes are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for the ringtone type a phone. Each failure shows its own toast; otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackNumber, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            AudioItem result = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackNumber)) {
                    result = playlist.getItem(trackNumber);
                }

                if (result != null) {
                    if (result.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if ((hasPhoneFeature() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
                            startServiceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", result);
                            startServiceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            startServiceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(startServiceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(String message) {
        // null or empty messages are ignored, so callers can pass null to change a mode silently.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last one that returned no metadata.
     */
    private boolean isNewHtml(String html) {
        boolean result = (html != null) && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. State changes reset
     * or update the time, seek bar, title and buttons; paused starts the blinking; each state
     * change ends with a list redraw so row indicators follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                // Ignore broadcasts about a playlist we're not playing.
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; valueOf throws otherwise.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(s);
                switch (newState) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // On stop the title is cleared unless it already shows the no_track text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    // While preparing the title switches to the new track text at once and the
                    // position is reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTask != null) {
                            if (timeCurrentView != null) {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    int currentPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text arriving while the service is
                // stopped is replaced by "" when the current title is set and is not the no_track
                // string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Clear the text if it arrives while the service is stopped
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the service's message; a null message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action) ||
                    "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. A loaded list gets the saved repeat mode and the stored
     * shuffle mode, is synced into the service, shown and saved again. An expanded list gets
     * repeat OFF and hides the refresh spinner. A missing saved list triggers expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean stoppedPlayer = false;
            if ("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service if it has none or is using ours
                stoppedPlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist newList;
                newList = Radio194746_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // A loaded list gets the repeat mode saved under REPEAT_MODE (OFF when none
                    // is saved). Shuffle is taken from getPlaylistShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    savePlaylist();

                    // The service gets the list only when it had none or was using ours, so a
                    // different playlist playing in the service is left alone.
                    if (stoppedPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // sync up UI with service
                    updatePlaybackUi();

                    // start blinking if service immediately reports paused state
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }

            else if ("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand a new one
                startPlaylistExpand();
            }

            else if ("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for a loaded list, again made against the playlist being replaced.
                stoppedPlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist newList;
                newList = Radio194746_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    if (stoppedPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }

            else if ("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.renbelix.narodnamuzika.Radio194746.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be a PlaylistStatus name; only an expansion error
                    // needs to stop the refresh spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The time view is looked up on first use and kept; onStop leaves this reference in place.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Sets our current index, then plays only if the adapter has an item at that row and a service
     * is bound; otherwise only the index changes. Clearing trackTitleView makes updatePlaybackUi
     * fetch the new title. When the service is not bound yet, it is bound with the play intent and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            // Update our current track index
            playlist.setCurrentIndex(trackNumber);
        }

        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = adapter.getItem(trackNumber);
        }

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackNumber);
            startService(playIntent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it can still be
     * saved and compared.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updatePlayPauseButtons(boolean waitingForData) {
        // The pause button shows only when the caller reports playing and the service holds this
        // playlist; in every other case play is shown.
        boolean playing = waitingForData && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass that reconciles cache records for each playlist item with the files on disk
     * and with the service's playback state. It returns true when any record changed, so
     * onPostExecute redraws the list. The loop checks isCancelled on every item so onStop can end
     * it early.
     */
    final class CacheSyncTask extends AsyncTask {

        CacheSyncTask() { }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if ((playlist != null) && (audioCacheService != null)) {
                final boolean allowCacheDownload = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    boolean ourPlaylistIsInService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is in the service, no item can match the empty item,
                    // so no row is treated as current.
                    AudioItem currentItem = ourPlaylistIsInService ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemId = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentItem);
                        if (audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemId);

                            // Look for files in the cache that have been deleted.
                            if (cacheItem.downloaded == true) {
                                boolean isCached = ((audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() == true));

                                if (!isCached) {
                                    audioCacheService.setDownloaded(itemId, false);
                                    result = true;
                                }
                            } else {
                                // State says DOWNLOADED but the flag is not set: the flag is set
                                // if the file exists, otherwise the state drops to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = ((audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (isCached) {
                                        audioCacheService.setDownloaded(itemId, true);
                                    } else {
                                        audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }

                            // Restart queued downloads, clear stale active states
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are queued again only when NetworkState allows
                            // downloading and the item is downloadable and not a live stream.
                            // PLAYING or STREAMING states on any row other than the service's
                            // current track are set to STOPPED.
                            if (allowCacheDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!ourPlaylistIsInService || !isCurrentTrack) {
                                    audioCacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current track's cache state is set from the service: STREAMING or
                        // PLAYING while playing, PAUSED when paused, unchanged when stopped.
                        if (ourPlaylistIsInService && isCurrentTrack) {
                            boolean isPlaying = audioService.isPlaying();
                            if (isPlaying) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(itemId, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(itemId, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else {
                                boolean isPaused = audioService.isPaused();
                                if (isPaused) {
                                    audioCacheService.setStatus(itemId, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service, but sync the cache anyway
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String itemId = audioItem.uri;
                        if (audioCacheService.hasItem(itemId)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemId);
                            // Look for files in the cache that have been deleted.
                            if (cacheItem.downloaded == true) {
                                boolean isCached = ((audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() == true));

                                if (!isCached) {
                                    audioCacheService.setDownloaded(itemId, false);
                                    result = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = ((audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (isCached) {
                                        audioCacheService.setDownloaded(itemId, true);
                                    } else {
                                        audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cache = audioCacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when the task finished without cancellation and something
            // changed.
            boolean changed = ((Boolean) result).booleanValue();
            if ((!isCancelled() == true) && (changed == true)) {
                // The cache status changed; redraw list
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int selected) {
        // Negative positions are ignored.
        if (selected >= 0) {
            playTrack(selected);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int selected) {

        // Each entry's item id is the row index, which onContextItemSelected uses to find the
        // track. Nothing is added for an invalid index, and the ringtone entry also needs a phone.
        if ((playlist != null) && (playlist.isValidIndex(selected) == true)) {
            AudioItem audioItem = playlist.getItem(selected);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, selected, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled == true) {
                if (hasPhoneFeature()) {
                    menu.add(MENU_GROUP_RINGTONE, selected, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled == true) {
                menu.add(MENU_GROUP_NOTIFICATION, selected, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true) {
                menu.add(MENU_GROUP_ALARM, selected, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true) {
                menu.add(MENU_GROUP_SHARE, selected, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selected = item.getItemId();

        if (selected == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selected);
                if (audioItem != null) {
                    // The item's type is checked here without changing which task is chosen;
                    // onPrepareDialog decides that.
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings() == true) {
                        requestRingtonePermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, selected);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, selected);
                    }
                    return true;
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings() == true) {
                        requestRingtonePermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, selected);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST_CODE, selected);
                    }
                    return true;
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings() == true) {
                        requestRingtonePermission(SET_ALARM_PERMISSION_REQUEST_CODE, selected);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST_CODE, selected);
                    }
                    return true;
                }
                break;
            }

            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;

                    String playerInfo = "";
                    AudioItem audioItem = null;

                    if (playlist != null) {
                        audioItem = playlist.getItem(selected);
                        if (audioItem != null) {
                            playerInfo = buildNowPlayingText(audioItem);
                            if (playerInfo.length() == 0) {
                                // Fall back to a generic text
                                String stationName = StationNames.getName(this, stationIndex);
                                playerInfo = getString(R.string.listening_to, stationName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playerInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }

            // Builds a PendingIntent that plays the chosen index from this playlist, with a nested
            // PendingIntent that reloads the saved playlist file, and passes it to the cache
            // service to start once the download completes. Each PendingIntent gets its own
            // IdGenerator code, since PendingIntents with equal codes and matching intents are
            // treated as one.
            case 11: {
                // Download the track and play it when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist ownPlaylist = playlist;
                        String itemTitle = audioItem.title;
                        Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, selected);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (ownPlaylist != null) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", ownPlaylist.id);
                        }
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194746_PlaylistManager.getPrefix());
                        if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
                        }

                        Intent playlistLoadIntent = Radio194746_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // Without a bound cache service the download is started through an
                            // intent carrying the URI, the autoplay flag and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Cache service not bound -- start it with the request
                                final Intent autoServiceStartIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoServiceStartIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                autoServiceStartIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                autoServiceStartIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(autoServiceStartIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(Radio194746.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }

            // Only queues the download; with no bound cache service an intent starts it with
            // autoplay false.
            case 12: {
                // Queue the track for download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        // Cache service not bound -- start it with the request
                        final Intent autoServiceStartIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        autoServiceStartIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        autoServiceStartIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(autoServiceStartIntent);
                        return true;
                    }
                }
                break;
            }

            case 13: {
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            // Both ids start playback of the chosen row, like a tap on it.
            case 14:
            case 15: {
                playTrack(selected);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16: {
                // Pause the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case 17: {
                // Stop the track if it is the current one
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }

            case 18: {
                // Release the player if needed and reset the cache entry
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selected), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(selected), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: {
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null) {
                        // Deletes through the bound cache service, or starts the service with a
                        // DELETE intent for this URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        // Cache service not bound -- start it with the request
                        final Intent autoServiceStartIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        autoServiceStartIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        startService(autoServiceStartIntent);
                        return true;
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Groups that reach a break end here, so a recognised group is reported as handled even
        // when none of its conditions held.
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194746_activity_title);
    }

    /**
     * Acts only when the service holds this playlist. The title is fetched only when
     * trackTitleView is null, which is after playTrack, after onStop, or before any title was set.
     * Existing progress callbacks are removed before posting so there is never more than one
     * one-second chain.
     */
    private void updatePlaybackUi() {
        boolean ourPlaylistIsService = isPlayingThisPlaylist();
        if ((audioService != null) && ourPlaylistIsService) {
            if (audioService.hasCurrentTrack()) {
                // If there's no track title already set up by a broadcast, grab it now.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Show the track position
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, ONE_SECOND_POSITION_UPDATE_DELAY);
                    }
                }
            } else {
                // The service has no current track, so the time is reset while the buttons still
                // follow its playing state.
                setTimeText("0:00");
            }

            boolean waiting = audioService.isPlaying();
            updatePlayPauseButtons(waiting);
        }
    }
}
