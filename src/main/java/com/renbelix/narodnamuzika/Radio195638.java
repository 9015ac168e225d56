/*
 * Shows a radio station Playlist in a RecyclerView, drives playback by sending action intents to a
 * bound AudioService, and reconciles row cache states through a bound AudioCacheService. The
 * playlist is built straight from resource arrays or, when those arrays make it expandable, it is
 * loaded, expanded and saved by Radio195638_PlaylistManager, whose results come back as local
 * broadcasts. onStart binds both services and registers three receivers, and onStop undoes each of
 * those steps, so those fields are live only in between. Track info is fetched behind progress
 * dialog 3 and shown in dialog 2. Sound-setting actions pass permission checks before
 * SetRingtoneService starts.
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so taps on rows and buttons all end up in playTrack, onClick or
 * onContextItemSelected below.
 */
public class Radio195638 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means not yet chosen. onCreate fills it with the default station index.
     */
    int stationIndex = -1;
    private static boolean initialized = true;


    /**
     * Intent actions sent to Radio195638_PlaylistManager by loadPlaylistFile, savePlaylistFile and
     * expandPlaylist; the manager reports back with the PlaylistManager broadcast actions
     * registered in onStart.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.renbelix.narodnamuzika.Radio195638.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.renbelix.narodnamuzika.Radio195638.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.renbelix.narodnamuzika.Radio195638.PlaylistManager.action.EXPAND";

    /**
     * Passed as the FILENAME extra on every load, save and expand request and to createLoadIntent,
     * so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_LIST_DATA_FILE = "Radio195638_playlist.json";

    /**
     * Assigned to PlaylistExpander.path both in expandPlaylist and in the resource-built branch of
     * onCreate, so both ways of building the playlist give it the same path.
     */
    private static final String STORAGE_KEY = "Radio195638/radio_playlist_586937_236164_195638";
    /**
     * Handed to the cache service as its current file as soon as cacheConnection connects.
     */
    private static final String PLAYER_CACHE_LIST = "audio_cache.dat";

    /**
     * One checker shared by all instances of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The first three keys name entries in this activity's own getPreferences store, written by
     * savePlaybackState; only the list position is read back, by refreshPlaylistView.
     * EXTRA_PLAYER_TYPE is an intent extra that goes with the value 3 on play and start intents.
     */
    static private final String EXTRA_PLAYER_STATE = "playerState";
    static private final String EXTRA_CURRENT_LIST_POSITION = "listIndex";
    static private final String EXTRA_CURRENT_TRACK = "currentTrack";
    static private final String EXTRA_PLAYER_TYPE = "com.renbelix.narodnamuzika.extra.PLAYER_TYPE";

    static public final String NOTIFICATION_EXTRA = "fromNotification";

    /**
     * Keys for the instance-state Bundle; onSaveInstanceState writes them and onCreate reads them
     * back after the activity is recreated.
     */
    static private final String GETTING_TRACK_INFO = "GettingTrackInfo";
    static private final String LAST_BAD_TRACK_HTML = "LastBad7Html";
    static private final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static private final String STATUS_TEXT = "StatusText";
    static private final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static private final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static private final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static private final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Text shown by dialog 2. setTrackInfo or the TrackInfoCallback in onPrepareDialog fills these
     * fields, onPrepareDialog copies them into the dialog views, and they are saved in the Bundle
     * so an open dialog keeps its content across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The fetch in progress for dialog 3. Cancelling the progress dialog or destroying the
     * activity cancels it, and it is set to null as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item URI by isNewTrackInfo to decide whether a live-stream lookup is
     * started; volatile so a write from one thread is seen by reads on another. Saved under
     * LAST_BAD_TRACK_HTML.
     */
    volatile String lastTrackInfoHtml;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the service receiver compares it with the no_track string before clearing
     * the title.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Both colors start as the literal default and are replaced by applyThemeColors once the theme
     * or the toolbar swatch supplies a color.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Background color taken from onToolbarSwatchReady and applied to the music controls.
     */
    private int toolbarColor;
    /**
     * Feature switches for the row context menu. With these initial values, the ringtone,
     * notification and alarm entries are not added and the share entry is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Toggled by titleBlinker on each run to alternate the time view between visible and
     * invisible.
     */
    private boolean titleVisible = false;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from Playlist.isExpandable. When true, the playlist goes through the manager's file load,
     * expand and save cycle.
     */
    private boolean playlistExpandable;

    /**
     * The refresh action from the options menu, or null when the menu has not been built or the
     * item was removed because needsRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * True when startRefreshProgress ran before refreshItem existed; onCreateOptionsMenu then
     * starts the progress it could not show earlier.
     */
    private boolean refreshProgressActive;
    /**
     * Decides whether the refresh menu item is kept. Set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needsRefresh;

    /**
     * The list being shown. It can be replaced by the service's own instance in onServiceConnected
     * or by the manager's playlist in PlaylistManagerReceiver, so code must not hold an older
     * reference.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader taskFragment;

    /**
     * Root view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is open. The dialog's OK and cancel handlers clear it, and onCreate uses
     * it to choose the playlist load timeout.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for dialog 3. It is saved as a Parcelable so onCreate can
     * tell that a fetch was underway before recreation.
     */
    AudioItem trackInfoItem;

    /**
     * When true and no explicit autoPlayTrack is set, track 0 plays once both the service and the
     * playlist are available.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Local broadcast manager used to register and unregister all three receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Valid only between onServiceConnected and onStop; most uses check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding marks a bind request in flight so onStart and playTrack do not issue a second
     * bindService call before the first connects.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cache service reference, set when cacheConnection connects; cacheBound tracks whether onStop
     * must unbind it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation of row cache states, cancelled in onStop.
     */
    private CacheStateTask cacheTask;
    /**
     * Reused by showAlertToast for every message, so it is created once and only its text changes
     * afterwards.
     */
    private Toast alertToast = null;

    /**
     * Connection to AudioService. When it connects it syncs the UI, settles which Playlist
     * instance both sides use, and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the result of get() is checked for
            // null before each use below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            syncPlaybackUi();
            // A service paused on this same playlist makes the time view blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // If the service already holds a non-empty playlist that is the same logical list, the
            // activity adopts the service's instance so both share the current index and state. If
            // the service's playlist is null or empty, ours is handed over. A non-empty different
            // playlist is left alone, so the service keeps playing it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The same value 3 also goes into every EXTRA_PLAYER_TYPE extra this
                        // activity sends.
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit track from the launch intent wins over the pending flag. For
                // example, AutoPlayTrack 2 plays index 2, then both markers are reset so the
                // playback cannot start twice; the return skips the track-0 path.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it sets the cache list file and hands over the
     * second named cache file; on disconnect it drops the cache state fields.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file is set before mergeAndDeleteCache is called with the other name.
            audioCacheService.setCurrentFile(PLAYER_CACHE_LIST);
            audioCacheService.mergeAndDeleteCache("Radio195638_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            taskFragment = null;
            isCacheEnabled();
        }
    };

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * telephony service counts as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the sound type stored in
     * pendingRequestCode; 50 identifies the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int PERMISSION_REQUEST_SYSTEM_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Together with pendingRequestCode, remembers which track and sound type the user picked while
     * a permission dialog or the settings screen is open. Every exit path resets both to -1.
     */
    private int pendingTrackIndex = -1;


    /**
     * Before Android M (API 23) there is no runtime write-settings grant, so writing is assumed
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Second stage of setting a sound, after write-settings is granted. Without the storage
     * permission it either shows a rationale dialog or requests the permission directly, and the
     * answer arrives in onRequestPermissionsResult. With the permission it applies the sound at
     * once.
     */
    private void handleSoundPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The dialog's positive button requests the permission; the negative button, any
                // other button or a cancel drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dlgInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode so
                                        // onRequestPermissionsResult gets the same code that picks
                                        // the sound type there.
                                        ActivityCompat.requestPermissions(Radio195638.this,
                                                new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingRequestCode);
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Maps the request code to a RingtoneManager type; for example,
            // PERMISSION_REQUEST_ALARM (3) gives TYPE_ALARM. An unknown code sets nothing but
            // still clears the pending values.
            switch (requestCode) {
                case PERMISSION_REQUEST_SYSTEM_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private int pendingRequestCode = -1;

    /**
     * First stage when canWriteSettings is false. The positive button opens the system
     * write-settings screen for this package, and onActivityResult resumes with the stored code
     * and track once the user returns.
     */
    private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);

                showPermissionDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dlgInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The package URI repeats, as a literal, the package
                                        // declared at the top of this file.
                                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * On return from the write-settings screen, a granted permission continues into
     * handleSoundPermission with the remembered values, which may still ask for the storage
     * permission; otherwise the request is dropped. Every result is also passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    handleSoundPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only grantResults[0] is checked because every request here asks for a single permission.
     * pendingTrackIndex is still valid inside the switch because it is reset only after the switch
     * ends, and that reset also happens for codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_REQUEST_SYSTEM_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Gives the localized sound name used in the toasts of setTrackAsSound; any type other than
     * the three RingtoneManager constants throws.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        final int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that the
     * index is valid, that the item is not a live stream, and that a ringtone is not being set on
     * a device without a phone. It then starts SetRingtoneService with the item, the playlist
     * folder and the type. Any failed check shows a toast and stops.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String storageStateString = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, storageStateString, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message,
                            Toast.LENGTH_LONG).show();
                }
                else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    
    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A descriptor built with the same path and modes as the resource branch of
     * onCreate is stored in the manager before the intent is sent. The result arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and either one stops the refresh progress started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null,
                getApplicationContext(), Radio195638_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = STORAGE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat mode is fixed to OFF here; the PLAYLIST_EXPANDED handler later applies
        // getRepeatMode, which also returns OFF.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio195638_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195638_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195638_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195638_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195638_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_LIST_DATA_FILE);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Each run applies the current titleVisible and then flips it, so successive runs alternate
     * the time view between shown and hidden; the run timing comes from BlinkTimer.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private void startTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Leaves the time view visible after stopping, so a blink cannot end with the time hidden.
     * Nothing happens while the view has not been looked up yet.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity, so posted runnables run on the thread that created the activity;
     * fetch callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * True only for a non-null value that differs from lastTrackInfoHtml; a null argument gives
     * false.
     */
    final private boolean isNewTrackInfo(String saveTrackInfo) {
        return saveTrackInfo != null && !saveTrackInfo.equals(lastTrackInfoHtml);
    }

    // Shows the track info dialog for the given item once the info has been fetched
    private void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // The fetch fields are cleared before anything is posted, so a cancel of dialog 3 that
        // arrives afterwards finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted so the progress dialog is removed and dialog 2 is shown on the handler's
            // thread. showDialog(2) triggers onPrepareDialog, which copies the fields set by
            // setTrackInfo into the views; the scroll position is reset to the top for the new
            // content.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Example: item title "Radio X" and song title
     * "Song" give "Radio X", two line separators, then "Song". The stream block lists online or
     * offline status, listeners, peak, maximum and bitrate. Artist, album and year are emptied, so
     * those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastText;
        // The second test compares references with what StreamInfo.empty() returns; an empty or
        // null metadata object leaves just the item title and an empty stream section.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Fixed settings for this screen: no seek bar, time display on, title display on, no caching
     * and repeat OFF. isCacheEnabled returning false is why the service gets setAutoStart(false)
     * in playerConnection.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isTitleDisplayEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service and carries the service's playback position over to it. If
     * the service's playlist is a different logical list, it returns without handing anything
     * over, so other playback is left alone. A null service playlist is replaced directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers pass the playlist field itself, so this compares the service's
                // playlist with the new one; an identical playlist skips the index search and only
                // takes the playback state.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service playlist's own index is used if it still points at the service's
                    // current item. Otherwise the item is searched in newPlaylist, first by item
                    // and then by URI. Example: the service index is 4 but that row differs from
                    // the playing item, which sits at 6 in newPlaylist, so 6 is used.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index that was not found (-1) leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached Toast has its text replaced
     * and is shown again.
     */
    private void showAlertToast(String message) {
        if (message != null && message.length() > 0) {
            if (alertToast == null)
                alertToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (alertToast != null) {
                alertToast.setText(message);
                alertToast.show();
            }
        }
    }

    /**
     * A color of -1 means the color is taken from the toolbar_theme attribute; if that attribute
     * does not resolve, textColor keeps its previous value. toolbarTextColor becomes the theme's
     * accent color, with textColor as the fallback. The play, pause and stop icons are tinted, and
     * the title and time text are colored.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                textColor = color;
            }
        }
        else
            textColor = color;
        toolbarTextColor = textColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    textColor);
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(textColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(textColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Marks the index as current even when no service is connected. Playback starts only if the
     * adapter has an item there and the service reference exists: the playlist is handed over,
     * auto-start is turned off and a play intent carrying the index is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next syncPlaybackUi call set the title from
            // the service's now-playing text.
            trackTitleView = null;
            // When not bound, it binds with the same intent, and onServiceConnected then syncs the
            // UI; when bound, it syncs now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }


    @Override
    protected boolean isParentReachable() {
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Turns a millisecond position into display text through TimeFormatter; callers show "0:00"
     * themselves when the position is -1.
     */
    private static String formatTrackTime(int timeMillis) {
        return TimeFormatter.format(timeMillis);
    }

    /**
     * Both views are looked up lazily on first use and released in onStop; only timeCurrentView is
     * looked up by setCurrentTimeText.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Puts the seek bar at zero and the time text at "0:00", as the service receiver does when
     * playback stops.
     */
    private void resetSeekPosition() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Polls the service position once a second. A position of -1 shows "0:00". The runnable
     * reposts itself on the seek bar or the time view only while the service reports playing, so
     * it stops after the first tick with playback halted. syncPlaybackUi starts it, and onStop
     * removes it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTrackTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        // schedule another callback
                        seekBar.postDelayed(this, 1000);
                }
                else {
                    isTimeDisplayEnabled();
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(formatTrackTime(position));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        // schedule another callback
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };


    /**
     * A preferences file named by a fixed string rather than by this activity; it holds
     * PLAYLIST_MODE and REPEAT_MODE. The list position and track use getPreferences instead, which
     * is kept per activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; otherwise the mode comes from the playlist, then from the
     * service, then SEQUENTIAL. Example: with nothing saved and no playlist, a service in SHUFFLE
     * returns SHUFFLE. valueOf throws if the saved text is not an enum name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's, which may be the same object.
     * commit() writes the preference synchronously before the optional toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showAlertToast(message);
    }

    /**
     * Same steps as applyShuffleMode, but the service is updated through setRepeatMode and the
     * value is stored under REPEAT_MODE, which PLAYLIST_LOADED reads back.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showAlertToast(message);
    }

    /**
     * True when the service's playlist is the same logical list as this one; the service
     * broadcasts and UI syncs are ignored unless it holds.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                          && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the text in statusText before showing it, so it is saved for recreation even if the
     * view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Example: title "Song", album "A" and year "1999" give "Song (A, 1999)". hasShareableUri() appends "
     * " plus the URL. Without a title, the URL alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // The result always goes through the listening_to format. With no title it uses the URI
        // alone, and with neither title nor URI it formats an empty message.
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Extras are joined in the order album, artist, year, with commas only between
                // those present. Example: artist "B" and year "2001" with no album give "Song (B,
                // 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String optionalInfo = title + " (";
                    if (hasAlbum) {
                        optionalInfo += album;
                        if (hasArtist)
                            optionalInfo += ", " + artist;
                        if (hasYear)
                            optionalInfo += ", " + year;
                    }
                    else if (hasArtist) {
                        optionalInfo += artist;
                        if (hasYear)
                            optionalInfo += ", " + year;
                    }
                    else if (hasYear)
                        optionalInfo += year;
                    title = optionalInfo + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                message = title;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * With true, pause is shown only if the service plays this playlist; with false, play is
     * shown. Example: a service playing another playlist makes a true argument show the play
     * button.
     */
    private void updatePlayPauseButtons(boolean fromState) {
        boolean isPlayState = fromState ? isPlayingThisPlaylist() : fromState;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayState) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayState) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private TextView trackTitleView;

    /**
     * Builds the controls and the list, restores dialog and refresh state, then gets a playlist
     * either directly from resources or through the playlist manager, and finally sets volume, ad,
     * rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195638_activity_title);

        // Inflates the radio controls into the stub; NO_ID as the inflated id keeps the ids set in
        // the controls layout. The stub is hidden if nothing was inflated.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null)
                musicControls.setVisibility(View.GONE);
        }

        // Play, pause and stop all go to onClick, which picks the service action by view id.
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

        // setHasFixedSize tells RecyclerView that content changes do not change its own size, so
        // notifyDataSetChanged calls skip a relayout of the RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps an index already set and otherwise takes the default station; the station name is
        // used as the share text fallback.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        boolean needPlaylist = false;

        // A restored state brings back the dialog fields, status text and refresh flags;
        // needPlaylist marks that a track info dialog was being fetched or shown.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastTrackInfoHtml = savedInstanceState.getString(LAST_BAD_TRACK_HTML);

            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            boolean gettingTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            needPlaylist = gettingTrackInfo || showingTrackInfo;

            refreshProgressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Launch extras are read only on first creation, so recreation after rotation does not
        // auto-play again.
        Intent data = getIntent();
        if (data != null && savedInstanceState == null) {
            autoPlayTrack = data.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            data.getBooleanExtra(NOTIFICATION_EXTRA, false);
        }
        autoPlayPending = false;

        // If the manager is not already busy, an expandable playlist is requested from the stored
        // file, and PLAYLIST_LOADED or PLAYLIST_NOT_LOADED continues the flow; otherwise the
        // playlist is built at once from resources. If the manager is busy, for example after
        // recreation during a load, no second request is sent and only the flags and progress are
        // restored.
        if (!Radio195638_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195638_track_types, R.array.Radio195638_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit for the stored file; when a
                // track info dialog is involved, 0 is sent instead.
                long playlistTimeoutMillis = 0;
                if (!showingTrackInfo && !needPlaylist) {
                    // Default timeout of one day
                    playlistTimeoutMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylistFile(playlistTimeoutMillis);
            }
            else {
                Playlist.PlaylistExpander trackInfoBuilder = new Playlist.PlaylistExpander(this);
                trackInfoBuilder.path = STORAGE_KEY;
                trackInfoBuilder = trackInfoBuilder.withResources(this,
                        R.array.Radio195638_track_files,
                        R.array.Radio195638_track_titles,
                        R.array.Radio195638_track_descriptions,
                        R.array.Radio195638_track_types);
                trackInfoBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackInfoBuilder.shuffleMode = getShuffleMode();
                trackInfoBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackInfoBuilder.ownerClassName = getClass().getName();
                playlist = trackInfoBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195638_track_types, R.array.Radio195638_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio195638_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is recorded into displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Loads the content ad again into the same layout whenever the base class triggers a delayed
     * ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195638_activity_title);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call with this activity as
     * its listeners, and scrolls to the position savePlaybackState stored. It then runs auto-play
     * if the service is present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio195638));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(EXTRA_CURRENT_LIST_POSITION, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // An explicit track plays only if the service is stopped, or paused on another
            // playlist, so it never interrupts running playback; the request is then discarded
            // either way. Without a pending flag the method returns early and the flag stays as it
            // is.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the MAX_AGE extra carries
     * the limit chosen by the caller.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this,
                Radio195638_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_LIST_DATA_FILE);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is stored in the manager before the intent is sent; the manager reports with
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this,
                Radio195638_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_LIST_DATA_FILE);
        Radio195638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 means no auto-play request; set from the launch intent and cleared once used.
     */
    private int autoPlayTrack = -1;

    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * The share item is forced into the action bar. The refresh item is kept only when
     * needsRefresh is true, and a progress request made before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive)
                startRefreshProgress();
        }
        else {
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
     * Handles menu actions; result stays true unless super handles the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.share: {
                // The share text prefers the service's now-playing text, unless it is the no_track
                // string, with a shareable URI appended. Otherwise it comes from the playlist's
                // current item, and if still empty it falls back to the station name. It is sent
                // as a text/plain ACTION_SEND.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = buildNowPlayingText(playlist.getCurrentItem());
                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
            }
            break;
            // The shuffle items apply the mode without a toast and also pass the item on to super.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(mode, null);
                result = super.onOptionsItemSelected(item);
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(mode, null);
                result = super.onOptionsItemSelected(item);
            }
            break;
            // The repeat items apply the mode only when a playlist exists; otherwise super handles
            // the item.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(mode, null);
                }
                else
                    result = super.onOptionsItemSelected(item);
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(mode, null);
                }
                else
                    result = super.onOptionsItemSelected(item);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(mode, null);
                }
                else
                    result = super.onOptionsItemSelected(item);
            }
            break;
            // The scroll position and state are saved before the rebuild so refreshPlaylistView
            // can scroll back to them after PLAYLIST_EXPANDED.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // The stop item sends the service's stop action; without a connected service it does
            // nothing.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            break;
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Routes control clicks by view id; play, pause and stop send the service's actions, and they
     * do nothing while no service is connected.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play hands over the playlist and starts from its current index, or 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, reading
            // the current mode from the playlist (OFF when there is none).
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds one entry per enabled action, with the group id naming the action and the item id
     * holding the row position: 6 for info, 1 for ringtone, 2 for notification, 3 for alarm, 4 for
     * share. onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs a phone, matching the check in
            // setTrackAsSound.
            if (ringtoneEnabled && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the playlist position from onCreateItemContextMenu. Branches that end in
     * break (11, 14 and 15) reach the analytics calls at the bottom; all other branches return
     * directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Showing dialog 3 makes onPrepareDialog start the fetch for trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type checks write-settings first; once that is granted,
            // handleSoundPermission checks storage and applies the sound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        handleSoundPermission(PERMISSION_REQUEST_SYSTEM_RINGTONE, itemId);
                    else
                        handleWriteSettingsPermission(PERMISSION_REQUEST_SYSTEM_RINGTONE, itemId);
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        handleSoundPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                    else
                        handleWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        handleSoundPermission(PERMISSION_REQUEST_ALARM, itemId);
                    else
                        handleWriteSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
                }
                return true;
            // Builds share text for the chosen row; a missing playlist or item shows an error
            // toast and no intent is started.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            // Downloads the item and plays it once done, through a PendingIntent that tells
            // AudioService which track, playlist and title to play. Live streams and
            // non-downloadable items are ignored.
            case 11: {
                if (playlist == null)
                    return true;
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    return true;
                // The load and play PendingIntents each take a fresh request code from
                // IdGenerator.next(). PendingIntents that share a request code and an equal
                // intent resolve to the same object, so distinct codes keep one from replacing the
                // other.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                if (currentPlaylist != null)
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio195638_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                // The load intent gets its own fresh request code and travels inside the play
                // intent as a PendingIntent.
                Intent loadIntent = Radio195638_PlaylistManager.createLoadIntent(this, PLAYLIST_LIST_DATA_FILE);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // When bound, the cache service is called directly; otherwise it is started with a
                // DOWNLOAD intent that sets AUTOPLAY to true and carries the same PendingIntent.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                }
                else {
                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                }
                break;
            }
            // Queues a download without auto-play, directly when bound or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancelling works only while the cache service is bound; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;
            // Both groups play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                break;
            // Pause and stop (group 17) act only when the row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // Resets a row's saved progress to 0; if the row is the current track on the
                // service, playback is stopped first. Rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the cached file, directly when bound or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Managed dialogs. Dialog 2 is created once and refilled by onPrepareDialog every time it is
     * shown, and its OK and cancel handlers clear showingTrackInfo. Dialog 3 is an indeterminate
     * spinner whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog discards the spinner, so the next showDialog(3) creates and
                        // prepares a new one, which starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The heading, divider and text of a section are shown together when the value is non-empty
     * and hidden together otherwise.
     */
    private void showTrackInfoSection(View heading, View line, TextView text, String value) {
        if (value != null && value.length() > 0) {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
    }

    /**
     * For dialog 2 it copies the fields into the views; for dialog 3 it chooses how to fetch info
     * for trackInfoItem. Every fetch path ends by removing dialog 3 and showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                showTrackInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                showTrackInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                showTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                showTrackInfoSection(trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        descriptionText, trackInfoDescription);
                // The saved scroll position is applied in a posted runnable so it runs after the
                // dialog's views are laid out.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionText != null) {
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
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // A live stream whose URI passes isNewTrackInfo gets a StreamInfoTask lookup;
                // otherwise the dialog opens at once with empty metadata and only the item's title
                // and description.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        StreamInfoTask metadataTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                // Files and URLs share one callback. It reads title, album, artist and year from
                // the result, using nulls when there is no result, and falls back to the item's
                // title when no title comes back.
                trackInfoItem = audioItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Assets are opened from the playlist folder. Example: folder "music" and URI
                // "a.mp3" give "music/a.mp3"; an empty or null folder uses "a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up by URI with
                // RemoteInfoTask.
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[] { audioItem.uri });
                return;
            }
            // With no item to fetch, the spinner is removed and no info dialog follows.
            if (handler != null) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every Bundle key that onCreate reads. trackInfoItem is saved only while a fetch is
     * pending, and the scroll position only while dialog 2 is showing, so a missing key restores
     * as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(LAST_BAD_TRACK_HTML, lastTrackInfoHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressActive);
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Stores the first fully visible row (0 when none is) with the playlist's playback state and
     * current index. commit() writes synchronously, so the values are on disk before the refresh
     * in onOptionsItemSelected starts.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int list2Index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (list2Index == RecyclerView.NO_POSITION)
                list2Index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_CURRENT_LIST_POSITION, list2Index);
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString(EXTRA_PLAYER_STATE, state);
                        editor.putInt(EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saving here, rather than in onStop, records the list position each time the screen loses
     * focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Undoes what onStart set up, in the same groups: it saves the playlist file, cancels the
     * cache task, unbinds both services, unregisters the three receivers and stops the timers and
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The file is saved only when the manager is not already saving or expanding, which avoids
        // a second write.
        if (playlistExpandable)
            if (!Radio195638_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistFile();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are reset, so onStart binds again next time.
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
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);

        // Clearing the cached views makes them be looked up again, and the title re-read from the
        // service, after the next start.
        trackTitleView = null;
        seekBar = null;
        stopTitleBlink();

        stopRefreshProgress();
    }

    /**
     * Stops any fetch so its callback does not show a dialog on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * When the screen comes back, the manager's last status decides the next step: EXPANDED
     * re-expands, and SAVED reloads the file with the one-day limit (86,400,000 ms). Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Radio195638_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long playlistTimeoutMillis = 24 * 60 * 60 * 1000;
                loadPlaylistFile(playlistTimeoutMillis);
            }
        }
    }

    /**
     * Pairs with onStop: it re-reads the player type, binds the player and cache services if
     * needed, registers the three receivers once each, then syncs the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 3; serviceBinding stays true until onStop, which
        // blocks a second bind request.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                    AudioService.class); // explicit intent
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver takes the state, now-playing text, position, track-change and error
        // broadcasts from the player.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // This call returns immediately while audioService is still null; onServiceConnected
        // repeats the sync once the binding completes.
        syncPlaybackUi();
    }

    /**
     * If the menu is not built yet, the request is only recorded and onCreateOptionsMenu starts it
     * later; otherwise the refresh item's action view is expanded.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshProgressActive = false;
        }
        else
            refreshProgressActive = true;
    }

    /**
     * Collapses the refresh action view if there is one and clears any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshProgressActive = false;
    }

    /**
     * Updates the title, time, progress timer and buttons from the service, but only when the
     * service is playing this playlist.
     */
    private void syncPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist())
            return;

        if (audioService.hasCurrentTrack()) {
            // The title is set only when the title view is not yet cached; playTrack and onStop
            // clear the view to force this refresh.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int seekPosition = audioService.getPosition();
            String posInfo =
                    seekPosition != -1 ? formatTrackTime(seekPosition) : "0:00";
            setCurrentTimeText(posInfo);

            // Any pending tick is removed before posting so only one progressUpdater chain runs.
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }

        }
        else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * A background of -1 is ignored, but the foreground is always passed on, where -1 falls back
     * to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // no super
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it
     * only compares the action name.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies playlist manager results. LOADED adopts the stored playlist with saved modes, syncs
     * the service and saves the file again; NOT_LOADED starts an expand; EXPANDED adopts the
     * rebuilt playlist; ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list. A service with no playlist counts as playing this one.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                SharedPreferences prefs = getAppPreferences();
                String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                // The saved repeat mode (OFF if none) and the shuffle mode are applied to the
                // manager's playlist, overriding whatever it carried.
                Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistNew = Radio195638_PlaylistManager.getCurrentPlaylist();
                if (playlistNew != null) {
                    playlist = playlistNew;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saving right after a load stores the playlist with the modes just applied.
                    savePlaylistFile();

                    // When the service was already on this playlist, it gets the new instance as
                    // well; syncServicePlaylist already did so when the index could be carried
                    // over.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    syncPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    isCacheEnabled();
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file is rebuilt by expanding, whose result returns as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, but the repeat mode comes from getRepeatMode and no
                // save is sent here, since the expand intent already asked the manager to save
                // afterwards.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistNew = Radio195638_PlaylistManager.getCurrentPlaylist();
                if (playlistNew != null) {
                    playlist = playlistNew;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Runs even when the manager returned no playlist, so the progress indicator is
                // not left spinning.
                stopRefreshProgress();
            }
            else if ("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.Radio195638.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent
                        .getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if the STATUS extra is not an enum name; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Reflects player broadcasts in the UI. Every broadcast is ignored unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Preparing shows the new title and the pause button and resets the time; Stopped
                // resets everything and clears the title unless it already reads no_track; Playing
                // runs a full syncPlaybackUi; Paused shows play and blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekPosition();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their state icons follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // The position extra defaults to 0; the seek bar is moved only when it has been looked
            // up.
            if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTrackTime(position));
                    return;
                }
                isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatTrackTime(position));
                return;
            }
            // Empty text becomes the no_track string. Non-empty text is blanked while the service
            // is stopped and the title shows something other than no_track.
            if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleDisplayEnabled();
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no handling here; an ERROR broadcast puts its message in the
            // title.
            if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and service
         * fields from the worker thread.
         */
        Radio195638 activity;

        /**
         * Walks every playlist row once and fixes its cache entry; the walk stops early if the
         * task is cancelled. The returned Boolean reports whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Queued entries are sent to the download queue again only when NetworkState
                // allows downloads.
                boolean queueAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as
                    // currentItem, and playingThisPlaylist being false already keeps the
                    // current-item branch below from running.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A row marked cached is unmarked when its file
                                // is gone. A DOWNLOADED row that is not marked becomes cached if
                                // the file exists, and resets to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Rows left in PLAYING or STREAMING that are not the current track
                                // of this playlist are marked STOPPED.
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // existing state.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player connection only file existence is reconciled; play states
                    // are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(url, true);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // changed is still false when there is no playlist or no cache service.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only if something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
}
