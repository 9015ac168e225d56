/*
 * Runs an Android screen that lists a radio playlist, controls playback through a bound
 * AudioService and manages per-track downloads through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio194839_PlaylistManager,
 * which hands the result back through a static holder and a local broadcast;
 * PlaylistManagerReceiver then installs it in the `playlist` field, the adapter and the service.
 * The `playlist` and `audioService` fields are the shared state almost every method reads, and
 * isPlayingThisPlaylist decides whether service broadcasts and controls apply to this screen.
 * onStart binds both services and registers the local receivers, and onStop saves the playlist,
 * unbinds and unregisters in the reverse order. Context menu rows lead to track info dialogs,
 * sharing, download actions or a permission chain that ends in SetRingtoneService.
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
 * The activity passes itself three times to PlaylistAdapter in refreshPlaylistAdapter, once as row
 * click listener and once as context menu builder, and also serves as the click listener for the
 * play, pause and stop buttons found in onCreate.
 */
public class Radio194839 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Intent extra key for the player type; the START intent in onStart and the play intent in
     * onClick put 3 here, the same value written to audioService.playerType throughout this class.
     */
    public static final String EXTRA_PLAYER_TYPE = "com.renbelix.narodnamuzika.extra.PLAYER_TYPE";
    /**
     * Intent extra key for the playlist position the service should play; playTrack puts the
     * tapped row, onClick puts the playlist's current index or 0 when there is no playlist.
     */
    private static final String EXTRA_TRACK_INDEX = "com.renbelix.narodnamuzika.extra.TRACK_INDEX";

    /**
     * Preferences file read by getAudioPreferences, holding only the shuffle and repeat modes as
     * enum names.
     */
    private final static String SHARED_PREFS_NAME = "com.renbelix.narodnamuzika.AudioActivity";
    /**
     * Key for the shuffle mode name, written by setShuffleMode and parsed back with valueOf in
     * getPlaybackMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the repeat mode name, written by setRepeatMode and read when a loaded playlist
     * arrives in PlaylistManagerReceiver.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys 61 to 63 live in the activity-private getPreferences file that saveListState writes;
     * only the list index is read back, by refreshPlaylistAdapter.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * File name the playlist manager uses for the LOAD, SAVE and EXPAND actions and for the reload
     * intent attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILE = "Radio194839_playlist.json";
    /**
     * Set as the cache service's current file as soon as the cache connection is established.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Handed to mergeAndDeleteCache right after the current file is set, so the order of those two
     * calls is kept in onServiceConnected.
     */
    private static final String AUDIO_CACHE_MAP_FILE = "Radio194839_cache.dat";

    /**
     * Request code for the system write-settings screen; it differs from the codes 1 to 3 that
     * handleStoragePermission uses, so onActivityResult and onRequestPermissionsResult never
     * confuse the two flows.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static boolean audioCacheEnabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Title color from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    /**
     * Last text placed in the track title view; saved as "StatusText" and compared with the
     * no_track string to decide whether the Stopped state and now-playing broadcasts blank the
     * title.
     */
    private String statusText;

    /**
     * Set only from the binder in onServiceConnected and cleared in onDestroy; most controls do
     * nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between the cache service connecting and onStop or a disconnect; onStart binds again
     * only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the bindings it reads.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View inflated once in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the description, saved while the info dialog is up and replayed by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Fields 94 to 99 are written by showTrackInfo, rendered by onPrepareDialog(2) and saved in
     * the bundle under matching keys so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means dialog 3 is in progress, and it is
     * parcelled across recreation so onPrepareDialog(3) can restart the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy, and
     * cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's URI in isNewErrorHtml; a stream whose URI equals this value
     * gets empty info without a network fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist needs the playlist manager; it switches onCreate to
     * loadPlaylist, makes onRestart reload and makes onStop save.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh plays row 0 and clears it;
     * onCreate sets it false.
     */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs between onPause and recreation,
     * and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu holds the refresh item; its action view is expanded and
     * collapsed as the busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a busy-indicator request made before the menu existed; onCreateOptionsMenu replays
     * it and the flag survives recreation through the bundle.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the menu; onCreateOptionsMenu removes the item when this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; cleared by its OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's copy of the playlist; onServiceConnected swaps in the service's instance when
     * both describe the same list, and the playlist manager broadcasts replace it with the loaded
     * or expanded list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheHolder;

    /**
     * Views 116 to 121 are looked up lazily and may stay null when the layout lacks them, so every
     * use is null-checked.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Station used for the share fallback text; -1 means none chosen yet, and onCreate then takes
     * StationNames' default.
     */
    int stationIndex = -1;

    /**
     * Menu action (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission answer;
     * both return to -1 once the flow ends, whichever way it ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast so repeated mode toggles replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Initial colors, replaced by applyToolbarTheme, which onCreate calls before any control is
     * tinted.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is set by the connection callback; serviceBinding is set before bindService so
     * a second onStart does not bind again while the first bind is pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected: ringtone,
     * notification and alarm entries start disabled, both share entries start enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Next visibility the blink timer applies to the elapsed time view.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post work
     * through it so dialog changes run after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Row requested by the launching intent's "AutoPlayTrack" extra on a fresh start; consumed
     * once by onServiceConnected or refreshPlaylistAdapter and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; if that reference is already cleared,
            // audioService stays null and the guarded steps below are skipped.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Syncs buttons and the time text as soon as the service is reachable;
            // updatePlaybackUi itself does nothing unless the service holds this playlist.
            updatePlaybackUi();
            // Resumes the blinking time readout when the user returns to a paused track of this
            // playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with a non-empty list that matches ours keeps its instance so both
                // share one object; a service with no or an empty list receives ours; a service
                // playing some other non-empty list is left untouched.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Playing this playlist - adopt the service's copy
                        playlist = currentPlaylist;
                        // Set player type to controller audio player
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Replace playlist adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    // Set player type to controller audio player
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // The launch intent's requested row wins over playFirstPending; both are cleared
                // after one use so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else {
                    if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is used directly by context menu actions while bound; when it is
            // null those actions fall back to startService intents.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
            audioCacheService.mergeAndDeleteCache(AUDIO_CACHE_MAP_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the holder with the connection means nothing cached from the old service
            // instance is reused.
            cacheHolder = null;
        }
    };

    // Toggles the elapsed time view on and off while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it: starting from false the first tick
        // hides the view, the second shows it, and so on until BlinkTimer is stopped and the view
        // is forced visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once and reschedules itself after 1000 ms only while the service
     * reports playing, so the loop ends on its own after a pause or stop; a position of -1 is
     * shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    // Posting on the seek bar when it exists and on the time view otherwise;
                    // onStop removes the callback only from the time view.
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // Called by the base activity to supply the layout that holds the recycler and the control
        // stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int i) {
        if (i < 0) {
            return;
        }

        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (playlist == null || !playlist.isValidIndex(i)) {
            return;
        }

        AudioItem item = playlist.getItem(i);
        // A row without an item still gets a menu, but only with a generic header and no info
        // entry.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; hasTelephony treats a missing TelephonyManager
        // as present.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled) {
            contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the base activity not to apply its own window colors to this screen.
        return false;
    }

    /**
     * Remembers the pending action and row, then asks the user to open the system write-settings
     * page; onActivityResult picks the flow up again with request code 50.
     */
    private void handleWriteSettingsPermission(int requestType, final int itemIndex) {
        pendingRingtoneType = requestType;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // showConfirmDialog puts this one listener on both buttons, so `which` tells OK
                // from Cancel; any answer other than OK abandons the pending action.
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package so the settings screen opens on
                        // its own entry.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Second step of the sound-setting flow: without storage permission it asks for it, using the
     * menu action (1 to 3) as the request code; with it granted, it starts the job at once and
     * clears the pending state.
     */
    private void handleStoragePermission(int requestType, final int itemIndex) {
        pendingRingtoneType = requestType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again once they accept.

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio194839.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default :
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                int requestCode = requestType;
                // The request code is the menu action itself, 1, 2 or 3, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already granted
            switch (requestType) {
                // Menu actions map to sound types here: 1 to 1, 2 to 2 and 3 to 4; for example the
                // alarm entry (action 3) reaches startSetRingtone with type 4, which
                // getRingtoneTypeLabel names as the alarm sound.
                case 1:
                    startSetRingtone(itemIndex, 1);
                    break;
                case 2:
                    startSetRingtone(itemIndex, 2);
                    break;
                case 3:
                    startSetRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from handleStoragePermission and use the remembered row; an empty
        // grantResults, as when the request is interrupted, starts nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared after every result, including codes passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings page: if writing is now allowed and the action is still
        // pending, the flow continues with the storage check; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    handleStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Plain delegation; leaving the screen does not stop playback here.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver registration and removal in onStart and onStop goes through this local
        // manager, so only broadcasts sent inside the app arrive.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194839_activity_title);

        // The stub is filled with the radio controls; with NO_ID as inflated id the inflated root
        // keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks let a layout without one of these buttons still load; the same views are
        // looked up again lazily elsewhere.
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
        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change,
        // which happens on every notifyDataSetChanged below.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex falls back to the default station only while it is still -1.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // True while the track info dialog is shown or its data is being fetched
        boolean trackInfoActive;
        // Restores what onSaveInstanceState wrote; the keys must match that method letter for
        // letter, including "LastBad7Html".
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before recreation counts as active info, which changes the
            // playlist load age below.
            if (pendingTrackInfoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is refreshed with the restored text only when some text was saved.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start so that a rotation does not trigger the
        // auto-play row a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the playlist manager is idle, this screen decides how to obtain the list; when it
        // is busy, the running job's broadcast will deliver it.
        if (!Radio194839_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194839_track_types, R.array.Radio194839_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for the saved playlist with a maximum age of 86400000 ms (24 hours), or 0
                // while track info is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A non-expandable list is built right here from the resource arrays, with the
                // stored shuffle mode, repeat OFF and this class as owner, and goes straight to
                // the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194839/radio_playlist_586937_236164_194839";
                Playlist.PlaylistExpander loadedExpander = expander.withResources(this, R.array.Radio194839_track_files,
                        R.array.Radio194839_track_titles, R.array.Radio194839_track_descriptions,
                        R.array.Radio194839_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaybackMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the restored flags are kept; on a fresh start they are recomputed
            // from the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194839_track_types,
                        R.array.Radio194839_track_files);
            }
            // Shows the busy indicator, or marks it pending until the menu is created.
            if (Radio194839_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 equals ~0x0, so applyToolbarTheme takes the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onPause() {
        // The visible row is persisted on every pause so refreshPlaylistAdapter can scroll back to
        // it.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play first makes sure the service holds this playlist, then starts it with the play
            // action and the current index, or 0 without a playlist; with no bound service the tap
            // does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(audioIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this list, previous and next go to the service; otherwise
            // only the highlighted row moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else {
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
                Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            Playlist.ShuffleMode newMode;
            Playlist.ShuffleMode oldMode = getPlaybackMode();
            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts at OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.RepeatMode newMode;
            switch (oldMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set by onCreateItemContextMenu; -1 marks menu entries not
        // tied to a row.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int menuId = item.getGroupId();
        AudioItem selectedItem;
        switch (menuId) {
            case 1:
                if (ringtoneEnabled) {
                    // Each sound entry checks write-settings access first and storage permission
                    // second; before API 23 canWriteSettings is true, so only the storage step
                    // applies.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, index);
                    } else {
                        handleWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, index);
                    } else {
                        handleWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, index);
                    } else {
                        handleWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            case 4:
                // The share text comes from formatNowPlaying, falling back to the station name
                // when that text is empty.
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String msgText = formatNowPlaying(selectedItem);
                            if (msgText.length() == 0) {
                                String stationName = StationNames.getName(this, stationIndex);
                                msgText = getString(R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Show Track Info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntent matching ignores extras, so with a repeated code and flags
                        // 0 an earlier PLAY intent for another row could be returned instead.
                        int reqCode = IdGenerator.next();
                        // The play intent carries the row, player type, playlist id, manager
                        // prefix, the title when present and a PendingIntent that reloads
                        // PLAYLIST_FILE.
                        Playlist thisPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194839_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Radio194839_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        // This reload PendingIntent takes a second IdGenerator.next() value, so it
                        // does not share a request code with the play PendingIntent.
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is asked directly and fires the play PendingIntent
                        // once the download is done; otherwise the same request travels as a
                        // DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                // Download only
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    // Download-only is limited to downloadable, non-live items; live streams fall
                    // through to the final return without action.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem itemToCancel = playlist.getItem(index);
                    if (itemToCancel != null) {
                        audioCacheService.cancelDownload(itemToCancel.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                // Play this selection
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause this selection
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the service holds this playlist and the row
                    // is its current index, so they never affect another screen's playback.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        // Set player type to audio player
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                break;
            case 17:
                // Stop this selection
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        // Set player type to audio player
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                }
                break;
            case 18:
                // Reset the cached progress of this entry, stopping it first if it is playing
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resetting progress stops playback first when the row is the one playing; in
                    // either case the stored progress becomes 0 and the rows are redrawn.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete currently cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Known groups whose conditions fail still report the selection as consumed.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each id is created once here and filled by onPrepareDialog on every
        // show; removeDialog(3) forces the progress dialog to be rebuilt next time.
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the fetch and removes the dialog so the next request
                        // starts from a fresh dialog; with no task running the cancel changes
                        // nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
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

        // The menu item is captured for startRefreshProgress and stopRefreshProgress; without it
        // those calls only touch the pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch callback would post dialog work for a destroyed activity, so the task is
        // cancelled here; bindings were already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for the shuffle cases, so the superclass also sees those items after
        // the mode changes.
        Playlist.ShuffleMode newShuffleMode;
        Playlist.RepeatMode newRepeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The visible row is saved before the list is rebuilt so refreshPlaylistAdapter
                // can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus a shareable URI, then the
                // playlist's current item, then the station name; for now-playing "N" and URI "U"
                // it becomes the listening_to text for "N" followed by " U".
                String msgText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        msgText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msgText.length() > 0) {
                            msgText = msgText + " ";
                        }
                        msgText = msgText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msgText = formatNowPlaying(currentItem);
                }
                if (msgText.length() == 0) {
                    String stationName = StationNames.getName(this, stationIndex);
                    msgText = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            // Items this switch does not handle are passed on, and the superclass's answer becomes
            // the result.
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Dialog 2 shows the fetched info; dialog 3 starts the fetch that fills it.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                View view = this.trackInfoView;
                if (view != null) {
                    TextView textView = (TextView) view.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = this.trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string instead.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, divider and text together when its value is
                    // empty; after showTrackInfo, artist, album and year are empty, so those three
                    // sections are hidden.
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog lays out
                            // its text; before that the ScrollView has no height to scroll within.
                            ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollViewFinal = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollViewFinal.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams are fetched with StreamInfoTask only when their URI differs from
                // lastBadHtml; a matching URI shows the dialog at once with empty stream info.
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(infoCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoTask.Listener cb = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor; anything else goes
                    // to RemoteInfoTask with the URI.
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetInfoTask assetTask = new AssetInfoTask(cb);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String assetsSubdir = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes asset names, so folder "f" and item
                            // "a.mp3" open "f/a.mp3"; an empty folder leaves the name as is.
                            if (assetsSubdir != null && !"".equals(assetsSubdir)) {
                                fileName = assetsSubdir + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(cb);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Plain delegation; the menu items are set up once in onCreateOptionsMenu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // Coming back from the background, an expandable playlist is refreshed according to the
        // manager's status: EXPANDED triggers a new expansion, SAVED a load with a maximum age of
        // 86400000 ms.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194839_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks the coming recreation as a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The pending item is stored only when a fetch is in progress, so its presence in onCreate
        // alone marks the fetch as active.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        bundle.putBoolean("StartProgressWhenActionReady", progressStartPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding with an explicit START action and player type 3 lets the service see how it
            // is being reached; BIND_AUTO_CREATE creates the service if it is not running.
            Intent audioIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null, and onStop nulls the fields after
        // unregistering, so no receiver is registered twice.
        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver: state, now-playing text,
            // position, track change and error.
            IntentFilter audioFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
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
            // Playlist manager outcomes: loaded, not loaded, saved, expanded and error, all
            // handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio194839_PlaylistManager.isSavingOrExpanding(this)) {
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
            unbindService(audioCacheConnection);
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

        // Removing the updater from the time view ends the one-second loop while the screen is
        // hidden.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing these references makes setTrackTitle and the seek bar code look the views up
        // again, and makes the next updatePlaybackUi refresh the title text.
        trackTitleView = null;
        seekBar = null;
        // The time view is left visible so it does not stay hidden if the blink stopped mid-cycle.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // ~0x0 is -1, used as "no color"; only a real title color repaints the controls
        // background.
        if (titleColor != ~0x0) {
            this.toolbarColor = titleColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(bodyColor);
    }

    /**
     * Chooses the control text color (the theme's when bodyColor is -1, otherwise bodyColor),
     * derives tintColor from the theme accent, then paints the play, pause and stop icons and both
     * text views.
     */
    private void applyToolbarTheme(int bodyColor) {
        int theme;
        if (bodyColor == ~0x0) {
            theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            textColor = bodyColor;
        }

        tintColor = textColor;
        theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), textColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlaybackUi() {
        // Only reflects the service when it holds this playlist; with another playlist playing,
        // the controls keep their current look.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only when the view reference was cleared, by
                // playTrack, onStop or on first use, so a title set by broadcasts is not
                // overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String timeText = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(timeText);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single one-second updater loop even when
                        // this method runs several times.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // Stopped
                setTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void setTrackTitle(String text) {
        // The text is cached before the view lookup so it is saved in the bundle even when the
        // layout lacks the title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isAudioPlaying) {
        // Pause shows only when the service plays this playlist; for example, a service playing
        // another list passes true here but the play button stays visible.
        boolean isPlaying = isAudioPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the row as current, then starts the service with the play action for it; without a
     * service, or without an item at that adapter position, only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Set player type to controller audio player
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(audioIntent);
            // Clearing the view reference makes updatePlaybackUi fetch the new track's title.
            trackTitleView = null;
            // If the binding is gone, the same intent is bound and the UI update waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The playlist object goes through the manager's static holder while the intent carries only
     * the action and file name, so setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.action.SAVE", null, this, Radio194839_PlaylistManager.class);
        playlistIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio194839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which may be a different
     * object, then persists it so getPlaybackMode returns it next time.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, newMode.name());
                // commit writes synchronously, so a later getPlaybackMode reads the new value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service applies the mode through its own setter; the local copy and the preference keep
     * it for the next session.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String text) {
        // The Toast is created once with empty text and reused, so a new message replaces the one
        // on screen.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
     * for type 1, telephony; each failure shows a toast naming the sound type, otherwise
     * SetRingtoneService is started with the item, folder and type.
     */
    private void startSetRingtone(int itemIndex, int type) {
        // Check if the external storage is writable first
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony()) {
            if (type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The outcome comes back as a RINGTONE_SET or ERROR local broadcast received by
        // SetRingtoneReceiver.
        Intent intent = new Intent(Radio194839.this, SetRingtoneService.class);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private SharedPreferences getAudioPreferences() {
        // These preferences hold the shuffle and repeat modes, while the list position lives
        // separately in getPreferences.
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds "title (album, artist, year)" with only the present parts; for example title "T",
     * album "A" and year "Y" give "T (A, Y)". A shareable URI is added after a space, and a
     * missing title falls back to the bare URI.
     */
    private String formatNowPlaying(AudioItem currentItem) {
        String nowPlaying = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title == null || title.length() <= 0) {
                String uri = currentItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            } else {
                nowPlaying = title;
                String albumText = currentItem.album;
                String artistText = currentItem.artist;
                String yearText = currentItem.year;
                boolean hasAlbumText = albumText != null && albumText.length() > 0;
                boolean hasArtistText = artistText != null && artistText.length() > 0;
                boolean hasYearText = yearText != null && yearText.length() > 0;

                if (hasAlbumText || hasArtistText || hasYearText) {
                    nowPlaying += " (";
                    if (hasAlbumText) {
                        nowPlaying += albumText;
                        if (hasArtistText) {
                            nowPlaying += ", " + artistText;
                        }
                        if (hasYearText) {
                            nowPlaying += ", " + yearText;
                        }
                    } else if (hasArtistText) {
                        nowPlaying += artistText;
                        if (hasYearText) {
                            nowPlaying += ", " + yearText;
                        }
                    } else if (hasYearText) {
                        nowPlaying += yearText;
                    }
                    nowPlaying += ")";
                }

                if (currentItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.uri;
                }
            }
        }

        // Whatever was built, including an empty string for a null item, is wrapped in the
        // listening_to format.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Builds the playlist shell from the asset path with the stored shuffle mode and repeat OFF,
     * passes it through the manager's static holder, and asks the manager to expand it from the
     * resource arrays and save it; the result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194839_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194839/radio_playlist_586937_236164_194839";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Radio194839_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194839_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194839_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194839_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194839_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The indicator stays until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop collapses it.
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the row saved
     * by saveListState, then performs any pending auto-play once.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194839));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences(Context.MODE_PRIVATE) is private to this activity. The row saved by saveListState is
        // restored, or the top when none is stored.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restore the saved list position
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; a paused track of this same list is
                // not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstPending) {
                    // Returning here skips the reset below, but playFirstPending is already false
                    // on this path.
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * The manager compares the saved file's age with this limit and answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED; the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long expiryMillisecs) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.action.LOAD", null, this, Radio194839_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillisecs);
        startService(intent);
    }

    /**
     * Stored preference first, parsed with valueOf, which throws IllegalArgumentException for a
     * name that is not a ShuffleMode; then the playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playbackMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String modeName = preferences.getString(PREF_PLAYLIST_MODE, null);
            if (modeName != null) {
                playbackMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

        if (playbackMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playbackMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state and current index.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItem == RecyclerView.NO_POSITION) {
            firstItem = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, firstItem);
                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The single test behind most playback decisions: both references present and the service's
     * list describing the same playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no write-settings grant to ask for, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Accepts exactly the three types startSetRingtone receives (1, 2 and 4) and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeLabel(int type) {
        int typeLabelId;

        switch (type) {
            case 1:
                typeLabelId = R.string.ringtone;
                break;
            case 2:
                typeLabelId = R.string.notification_sound;
                break;
            case 4:
                typeLabelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeLabelId);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the key "material", whether the parent screen can be
        // navigated to.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns the localized activity title, the same string set on the toolbar in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = null;

        title = getString(R.string.Radio194839_activity_title);

        return title;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager  telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as the busy indicator when the menu item exists; otherwise
     * the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressStartPending = pending;
    }

    /**
     * Collapses the indicator if it exists and always drops a remembered request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * True for any non-null string that differs from lastBadHtml; with lastBadHtml null, every
     * non-null URI counts as new.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks the service's path for that
     * name on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs after `playlist` has already been set to newPlaylist by the receiver; if the
        // service holds a different playlist altogether, the method returns without handing
        // anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // First, see if the service playlist is playing the same item
                    int currentPlayingPos = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the one it plays;
                    // otherwise the playing item is searched in the new list, first as an item and
                    // then by URI. For example, with index 4 pointing at another item and the
                    // playing item at 7 in the new list, the new list's index becomes 7.
                    if (currentPlayingPos == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPlayingPos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the current item in the new list
                            currentPlayingPos = newPlaylist.indexOf(currentItem);
                            if (currentPlayingPos == -1) {
                                currentPlayingPos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentPlayingPos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentPlayingPos)) {
                        newPlaylist.setCurrentIndex(currentPlayingPos);
                    }
                }
                // The new list inherits the service's playback state so rows draw the playing or
                // paused marker correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // When the service had no playlist, the new list is handed over without an index or
            // state change.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The fetch state is cleared at once, before the posted work runs, so a cancel in between
        // finds nothing left to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown so the two
                    // never stack.
                    removeDialog(3);

                    String title;
                    String shoutcastInfo;
                    // Null or empty info keeps the plain item title with no stream block;
                    // otherwise a song title is added after a blank line, for example station "S"
                    // and song "Q" give "S", two line separators, then "Q".
                    if (info == null || info == StreamInfo.empty()) {
                        title = item.title;
                        shoutcastInfo = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // A status of 0 shows the offline text and any other value the online
                        // text; listener counts and bitrate follow, one per line.
                        String onlineStatusStr = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersStr = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        String peakListenersStr = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        String maxListenersStr = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        String bitrateStr = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});

                        shoutcastInfo = onlineStatusStr + lineSep + currentListenersStr + lineSep + peakListenersStr + lineSep + maxListenersStr + lineSep + bitrateStr;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag set here is what makes onPrepareDialog(2) fill the fields just
                    // stored.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener is placed on both buttons, so callers tell OK from Cancel by the `which`
     * argument; dismissing by back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        DialogInterface.OnClickListener onClickListener = clickListener;
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean error;
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                error = false;
            } else {
                error = "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before `playlist` is replaced; it is also true when the service has no
                // playlist at all.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A freshly delivered list gets the saved repeat mode (OFF when none is saved) and
                // the shuffle mode from getPlaybackMode.
                String savedRepeat = getAudioPreferences().getString(PREF_REPEAT_MODE, null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                // The list itself comes from the manager's static holder, not from the intent; a
                // null holder leaves this screen unchanged.
                Playlist currentPlaylist = Radio194839_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Resave to update the stored playlist
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused track of the newly installed list starts the blinking readout, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // An expanded list always starts with repeat OFF, unlike a loaded one, which takes
                // the saved repeat mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist currentPlaylist = Radio194839_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The busy indicator ends whether or not the holder held a list.
                stopRefreshProgress();
            } else if (!"com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio194839.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the name of a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, ending the busy indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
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
        /**
         * Registered nowhere in this class and does nothing on receipt.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;

            action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must be the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, stops any blink
                    // and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the position and play button, stops the blink, and blanks the
                    // title unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Playing restarts the progress loop through updatePlaybackUi and ends any
                    // blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0; the seek bar follows it only when it has
                    // been looked up.
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                } else {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setTimeText(timeText);
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked while the service is
                // stopped and the title does not already read no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String msg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Lowercases the activity type, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with what
     * the service is playing; the `activity` field must be set before execute, and doInBackground
     * reads the activity's fields off the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194839 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Whether queued downloads may be resumed is read once for the whole pass.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Items of another playlist are compared with AudioItem.empty(), so none of
                    // them counts as playing.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // The loop checks for cancellation at each item, so onStop's cancel ends
                        // the pass between items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentPlayingItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record marked downloaded whose file is gone loses the flag; a
                                // DOWNLOADED state without the flag gains it if the file exists,
                                // or drops to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    boolean isCacheFileOnDisk = activity.cacheFileExists(cacheItem.fileName);
                                    if (!isCacheFileOnDisk) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheFileOnDisk = activity.cacheFileExists(cacheItem.fileName);
                                    if (isCacheFileOnDisk) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are handed to the download queue again when
                                // downloads are allowed and the item is downloadable and not live.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentPlayingItem) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing item is marked STREAMING or PLAYING by the service's
                            // streaming flag, or PAUSED; a stopped service leaves its mark
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk reconciliation runs; playback marks are left
                    // as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean isCacheFileOnDisk = activity.cacheFileExists(cacheItem.fileName);
                                    if (!isCacheFileOnDisk) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheFileOnDisk = activity.cacheFileExists(cacheItem.fileName);
                                    if (isCacheFileOnDisk) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService localRef = activity.audioCacheService;
            }

            // The change flag is returned boxed because this AsyncTask is untyped.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
