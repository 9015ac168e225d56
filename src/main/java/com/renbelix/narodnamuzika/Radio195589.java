/*
 * An Android screen that lists a radio playlist, drives playback through a bound AudioService, and
 * keeps per-track cache records in step through a bound AudioCacheService. onCreate either builds
 * the playlist from resource arrays or asks Radio195589_PlaylistManager to load or expand it; the
 * result comes back as a local broadcast to PlaylistManagerReceiver, which swaps in the new
 * playlist and hands it to the service. onStart binds both services and registers three local
 * receivers, and onStop unbinds and unregisters them. Playback commands are sent as startService
 * intents to the bound service, and AudioServiceReceiver turns its state broadcasts into button,
 * title, time and blink changes. A pending auto-play request (autoPlayTrack or autoPlayPending) is
 * used once, either when the service connects or when the adapter is refreshed.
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
 * Serves as the click listener for the play, pause and stop buttons and as the item and
 * context-menu listener for the PlaylistAdapter rows. All playback requests carry player type 3.
 */
public class Radio195589 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * True from the moment bindService is called until onStop. It stops onStart from binding a
     * second time before the connection callback arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Set by the connection callback and cleared by onServiceDisconnected and onStop; playTrack
     * checks it to decide whether it must bind.
     */
    private boolean serviceBound = false;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * only clears serviceBound and leaves this reference set.
     */
    private AudioService audioService;
    /**
     * Once connected, the callback refreshes the UI, reconciles the service's playlist with this
     * screen's, and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through serviceRef, and get() can return null, which is
            // why the code below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist is reconciled, so the controls show the service's state as
            // soon as the connection exists.
            refreshPlaybackUi();
            // A service that is paused on this playlist makes the elapsed-time text blink. onStop
            // stops the blink, so it has to be restarted here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Two cases. A service with no playlist, or an empty one, is given this screen's list
            // with auto-start off. A service already holding the same playlist keeps its own
            // instance, and this screen and its adapter switch to that instance so both share one
            // current index and state.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // From here on, this screen and the service work on a single Playlist
                        // object, so index changes made through either one are seen by the other.
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // autoPlayTrack holds the "AutoPlayTrack" extra read in onCreate, or -1 when there
                // is none. Both flags are reset after one use, so a later reconnect does not start
                // the track again.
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
            // The reference in audioService is left in place; only the bound flag drops.
            serviceBound = false;
        }
    };
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Tracks whether cacheConnection is bound; onStart binds only when this is false, and onStop
     * unbinds and clears it.
     */
    private boolean cacheBound;
    /**
     * Also read by CacheSyncTask on its background thread.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file name is set first, then this screen's own cache file name is
            // passed to mergeAndDeleteCache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195589_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // trackLoader is dropped together with the connection.
            trackLoader = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible. It is started while
     * playback is paused and stopped on Playing, Stopped, Preparing and in onStop; each of those
     * places also sets the view back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread. Callbacks from the track-info tasks post their
     * UI work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Found lazily by setTimeText. Used as the view for the blink and for posting positionUpdater.
     */
    private TextView timeCurrentView;
    /**
     * Found lazily by setTrackTitle. onStop and playTrack set it to null, so the next
     * refreshPlaybackUi writes the now-playing text again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop;
     * positionUpdater and POSITION_CHANGED skip the bar while it is null.
     */
    private SeekBar seekBar;
    private ImageButton stopButton;
    /**
     * Rotation of the default display, read at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * The three receivers are created and registered in onStart only while null. onStop
     * unregisters them and sets them to null, so each start registers exactly one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Root of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved only while the dialog is showing and
     * restored in onCreate, defaulting to 0.
     */
    int trackInfoScrollY;
    /**
     * The text for the track-info dialog. These fields are written by the fetch callbacks and
     * saved in onSaveInstanceState, so the dialog can be shown again after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched behind the progress dialog (id 3). It is parcelled
     * under "GettingTrackInfo"; a restored non-null value makes onCreate treat the track info as
     * still showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read when the dialog is prepared and is also saved and restored
     * across recreation. A live-stream URI equal to this value skips the metadata download, and
     * empty stream info is shown instead.
     */
    volatile String lastBadHtml;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then expands the refresh item, and showRefreshItem clears the flag once
     * it has done so itself.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding by the
     * playlist manager. It enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once the service and playlist are both ready;
     * refreshAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be replaced by the service's instance on connect, or
     * by a manager result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheLoader trackLoader;
    private int swatchColor;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved and restored.
     */
    private String statusText;
    /**
     * -1 until onCreate asks StationNames for the default; used for the station name in share
     * text.
     */
    int stationIndex = -1;
    /**
     * Holds which sound type (1 ringtone, 2 notification, 3 alarm) and which track are waiting on
     * a permission dialog or the write-settings screen; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * One Toast is reused so a new message replaces the one already shown instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Both tint values are replaced by applyToolbarTheme, which runs at the end of onCreate and
     * again from onToolbarSwatchReady.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccent = -536870913;
    /**
     * Switches for the long-press menu entries. As set here, only the share entry (plus track
     * info) is added to the menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Index from the "AutoPlayTrack" intent extra, or -1 for none; cleared after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask refreshTask;

    private static String getEventName() {
        // Produces "radio_event" by lower-casing the type name.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker about the "material" parent for this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195589_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The share item is pinned to the action bar with the share icon when shareVisible is set, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set. A spinner
     * that was requested earlier through showRefreshItem is expanded here, because that is the
     * first moment refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // progressStarted means an expand began before the menu was built; showRefreshItem
            // expands the item now and clears the flag.
            if (progressStarted) {
                showRefreshItem();
            }
        } else {
            // Clearing the field makes showRefreshItem and hideRefreshItem skip the menu and only
            // track the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the adapter on the first call and after that only swaps its playlist. It then scrolls
     * to the saved "listIndex" and consumes any pending auto-play. Returns at once before the
     * recycler exists.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio195589));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity; savePlaybackState writes "listIndex" to the
        // same file.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        boolean changedPlaylist;
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it does not restart something already active here. Example: service
            // paused on this same playlist with autoPlayTrack 2: nothing plays, but autoPlayTrack
            // is still reset to -1.
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                changedPlaylist = !playlist.isSamePlaylist(audioServicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && changedPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                changedPlaylist = !playlist.isSamePlaylist(audioServicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && changedPlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE values written by
     * setPlaylistMode and setRepeatMode.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode wins. Without one, the current playlist's mode is used, then the service's,
     * and SEQUENTIAL last. Enum valueOf throws IllegalArgumentException if the stored name matches
     * no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPlaybackPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode rtn = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (rtn == null) {
            if (playlist != null) {
                rtn = playlist.shuffleMode;
            } else if (audioService != null) {
                rtn = audioService.getShuffleMode();
            } else {
                rtn = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return rtn;
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed to ensureStoragePermission. A granted
     * first result sets that sound for the stored track. The pending fields are cleared after
     * every result, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Records the pending request first, because the rationale dialog and the system permission
     * prompt both answer later. If the permission is already granted, the sound is set at once and
     * the pending fields are cleared. A type outside 1 to 3 sets nothing.
     */
    private void ensureStoragePermission(int type, int track) {
        permissionRequestCode = type;
        permissionTrackIndex = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog asks the question first. OK continues to the system prompt;
                // Cancel, any other button or backing out clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored field is read here because the dialog's click
                                        // runs after this method has returned.
                                        ActivityCompat.requestPermissions(Radio195589.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is the sound type itself, which is how
                // onRequestPermissionsResult knows which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set on a device with a phone radio. Each
     * failure shows a toast and stops. On success the work goes to SetRingtoneService with the
     * item, the playlist folder and the sound type.
     */
    private void setRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager sound type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Play hands this playlist to the service and starts the playlist's current index (0 when
     * there is no playlist). Pause and stop forward the service's own actions. Previous and next
     * use the service only when it is playing this playlist. Shuffle flips between two modes, and
     * repeat cycles through three.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Every service command depends on the connection; a press before
                    // onServiceConnected does nothing.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int trackIndex;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        // Builds the event name and the title text, as the other playback actions
                        // also do.
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {  // Service has current track; use it to skip prev/next
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        // When the service holds another playlist, only the local selection moves
                        // and the rows redraw; nothing starts playing.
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
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {  // Service has current track; use it to skip prev/next
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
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
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the next press returns to
                    // SEQUENTIAL.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Without a playlist the current mode counts as OFF, so the press picks
                    // ONE_TRACK; setRepeatMode then updates only the service and the saved
                    // preference.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, and saves its name under PLAYLIST_MODE. getPlaylistMode then returns it for later
     * builds. commit writes synchronously. A null or empty text (the menu path) changes the mode
     * without a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String playlistModeText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getPlaybackPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (playlistModeText != null && playlistModeText.length() > 0) {
            showToast(playlistModeText);
        }
    }

    /**
     * Same order as setPlaylistMode, but the service is told through setRepeatMode. The saved
     * REPEAT_MODE is read back when a loaded playlist arrives in PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String repeatModeText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getPlaybackPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (repeatModeText != null && repeatModeText.length() > 0) {
            showToast(repeatModeText);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handled items return true. Anything left false goes on to super, including the two shuffle
     * items, which change the mode but do not set rtn.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // The repeat items do nothing without a playlist, so those presses also go on to
            // super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    rtn = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    rtn = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    rtn = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.share:
                // The share text comes from the service's now-playing text plus the item's URI
                // when it can be shared. If the service has no current track, the local current
                // item is described instead. If both give nothing, the text falls back to
                // listening to the station name.
                String shareTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0
                            && !titleText.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, titleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTitle = describeNowPlaying(playlist.getCurrentItem());
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                rtn = true;
                break;
            case R.id.refresh:
                // The scroll and playback state is saved before the playlist is rebuilt by the
                // manager. PLAYLIST_EXPANDED later swaps the new list in and hides the spinner
                // that expandPlaylist shows.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                rtn = true;
                break;
            case R.id.goto_current_track:
                // Only shows a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rtn = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                rtn = true;
                break;
            default:
                rtn = false;
        }
        if (!rtn) {
            rtn = super.onOptionsItemSelected(item);
        }
        return rtn;
    }

    /**
     * Reuses one Toast so fast mode changes overwrite the message instead of stacking; empty text
     * is ignored.
     */
    private void showToast(String toastText){
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                int toastDuration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", toastDuration);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Reads the player type, binds the audio service with a START intent and player type 3 unless
     * a bind is bound or in progress, and binds the cache service. It then registers the three
     * local receivers and refreshes the controls. broadcastManager is created in onCreate, so that
     * must run first.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so a quick
        // stop and start does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // AudioServiceReceiver ignores all of these actions unless the service is playing this
            // playlist.
            IntentFilter intentFilter =
                    new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // The action names carry this screen's prefix, so they match only results from
            // Radio195589_PlaylistManager.
            IntentFilter intentFilter =
                    new IntentFilter("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Uses whatever service reference is held; the rest of the state catches up in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Stores the pending info fetch, the dialog flag and texts, the refresh flags and the status
     * text. onCreate reads them back; onRestoreInstanceState adds nothing beyond super.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key is "LastBad7Html", and onCreate reads the same key.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists react. The manager's saved status decides the next step: EXPANDED
     * triggers a fresh expand, and SAVED reloads the JSON with an age limit of 86400000 ms, which
     * is 24 × 60 × 60 × 1000, or one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195589_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained for a configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first fully visible row and the playback state whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * stops the position polling. It also drops cached views, stops the blink and collapses the
     * refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skipped while the manager is busy, so this save does not collide with a save or
            // expand already running.
            if (!Radio195589_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Both flags drop together, so the next onStart binds again.
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (timeCurrentView != null) {
            // positionUpdater re-posts itself every second while playing; removing it here ends
            // that chain while the screen is hidden.
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        // These cached views are found again after restart. A null title view lets
        // refreshPlaybackUi write the now-playing text again.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback no longer has work to deliver here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * True only when the service is present and its playlist is the same as this one according to
     * isSamePlaylist. Play and pause buttons, previous and next, and every AudioServiceReceiver
     * broadcast are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
        );
    }
    
    /**
     * The pause button shows only when pausing is asked for and the service is on this playlist;
     * otherwise play shows. Exactly one of the two is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean shouldBePausing = showPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldBePausing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldBePausing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a TelephonyManager the device still counts as a phone; only PHONE_TYPE_NONE counts
     * as no phone. The ringtone menu entry and setRingtone both depend on this.
     */
    private boolean isPhoneDevice() {
        boolean rtn = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            rtn = true;
        } else {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                rtn = false;
            } else {
                rtn = true;
            }
        }
        return rtn;
    }
    
    /**
     * True for a non-null value that differs from lastBadHtml; null gives false. Example:
     * lastBadHtml null and a URI "x" gives true, so the stream metadata is fetched.
     */
    private boolean isNewBadHtml(String badHtml) {
        boolean rtn = false;
        
        if (badHtml != null && !badHtml.equals(lastBadHtml)) {
            rtn = true;
        }
        return rtn;
    }
    
    /**
     * statusText is updated even while the view is missing, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }
    
    /**
     * Saves the first fully visible row, or 0 when there is none (NO_POSITION, as for an empty
     * list). With a playlist it also saves the playback state name and current index. Nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();            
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
    
    /**
     * Before API 23 (M) the write-settings permission is granted at install, so true is returned;
     * from M on, the user must grant it and Settings.System.canWrite reports it.
     */
    private boolean canWriteSettings() {
        boolean rtn = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rtn = Settings.System.canWrite(this);
        }
        return rtn;
    }
    
    /**
     * With the menu item present, the spinner expands at once and the flag is cleared. Without it,
     * progressStarted is set so onCreateOptionsMenu expands the spinner when the menu is built.
     */
    private void showRefreshItem() {
        boolean wait = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            wait = false;
        }
        progressStarted = wait;
    }
    
    /**
     * Also clears progressStarted, so a menu built later starts without the spinner.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }
    
    /**
     * Does anything only when the service is on this playlist. It sets the title, but only when
     * the title view has not been looked up yet, shows the position or 0:00 when the position is
     * -1, and schedules one position poll a second later while playing. Last, it sets the play or
     * pause button.
     */
    private void refreshPlaybackUi() {
        int currentPosition;

        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // After a null title view (fresh start, onStop or playTrack), setTrackTitle both
                // writes the text and caches the view, so later refreshes leave the title alone.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing any earlier post first keeps a single polling chain; a second
                        // chain would update twice a second.
                        timeCurrentView.removeCallbacks(positionUpdater);
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Polls the service position once a second while it plays and writes it to the seek bar, if
     * found, and to the time text. The chain stops after the first tick on which the service is
     * not playing.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the time view on first use; before the controls are inflated the call changes nothing.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters. The broadcast manager is created before onStart uses it, the controls stub is
     * inflated before the buttons are looked up, and the recycler is set up before refreshAdapter
     * may run. Saved state is restored before the playlist source is chosen, because it decides
     * the load age and the refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio195589_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);

            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout of itself when only the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        
        // True when the track-info dialog was open or a fetch was pending before recreation; it
        // then asks for a playlist load with age 0 instead of one day.
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isShowingTrackInfo = true;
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
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is still loading or expanding from an earlier instance, no new request is
        // sent; the result arrives through PlaylistManagerReceiver. Only a fresh start recomputes
        // the flags, and the spinner is shown again while an expand is in progress.
        if (Radio195589_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio195589_track_types,
                        R.array.Radio195589_track_files);
            }
            if (Radio195589_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195589_track_types,
                    R.array.Radio195589_track_files);

            // Expandable playlists are loaded from the saved JSON by the manager.
            // PLAYLIST_NOT_LOADED then falls back to expanding from resources.
            if (playlistExpandable) {
                needRefreshAction = true;
                long expirationTime = 86400000L;
                if (isShowingTrackInfo) {
                    expirationTime = 0;
                }
                loadPlaylist(expirationTime);
            } else {
                // Plain playlists are built right away from the resource arrays, with automatic
                // expansion, the saved shuffle mode and repeat off, and are shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195589/radio_playlist_586937_236164_195589";
                expander = expander.withResources(this,
                        R.array.Radio195589_track_files,
                        R.array.Radio195589_track_titles,
                        R.array.Radio195589_track_descriptions,
                        R.array.Radio195589_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate once a delayed ad load is
        // signalled.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int defaultColor) {
        // -1 means no swatch colour; the controls background is then left as it is and only the
        // theme colours are applied.
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;

            LinearLayout monitorLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (monitorLayout != null) {
                monitorLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the permission is now granted
     * and a request is still pending, the flow continues to the storage permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the sound flow on API 23 and later. The pending request is stored, a
     * confirmation is shown, and OK opens the system write-settings screen. onActivityResult
     * resumes the flow with code 50.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        permissionRequestCode = type;
        permissionTrackIndex = track;

        int messageResId;
        messageResId = R.string.write_settings_permission_request;

        showConfirmDialog(getString(messageResId),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the system screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or a touch
     * outside the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Id 2 is the track-info dialog; its view is kept in trackInfoView for onPrepareDialog and for
     * saving the scroll position, and OK or cancel clears showingTrackInfo. Id 3 is the
     * indeterminate progress dialog shown while info is fetched. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog rtn;

        switch (id) {
            case 2:
                android.support.v7.app.AlertDialog.Builder builder;
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                rtn = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and forgets the pending
                        // item, so a late result finds nothing to show.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog instead of dismiss makes the next showDialog(3) run
                            // onPrepareDialog again, and that is where a new fetch starts.
                            removeDialog(3);
                        }
                    }
                });

                rtn = progressDialog;
                break;
            default:
                rtn = super.onCreateDialog(id);
        }

        return rtn;
    }

    /**
     * For id 2 the saved fields fill the dialog. For id 3 the fetch for pendingTrackItem starts
     * here, so each time the progress dialog is shown, a request is sent.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        TextView textView;
        
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String textValue;
                    
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textValue = trackInfoTitle;
                    } else {
                        textValue = getString(R.string.track_has_no_title);
                    }
                    textView.setText(textValue);
                }

                // Each optional field has a heading, a divider line and a value. The three are
                // shown or hidden together, so an empty artist leaves no empty heading behind.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistValueText != null) {
                        artistValueText.setText(trackInfoArtist);
                        artistValueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistValueText != null) {
                        artistValueText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumValueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumValueText != null) {
                        albumValueText.setText(trackInfoAlbum);
                        albumValueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumValueText != null) {
                        albumValueText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearValueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearValueText != null) {
                        yearValueText.setText(trackInfoYear);
                        yearValueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearValueText != null) {
                        yearValueText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastValueText != null) {
                        shoutcastValueText.setText(trackInfoShoutcast);
                        shoutcastValueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastValueText != null) {
                        shoutcastValueText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the dialog is laid out and its content
                        // height is known. The offset is the restored value, or 0 for a new
                        // dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;

                // Live streams get server metadata through StreamInfoTask, unless the URI equals
                // lastBadHtml; then empty info is shown right away, with only the title and
                // description.
                if (trackItem.type.isLiveStream()) {
                    String currentHtml = trackItem.uri;

                    if (isNewBadHtml(currentHtml)) {
                        pendingTrackItem = trackItem;

                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public final void onResult(StreamInfo trackInfo) {
                                showTrackInfo(trackItem, trackInfo);
                            }

                            // The error path posts to the main thread and clears the task and the
                            // pending item before removing the progress dialog and showing the
                            // error.
                            @Override
                            public final void onError(String html, int code) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            trackInfoTask = null;
                                            pendingTrackItem = null;
                                            removeDialog(3);
                                            Toast.makeText(Radio195589.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{ trackItem.uri });
                    } else {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    // Other tracks get tag info through a TrackInfoCallback: bundled assets are
                    // read through a file descriptor, and everything else by URI.
                    pendingTrackItem = trackItem;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo trackInfo) {
                            // Both fields are cleared before the UI post, so a cancel of the
                            // progress dialog after completion finds no task to cancel.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);

                                    trackInfoTitle = trackItem.title;
                                    // Artist, album and year start empty, so their rows are hidden
                                    // when the task returns no info.
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    if (trackInfo != null) {
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        public final void onCancelled(AudioItem audioItem) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio195589.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    };

                    // The asset path joins the playlist folder and the item URI when the folder is
                    // set. Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null or
                    // empty folder leaves "a.mp3".
                    if (trackItem.isAsset()) {
                        AssetInfoTask playTask = new AssetInfoTask(listener);
                        trackInfoTask = playTask;

                        try {
                            String fileName = trackItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            
                            String assetPath = fileName;
                            if (folderName != null && !"".equals(folderName)) {
                                assetPath = folderName + "/" + fileName;
                            }

                            // openFd throws an IOException when the asset cannot be opened as a
                            // descriptor, and the catch below reports that like any other fetch
                            // failure.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                            playTask.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
                        } catch (IOException e) {
                            // The task and the pending item are cleared at once, and the dialog
                            // removal is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio195589.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask playTask = new RemoteInfoTask(listener);
                        trackInfoTask = playTask;

                        playTask.execute(new String[]{ trackItem.uri });
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed and the error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Radio195589.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the task and the pending item at once, then on the main thread replaces the progress
     * dialog with the track-info dialog. Real stream info adds the song title under the track
     * title and a block of server figures. Empty info gives only the title and description.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // The != test compares identity with the object returned by
                    // StreamInfo.empty(), which is how the empty result of the skipped-download
                    // path is recognised.
                    if (trackInfo != null && trackInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio 1" and song title "Artist - Song" give
                            // "Radio 1", two line separators, then "Artist - Song".
                            trackInfoTitle = trackItem.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        int resId;
                        // A non-zero status is shown as online and zero as offline, followed by
                        // one line each for current/unique, peak and max listeners, and the
                        // bitrate without a trailing separator.
                        if (trackInfo.status != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }
                        sb.append(getString(resId)).append(newline);

                        sb.append(getString(R.string.metadata_current_listeners,
                                Integer.valueOf(trackInfo.currentListeners),
                                Integer.valueOf(trackInfo.uniqueListeners))).append(newline);

                        sb.append(getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(trackInfo.peakListeners))).append(newline);

                        sb.append(getString(R.string.metadata_max_listeners,
                                Integer.valueOf(trackInfo.maxListeners))).append(newline);

                        sb.append(getString(R.string.metadata_bitrate,
                                Integer.valueOf(trackInfo.bitrate)));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = trackItem.title;

                        trackInfoShoutcast = "";
                    }

                    // Stream results never fill artist, album or year, so those rows stay hidden;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * -1 takes the text colour from the themed context of the toolbar_theme attribute, when that
     * attribute resolves; any other value is used as the colour directly. The accent starts as
     * that colour and is replaced by the theme accent when the attribute resolves. The play, pause
     * and stop icons and the title and time text are then tinted.
     */
    private void applyToolbarTheme(int resource) {
        if (resource == -1) {
            int drawableResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (drawableResId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, drawableResId));
            }
        } else {
            toolbarColor = resource;
        }
        
        toolbarAccent = toolbarColor;
        int toolbarThemeAttrResId = R.attr.toolbar_theme;
        int drawableResId = ThemeUtils.resolveAttr(this, toolbarThemeAttrResId);
        if (drawableResId != 0) {
            toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, drawableResId), toolbarColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with toolbarColor.
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id: 6 track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads
     * both back. The ringtone entry also needs a phone radio, and invalid positions get no
     * entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            boolean validPosition = playlist.isValidIndex(position);
            if (validPosition) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    String title = audioItem.title;
                    contextMenu.setHeaderTitle(title);
                    contextMenu.add(
                            6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // Without an item the generic header is used and the track-info entry is left
                    // out.
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isPhoneDevice()) {
                    contextMenu.add(
                            1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(
                            2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(
                            3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(
                            4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The menu item id is the playlist position and the group id picks the action; an id of -1 and
     * unknown groups go to super. Actions that need a bound service or playlist do nothing without
     * one.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rtn = true;

        int groupId;
        AudioItem audioItem;
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                // The item is stored as pending and the progress dialog is shown;
                // onPrepareDialog(3) then starts the fetch.
                case 6: // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;

                            showDialog(3);
                        }
                    }
                    break;
                // The sound flow has up to three steps: the write-settings permission (API 23 and
                // later), then the storage permission, then setRingtone. Each step keeps the type
                // and position in the pending fields.
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                    // The shared text describes the tapped row, not the track playing in the
                    // service, and falls back to the station name when it is empty.
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = describeNowPlaying(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, stationIndex));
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
                // Builds a PLAY intent for this row with the playlist id, the manager prefix, the
                // title and a service PendingIntent that reloads the saved playlist JSON. It is
                // wrapped in a PendingIntent for the cache service to fire after the download.
                // Each PendingIntent gets a new IdGenerator request code; PendingIntents that
                // differ only in extras would otherwise be treated as the same one.
                case 11: // download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            PendingIntent pendingIntent;
                            final Playlist finalPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (finalPlaylist != null) {
                                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                        finalPlaylist.id);
                            }
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio195589_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
                            }
                            Intent serviceIntent = Radio195589_PlaylistManager.createLoadIntent(
                                    this, "Radio195589_playlist.json");
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            serviceIntent,
                                            0));
                            pendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    intent,
                                    0);
                            if (pendingIntent != null) {
                                // A bound cache service gets the download directly; otherwise an
                                // explicit DOWNLOAD intent with AUTOPLAY and the PendingIntent
                                // starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra(
                                            "com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra(
                                            "com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without playing. Live streams and items that are not downloadable are
                // skipped.
                case 12: // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                case 15: // play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the service plays this playlist and the row is
                    // its current track, so a long-press on another row cannot stop the active
                    // one.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track the service stops playback and the saved cache progress
                // goes back to 0. For other rows only the progress is reset, which needs the cache
                // service. The list redraws only when something changed.
                case 18: // restart
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cached file
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // starts the service to do it.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    rtn = super.onContextItemSelected(item);
            }
        } else {
            rtn = super.onContextItemSelected(item);
        }

        return rtn;
    }

    /**
     * Builds "title (album, artist, year)" using only the parts present, adds the URI when it can
     * be shared, and falls back to the URI when there is no title. The result goes into the
     * listening_to string. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)".
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                if (audioItem.hasShareableUri()) {
                    // The title is non-empty here, so a space always separates it from the URI.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                shareText = title;
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Publishes a skeleton playlist (path, automatic expansion, saved shuffle mode, repeat off)
     * through the manager's shared current playlist before the service starts, then sends EXPAND
     * with the resource array ids. The manager saves the result to the JSON file and replies with
     * PLAYLIST_EXPANDED, and the spinner stays until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio195589_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195589/radio_playlist_586937_236164_195589";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio195589_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195589_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195589_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195589_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195589_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195589_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }


    /**
     * Asks the manager to read the saved JSON if it is newer than the age limit in milliseconds.
     * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long expirationTime) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.action.LOAD", null,
                this, Radio195589_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195589_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's shared field and then written out to the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.action.SAVE", null,
                this, Radio195589_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195589_playlist.json");

        // Set before startService, so the service finds this playlist when it handles SAVE.
        Radio195589_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the local index first. Playback starts only when the adapter has an item at that index
     * and the service is known; this intent carries no player-type extra. If the service is not
     * bound, the same PLAY intent is used to bind, and onServiceConnected refreshes the UI;
     * otherwise it is refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null
                ? adapter.getItem(index) : null;

        boolean playingSpecificTrack = trackItem != null;

        if (playingSpecificTrack && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next refreshPlaybackUi write the new
            // track's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist. A service without a
        // playlist simply gets the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this screen's playlist object, no index is
                // copied. Otherwise the service's playlist must match the new one according to
                // isSamePlaylist, or the service is left untouched.
                if (!audioServicePlaylist.isIdentical((Object) playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when its item is still the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // by item and then by URI. Example: the playing item moved from row 3 to row
                    // 5, so indexOf gives 5 and row 5 becomes current.
                    int playingIndex = audioServicePlaylist.getCurrentIndex();
                    if (playingIndex == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(playingIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            playingIndex = newPlaylist.indexOf(currentTrackItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // index as it is.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Copying the service state lets the new list's rows show the right playing or
                // paused marks.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs on a background thread and checks the cache record of each playlist track against the
     * file on disk and the service's playback. It returns whether any record changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute; the loop
     * stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio195589 activity;

        @Override
        @SuppressWarnings("ConstantConditions")
        protected final Object doInBackground(Object[] params) {
            int playlistCount;
            int currentIndex;
            AudioItem audioItem;
            AudioItem currentTrackItem;
            String trackId;
            boolean changed;
            boolean storageReady;
            boolean isCacheable;
            boolean isCacheItemCached;
            boolean isCachedTypeCorrect;

            Playlist loadedPlaylist;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            Boolean rtn = null;
            changed = false;
            // Needs both a playlist and the cache service; without them nothing changes and false
            // is returned.
            if ((loadedPlaylist = activity.playlist) != null
                    && activity.audioCacheService != null) {
                storageReady = true;
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean isPlayingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlayingThis) {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    } else {
                        // The empty item matches no playlist item, so no row is taken to be
                        // playing when the service is on another playlist.
                        currentTrackItem = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();
                    for (currentIndex = 0; currentIndex < count && !isCancelled(); ++currentIndex) {
                        audioItem = activity.playlist.getItem(currentIndex);
                        if (audioItem != null) {
                            isCacheable = audioItem.isDownloadable();
                            trackId = audioItem.uri;
                            isCacheItemCached = audioItem.isSameAs(currentTrackItem);
                            // Only tracks with a cache record are checked here; the playback
                            // status step below also covers the current track.
                            if (activity.audioCacheService.hasItem(trackId)) {
                                // A record marked downloaded loses that mark when its file name
                                // is empty or missing on disk.
                                if ((cacheItem = activity.audioCacheService.getCacheItem(trackId)).downloaded) {
                                    isCachedTypeCorrect = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isCachedTypeCorrect) {
                                        activity.audioCacheService.setDownloaded(trackId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isIncompletelyCached = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isIncompletelyCached) {
                                        activity.audioCacheService.setDownloaded(trackId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                                state = cacheItem.state;
                                // Queued downloads are queued again when the network allows it,
                                // but only for downloadable non-stream items. Playing or streaming
                                // marks on tracks that are not the service's current track of this
                                // playlist are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (isCacheable && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThis || !isCacheItemCached)) {
                                    activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record takes its status from the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused.
                            if (isPlayingThis && isCacheItemCached) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and no playback status is
                    // touched.
                    playlistCount = activity.playlist.size();
                    for (currentIndex = 0; currentIndex < playlistCount && !isCancelled(); ++currentIndex) {
                        audioItem = activity.playlist.getItem(currentIndex);
                        if (audioItem != null) {
                            trackId = audioItem.uri;
                            if (activity.audioCacheService.hasItem(trackId)) {
                                if ((cacheItem = activity.audioCacheService.getCacheItem(trackId)).downloaded) {
                                    isCachedTypeCorrect = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isCachedTypeCorrect) {
                                        activity.audioCacheService.setDownloaded(trackId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isIncompletelyCached = storageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isIncompletelyCached) {
                                        activity.audioCacheService.setDownloaded(trackId, true);
                                    } else {
                                        activity.audioCacheService.setStatus(trackId, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            rtn = new Boolean(changed);

            return rtn;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The list redraws only for a finished run that changed something.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not on this playlist. State changes drive the
     * buttons, the blink, the seek bar and the title, then redraw the rows. Position, now-playing
     * text and error broadcasts each update only their own view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    case Playing:
                        // Refreshing here also starts the one-second position polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Stopped is the only place the seek bar is looked up; it goes back to 0
                        // with the time.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is cleared unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button, and
                        // resets the bar and the time.
                        if (audioService != null) {
                            String titleExtra = audioService.getNowPlayingText();
                            setTrackTitle(titleExtra);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                
                // Empty text becomes no_track. While stopped, any new text is replaced by an empty
                // one if the title shows something other than no_track, so a stopped player does
                // not show a stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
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
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateServicePlaylist;

            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;

                Playlist.ShuffleMode shuffleMode;

                Playlist loadedPlaylist;

                // Decided before the playlist is replaced: the service receives the new list only
                // when it has none or was playing the old one.
                updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist takes the saved repeat mode (off when none is saved) and the current
                // shuffle mode.
                String savedRepeat = getPlaybackPrefs().getString("REPEAT_MODE", null);
                // valueOf throws if the saved name matches no RepeatMode constant.
                repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                loadedPlaylist = Radio195589_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the saved repeat mode and the current shuffle mode, is
                    // synced with the service, and is shown. It is then saved back through the
                    // manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist restarts the blink, as on connection.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy (missing or older than the age limit), so the playlist is
                // rebuilt from resources.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;

                Playlist.ShuffleMode shuffleMode;

                Playlist loadedPlaylist;

                updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // An expanded list starts with repeat off rather than the saved repeat mode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();

                loadedPlaylist = Radio195589_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner shown by expandPlaylist is hidden here, whether or not a playlist
                // came back.
                hideRefreshItem();
            } else if ("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renbelix.narodnamuzika.Radio195589.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
                    // effect, hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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
}
