/*
 * Runs the radio playlist screen. It builds a Playlist from resource arrays, or has
 * Radio194855_PlaylistManager load or expand one, and shows it in a RecyclerView through
 * PlaylistAdapter. Playback runs by binding to AudioService and sending it play, pause, stop,
 * previous and next intents. Manager results come back as local broadcasts to
 * PlaylistManagerReceiver, which applies the shuffle and repeat modes and hands the list to the
 * service. AudioServiceReceiver keeps title, time text, buttons and the blinking pause indicator
 * in step while the service holds this playlist. onStart binds AudioService and AudioCacheService
 * and registers the receivers; onStop undoes each of these.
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
 * Acts as the click listener for the play, pause and stop buttons wired in onCreate. It also
 * passes itself to the PlaylistAdapter constructor in refreshPlaylistView, which makes it the
 * listener for row clicks and row context menus.
 */
public class Radio194855 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * key material.
     */
    private static AndromoActivity.ParentChecker parentLinkChecker = new AndromoActivity.ParentChecker();

    /**
     * Index into StationNames. It starts at -1, and onCreate replaces it with
     * StationNames.getDefaultIndex. The share actions use the station name at this index as
     * fallback text when the track text is empty.
     */
    int stationId = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved and restored with the instance state. The Stopped and now-playing handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Together with pendingTrackIndex, carries a request code and a list position across the
     * rationale dialog, the system permission prompt and the write-settings screen, whose
     * callbacks arrive later. The request code is REQUEST_FILE_SAVE, REQUEST_NOTIFICATION_SAVE or
     * REQUEST_ALARM_SAVE. Each end of that flow, granted or refused, puts both back to -1.
     * onActivityResult resumes only when neither is -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list this screen shows. It stays null until onCreate builds it from resources or
     * PlaylistManagerReceiver delivers it. onServiceConnected may swap it for the service's own
     * object when both describe the same playlist, and then later changes to it reach the service
     * directly.
     */
    private Playlist playlist;

    /**
     * Set when playerConnection connects and cleared only in onDestroy; onStop unbinds but keeps
     * the reference. Most handlers return early or skip their work while it is null.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null. onStop
     * unregisters each one and nulls the field, so every start and stop pair leaves one
     * registration per receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already on screen.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarTitleColor = 0xdfffffff;

    /**
     * serviceBinding marks that a bind request to AudioService has been sent, so onStart does not
     * issue a second one; onServiceConnected sets serviceBound. onStop clears both only after it
     * has unbound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the optional context-menu entries. onCreateItemContextMenu adds an entry only
     * when its flag is set, and onContextItemSelected checks the same flag again before it acts.
     * With these initial values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase flag for progressBlinker; each tick applies it to the time view and then inverts it.
     */
    private boolean progressVisible = false;
    /**
     * True when the resource arrays describe a playlist that can be expanded. In that case the
     * list is loaded from and saved to a JSON file through the playlist manager, and the refresh
     * menu item is kept. Otherwise onCreate builds the list straight from the resources. The flag
     * is saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. onServiceConnected
     * and refreshPlaylistView consume it, but only after autoPlayTrack, which takes priority;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Remembers that the refresh animation was asked for while no refresh menu item existed yet.
     * onCreateOptionsMenu replays it, and the value survives recreation through the instance
     * state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it is restored from the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Makes the time text blink while playback is paused. Each tick shows the view when
     * progressVisible is true and hides it otherwise, then flips the flag, so successive ticks
     * alternate. The Paused state starts it. Preparing, Playing, Stopped and onStop stop it and
     * force the view visible again, so it never stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(
                    progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it by
     * showTrackInfo and the asset-error path run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Rotation of the default display, read in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means none. It is consumed once, by onServiceConnected or by refreshPlaylistView, whichever
     * first finds both a playlist and a connected service.
     */
    private int autoPlayTrack = -1;
    /**
     * A stream URI for which no stream-info task is started; when the item's URI equals it,
     * onPrepareDialog shows empty info instead. It survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private AudioCacheService audioCacheService;
    private CacheLoader cacheDialogRef;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task. onStop cancels it with interruption allowed and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
     * from the trackInfo fields, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold everything the track-info dialog displays, so onPrepareDialog can
     * refill a recreated dialog. onSaveInstanceState writes them out and onCreate reads them back.
     * The dialog's OK button and its cancel listener clear showingTrackInfo.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. While it is non-null, the progress dialog starts a
     * task for it in onPrepareDialog. It is parcelled into the instance state so a recreated
     * activity can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Connection to AudioService. Its callbacks run on the main thread, so they touch views and
     * fields directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder binder) {
            // The binder exposes the service through serviceRef. The code below checks the result
            // of get() for null before it uses the service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons first; updatePlaybackUi does nothing unless the
            // service already holds this playlist.
            updatePlaybackUi();
            if (audioService != null) {
                // If the service is paused on this playlist, the time text resumes blinking, as a
                // Paused broadcast would make it do.
                if (isPlayingThisPlaylist()) {
                    if ((audioService.getState() == AudioService.PlaybackState.Paused)
                            && progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                /**
                 * If the service already holds this playlist, adopt the service's copy.
                 * If the service has no playlist, hand ours to the service.
                 */
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none and receives ours. A non-empty one that
                // isSamePlaylist rejects stays in the service untouched, this screen keeps its own
                // list, and nothing is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps the current index and playback state
                        // the service tracks, and the adapter is pointed at it so the rows show
                        // them.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Consumes pending auto-play when the service connects after the playlist already
                // exists. An explicit track from the intent wins: autoPlayTrack 4 plays track 4,
                // and both requests are then cleared. Otherwise a pending request starts track 0.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder binder) {
            // Same binder pattern as the player connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared audio_cache.dat record file, then hands it
            // this screen's own Radio194855_cache.dat name for mergeAndDeleteCache.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194855_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the cache dialog reference along with the connection; audioCacheService itself
            // is not cleared.
            cacheBound = false;
            cacheDialogRef = null;
        }
    };

    /**
     * Builds share text for one item. With a title, any non-empty album, artist and year follow in
     * parentheses, in that order and separated by commas, and a shareable URI is appended after a
     * space. For example, title Song, album Best and year 1999 give Song (Best, 1999). Without a
     * title the URI is used alone. Every path goes through the listening_to format string, so a
     * null item still yields that string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The item's year field fills the last slot of the parenthesised list.
                String shoutcast = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        title += shoutcast;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Entry point of the storage-permission step for setting a ringtone, notification or alarm
     * sound. The request code and position are stored first, because the dialog buttons and
     * onRequestPermissionsResult read them later. If the permission is already granted, the
     * request code picks the RingtoneManager type, setRingtone runs at once, and both pending
     * values are reset.
     */
    private void setRingtoneWithPermission(int permissionRequest, int position) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, a rationale dialog asks first. Only its OK button
            // issues the system request; Cancel, any other button, or backing out of the dialog
            // ends the whole flow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio194855.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionRequest);
            }
        } else {
            // Permission has already been granted.
            switch (permissionRequest) {
            // The request codes double as selectors here: 1 ringtone, 2 notification, 3 alarm. Any
            // other code runs nothing, but still resets the pending values below.
            case REQUEST_FILE_SAVE:
                setRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SAVE:
                setRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SAVE:
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the analytics event name from the lower-cased screen type, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry is added with the action as its group id and the row position as its item id,
        // which is how onContextItemSelected recovers both. Rows outside the playlist get no
        // entries.
        if (playlist == null
                || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        // A missing item still gets a generic header and the optional entries, but no track-info
        // entry.
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(
                    com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_TRACK_INFO,
                    position,
                    0,
                    com.renbelix.narodnamuzika.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.renbelix.narodnamuzika.R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony as hasPhoneService reports it; notification and
        // alarm entries do not.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(
                    com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_RINGTONE,
                    position,
                    0,
                    com.renbelix.narodnamuzika.R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(
                    com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_NOTIFICATION,
                    position,
                    0,
                    com.renbelix.narodnamuzika.R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(
                    com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_ALARM,
                    position,
                    0,
                    com.renbelix.narodnamuzika.R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(
                    com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_SHARE,
                    position,
                    0,
                    com.renbelix.narodnamuzika.R.string.audio_context_menu_share);
        }
    }

    /**
     * Before Android M, writing system settings needed no runtime grant, so this returns true
     * there; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Settings.System.canWrite(this));
    }

    /**
     * Reports telephony unless the TelephonyManager says PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMan
                = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null
                || (telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Used instead of setRingtoneWithPermission when system settings cannot be written. It stores
     * the pending request, explains why, and on OK opens the system write-settings screen for this
     * package. The outcome comes back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int param) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = param;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent
                                    = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                            startActivityForResult(intent,
                                    REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen the permission is checked again, in the same
        // way as canWriteSettings. If it is granted and a request is pending, the flow continues
        // to the storage step with the saved code and position. Otherwise the pending values are
        // cleared.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Settings.System.canWrite(this))) {
                if (pendingPermissionRequest != -1
                        && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest,
                            pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194855_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the key material to the shared checker.
        return parentLinkChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void applyToolbarColors(int color) {
        // Opaque white, which onCreate passes, means the icon color is taken from the text color
        // of the toolbar theme; any other value becomes the icon color directly. The title color
        // starts equal to it and is replaced by the theme's accent color when a toolbar theme is
        // set.
        if (color == 0xffffffff) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarIconColor = color;
        }
        toolbarTitleColor = toolbarIconColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTitleColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarIconColor);
        }
        // The player controls are tinted with SRC_IN, so the icon color replaces the drawable's
        // colors while its transparency is kept; the two text views get the same color.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarIconColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarIconColor);
        }
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(com.renbelix.narodnamuzika.R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The swatch color becomes the controls' background unless it is opaque white. The icon and
     * text colors are recomputed from the title text color in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != 0xffffffff) {
            toolbarColor = rgb;
            LinearLayout musicControlsLayout
                    = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Stores the text in statusText even when the view cannot be found, and looks the view up only
     * while the cached reference is null. playTrack and onStop clear that reference to force a
     * fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Shows the pause button only when the caller reports playback and the service holds this
     * playlist; in every other case the play button shows instead.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * A mode stored in preferences by setShuffleMode wins. Without one, the current playlist's
     * mode is used, then the service's, and SEQUENTIAL last. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null
                ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Shuffle and repeat modes live in this named preferences file. List position, player state
     * and current track go into getPreferences instead, which is a file for this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * False for a null URI or for one equal to lastBadHtml; a null lastBadHtml matches no non-null
     * URI.
     */
    private boolean isNotLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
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

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be the same
     * object, then stores its name under PLAYLIST_MODE, where getPlaylistMode reads it first.
     * commit writes synchronously, so the value is in place before the toast shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist through its field.
     * The name stored under REPEAT_MODE is applied again when a saved playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Refreshes the seek bar and time text from the service position and re-posts itself every
     * 1000 ms while the service is playing, so the chain ends by itself when playback stops. A
     * position of -1 shows 0:00. updatePlaybackUi removes any queued copy before posting, which
     * keeps a single chain, and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int decodedTime = audioService.getPosition();
                if (decodedTime != -1) {
                    seekBar.setProgress(decodedTime);
                    setTimeText(TimeFormatter.format(decodedTime));
                } else {
                    seekBar.setProgress(decodedTime);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int decodedTime = audioService.getPosition();
                if (decodedTime != -1) {
                    setTimeText(TimeFormatter.format(decodedTime));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and a phone for the ringtone type. Each failure shows its own long toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type; its results arrive as broadcasts for SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused, and the message names the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        com.renbelix.narodnamuzika.R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On a device without telephony only the ringtone type is refused;
                    // notification and alarm sounds still go ahead.
                    if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, com.renbelix.narodnamuzika.SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                com.renbelix.narodnamuzika.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            com.renbelix.narodnamuzika.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        com.renbelix.narodnamuzika.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            com.renbelix.narodnamuzika.R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist's current index moves before the item is looked up through the adapter, so an
     * index without an item still leaves the cursor moved. Nothing is sent while the service is
     * not connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter
                = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        // The service receives this playlist before the play intent, so the TRACK_INDEX extra
        // refers to it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(
                    "com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                    position);
            startService(intent);
            // Clearing the cached view makes updatePlaybackUi set the title again, since it only
            // does so while that reference is null.
            trackTitleView = null;
            // If the service is not bound, the play intent itself is used to bind; otherwise the
            // UI refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        android.content.Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = com.renbelix.narodnamuzika.R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = com.renbelix.narodnamuzika.R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameId = com.renbelix.narodnamuzika.R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * expander for PLAYLIST_NAME, carrying the current shuffle mode and REPEAT_MODE, becomes the
     * manager's current playlist before the EXPAND intent starts. The intent carries the four
     * array ids and the JSON file to save afterwards. The result returns as a PLAYLIST_EXPANDED or
     * ERROR broadcast, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), com.renbelix.narodnamuzika.Radio194855_PlaylistManager.class);
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = REPEAT_MODE;
        expander.ownerClassName = getClass().getName();
        com.renbelix.narodnamuzika.Radio194855_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
            com.renbelix.narodnamuzika.R.array.Radio194855_track_files);
        intent.putExtra(
            "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
            com.renbelix.narodnamuzika.R.array.Radio194855_track_titles);
        intent.putExtra(
            "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            com.renbelix.narodnamuzika.R.array.Radio194855_track_descriptions);
        intent.putExtra(
            "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            com.renbelix.narodnamuzika.R.array.Radio194855_track_types);
        intent.putExtra(
            "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio194855_playlist.json");
        intent.putExtra(
            "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise progressPending stays
     * set, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean needInit = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needInit = false;
        }
        progressPending = needInit;
    }

    /**
     * Collapses the action view if present and forgets any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaylistState, or row 0 when none was saved. Pending auto-play runs
     * only when both the playlist and the service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    com.renbelix.narodnamuzika.R.layout.audio_list_row_radio194855);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter
                    = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or when it is paused while
            // holding some other playlist; a service paused on this same playlist keeps its pause.
            // The request is used up whether or not anything played.
            if (autoPlayTrack >= 0) {
                boolean autoPlay = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && autoPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean autoPlay = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && autoPlay)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row; when no row is fully visible, NO_POSITION is stored
     * as 0. Player state is stored by enum name, together with the current index.
     */
    private void savePlaylistState() {
        // Runs from onPause and before a menu refresh, so the scroll position is stored before the
        // list can be replaced.
        if (layoutManager != null) {
            int firstViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstViewIndex == RecyclerView.NO_POSITION) {
                firstViewIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstViewIndex);
                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playbackState.name());
                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does nothing until the service is connected and holds this playlist. With a current track,
     * it fills the title only while the cached title view is null, shows the position (or 0:00 for
     * -1), and restarts the one-second updater while playing. The buttons then follow the
     * service's playing state.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int decodedTime = audioService.getPosition();
                String timeText = "0:00";
                if (decodedTime != -1) {
                    timeText = TimeFormatter.format(decodedTime);
                }
                setTimeText(timeText);
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist accepts as this one, whatever its
     * playback state.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null
                || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without losing its place. If the
     * service holds a different playlist, that one is left alone and the method returns. If it
     * holds an equal but not identical one, the service's current index is reused. When that index
     * is -1 or points at another item than the one playing, the playing item is searched in the
     * new list, first by item and then by URI. The service's playback state is copied over before
     * the handover.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index 5, but the reloaded list moved the
                    // playing item to 2. The check fails, indexOf finds 2, and the new list's
                    // cursor is set there. An index that is not valid in the new list is not
                    // applied.
                    if (trackIndex == -1
                            || !AudioItem.areSame(
                            servicePlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {
                        AudioItem currentTrack
                                = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service holds no playlist; that service simply receives this
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist must be published as the manager's current playlist before the SAVE intent
     * starts, because only the file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.action.SAVE", null,
                Radio194855.this,
                com.renbelix.narodnamuzika.Radio194855_PlaylistManager.class);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194855_playlist.json");
        com.renbelix.narodnamuzika.Radio194855_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the JSON file, passing the maximum file age in milliseconds;
     * callers pass 86400000 (one day) or 0. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxFileAge) {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.action.LOAD", null,
                Radio194855.this,
                com.renbelix.narodnamuzika.Radio194855_PlaylistManager.class);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194855_playlist.json");
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxFileAge);
        startService(intent);
    }

    /**
     * May be called from a task callback, so the fields it clears are reset at once and the view
     * work is posted to the UI thread. A trackInfo that is null or StreamInfo.empty() (compared by
     * reference) gives a dialog with only the item's title and description. Otherwise the stream
     * title follows the item title after a blank line. The shoutcast section then lists online
     * status, current and unique listeners, peak, maximum and bitrate, one per line. Artist, album
     * and year are always cleared, and the scroll position resets to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds a new one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String info = "";
                    if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        info = Radio194855.this.getString(
                                trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline
                                + Radio194855.this.getString(
                                        R.string.metadata_current_listeners,
                                        Integer.valueOf(trackInfo.currentListeners),
                                        Integer.valueOf(trackInfo.uniqueListeners)) + newline
                                + Radio194855.this.getString(
                                        R.string.metadata_peak_listeners,
                                        Integer.valueOf(trackInfo.peakListeners)) + newline
                                + Radio194855.this.getString(
                                        R.string.metadata_max_listeners,
                                        Integer.valueOf(trackInfo.maxListeners)) + newline
                                + Radio194855.this.getString(
                                        R.string.metadata_bitrate,
                                        Integer.valueOf(trackInfo.bitrate));
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the created dialog and calls onPrepareDialog, which copies
                    // the fields set above into its view.
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Handles the system answer to the storage request. Only the first grant result is checked. A
     * granted request calls setRingtone with the saved position before the pending values are
     * reset, and other request codes go to the superclass. The reset happens in every case, so a
     * refusal ends the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FILE_SAVE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_SAVE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_SAVE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 without a playlist, with player type 3.
        if (id == com.renbelix.narodnamuzika.R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent
                    = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra(
                    "com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                    trackIndex);
            intent.putExtra(
                    "com.renbelix.narodnamuzika.extra.PLAYER_TYPE",
                    3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == com.renbelix.narodnamuzika.R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent
                    = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
            startService(intent);
        } else if (id == com.renbelix.narodnamuzika.R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(
                    audioService
                    .getStopAction(), null,
                    this, audioService
                    .getClass());
            startService(intent);
        } else if (id == com.renbelix.narodnamuzika.R.id.prev) {
            // Previous and next move the service when it holds this playlist. Otherwise only the
            // local playlist cursor moves and the rows are redrawn, so nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.renbelix.narodnamuzika.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.renbelix.narodnamuzika.R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.renbelix.narodnamuzika.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == com.renbelix.narodnamuzika.R.id.indicator_shuffle) {
            // The toggle reads getPlaylistMode, so a stored preference decides over the playlist's
            // own field; the new mode is stored as well.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(com.renbelix.narodnamuzika.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(com.renbelix.narodnamuzika.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.renbelix.narodnamuzika.R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
            // cycle starts from OFF.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(com.renbelix.narodnamuzika.R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(com.renbelix.narodnamuzika.R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(com.renbelix.narodnamuzika.R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                com.renbelix.narodnamuzika.R.menu.radio_list_options_menu,
                menu);
        // When shown, share is forced into the action bar with the share icon; otherwise it is
        // removed from the inflated menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem
                    = menu.findItem(com.renbelix.narodnamuzika.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                        com.renbelix.narodnamuzika.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.renbelix.narodnamuzika.R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is set. Keeping the reference lets
        // startRefreshAnimation expand it, and a start requested before the menu existed is
        // replayed now.
        if (refreshNeeded) {
            refreshMenuItem
                    = menu.findItem(com.renbelix.narodnamuzika.R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.renbelix.narodnamuzika.R.id.refresh);
        }
        // Delegates to the superclass's three-argument variant with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here fall through to the superclass; the result is false only when the
        // superclass also declines.
        boolean isHandled = true;
        switch (item.getItemId()) {
        case com.renbelix.narodnamuzika.R.id.stop:
            if (audioService != null) {
                Intent intent
                        = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                startService(intent);
            }
            break;
        case com.renbelix.narodnamuzika.R.id.share: {
            // Share text prefers the service's now-playing text when it has a current track and
            // the text is not the no_track string, and appends the current item's shareable URI
            // after a space. Without a service track, the text is built from the local playlist's
            // current item. An empty result falls back to the station name from StationNames.
            String nowPlaying = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(
                        getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                    nowPlaying = getString(
                            com.renbelix.narodnamuzika.R.string.listening_to,
                            trackTitle);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += trackItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(
                        R.string.listening_to,
                        com.renbelix.narodnamuzika.StationNames.getName(this, stationId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            break;
        }
        case com.renbelix.narodnamuzika.R.id.goto_current_track:
            Toast.makeText(this,
                    com.renbelix.narodnamuzika.R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;
        case com.renbelix.narodnamuzika.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                isHandled = false;
            }
            break;
        case com.renbelix.narodnamuzika.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                isHandled = false;
            }
            break;
        case com.renbelix.narodnamuzika.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                isHandled = false;
            }
            break;
        // The shuffle items change the mode but report unhandled, so the superclass still receives
        // them.
        case com.renbelix.narodnamuzika.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            isHandled = false;
            break;
        case com.renbelix.narodnamuzika.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            isHandled = false;
            break;
        // Saves the scroll position, then asks the manager to expand the playlist again.
        case com.renbelix.narodnamuzika.R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        default:
            isHandled = false;
        }
        if (!isHandled) {
            if (!super.onOptionsItemSelected(item)) {
               return false;
           }
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stored the row position as the item id and the action as the
        // group id; an id of -1 goes to the superclass. Every group handled below ends by
        // returning true, even when it did nothing, and unknown groups go to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem trackItem;
        switch (item.getGroupId()) {
        // Showing the progress dialog starts the fetch: onPrepareDialog reads pendingTrackItem and
        // launches the matching task.
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_TRACK_INFO:
            if (playlist != null) {
                trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_SHARE:
            // Shares the long-pressed item's text rather than the current track's.
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        String nowPlaying = buildNowPlayingText(trackItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(
                                    R.string.listening_to,
                                    com.renbelix.narodnamuzika.StationNames.getName(this, stationId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this,
                                com.renbelix.narodnamuzika.R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            com.renbelix.narodnamuzika.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_ALARM:
            // Setting a sound takes two steps. The write-settings permission comes first, through
            // the system screen when it is missing. The storage permission follows in
            // setRingtoneWithPermission.
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(
                            REQUEST_ALARM_SAVE, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_ALARM_SAVE,
                            position);
                }
                return true;
            }
            break;
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(
                            REQUEST_NOTIFICATION_SAVE, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION_SAVE,
                            position);
                }
                return true;
            }
            break;
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(
                            REQUEST_FILE_SAVE, position);
                } else {
                    requestWriteSettingsPermission(REQUEST_FILE_SAVE,
                            position);
                }
                return true;
            }
            break;
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_PLAY_TRACK:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_CLICK:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Queues a download for downloadable, non-live items: directly when the cache service is
        // bound, otherwise through a DOWNLOAD intent with AUTOPLAY false.
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_CACHE:
            if (playlist != null) {
                trackItem = playlist.getItem(position);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(trackItem.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                com.renbelix.narodnamuzika.AudioCacheService.class);
                        intent.putExtra(
                                "com.renbelix.narodnamuzika.extra.FROM_URI",
                                trackItem.uri);
                        intent.putExtra(
                                "com.renbelix.narodnamuzika.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_STOP_CACHING:
            if (playlist != null && audioCacheService != null) {
                trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.uri);
                    return true;
                }
            }
            break;
        // Downloads the item and plays it when done. A PendingIntent for AudioService's play
        // action carries the track index, player type 3, playlist id, manager prefix and title. It
        // also carries a second PendingIntent that reloads the saved playlist file. Each
        // PendingIntent gets its own IdGenerator request code, so the system does not match it to
        // an earlier one with an equal intent. The cache service receives it directly, or through
        // a DOWNLOAD intent with AUTOPLAY true.
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_AUTOPLAY:
            if (playlist != null) {
                trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        final int reqCode = IdGenerator.next();
                        final Playlist pl = playlist;
                        final String trackTitle = trackItem.title;
                        Intent cacheIntent = new Intent(
                                "com.renbelix.narodnamuzika.audio.action.PLAY",
                                null, this, AudioService.class);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", pl.id);
                        }
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                com.renbelix.narodnamuzika.Radio194855_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = com.renbelix.narodnamuzika.Radio194855_PlaylistManager
                                .createLoadIntent(this, "Radio194855_playlist.json");
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent cacheActivity = PendingIntent.getService(this, reqCode,
                                cacheIntent, 0);
                        // A null PendingIntent gets an error toast, and the menu item still counts
                        // as handled.
                        if (cacheActivity != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true,
                                        cacheActivity);
                            } else {
                                Intent intent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        com.renbelix.narodnamuzika.AudioCacheService.class);
                                intent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT"
                                        ,cacheActivity);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
            break;
        // Deletes the cached file: directly, or through a DELETE intent when the cache service is
        // not bound.
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_UNCACHE:
            if (playlist != null) {
                trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(trackItem.uri);
                    } else {
                        Intent intent = new Intent(
                                "com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                com.renbelix.narodnamuzika.AudioCacheService.class);
                        intent.putExtra(
                                "com.renbelix.narodnamuzika.extra.FROM_URI",
                                trackItem.uri);
                        startService(intent);
                    }
                    return true;
                }
            }
            break;
        // When the row is the track the service is on, playback stops before progress is reset to
        // 0. For other rows, progress is reset only if the cache service is bound. The rows are
        // redrawn when something changed.
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_MARK_AS_UNPLAYED:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(
                            playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        // Stop and pause act only on the row that is the current track of the service's copy of
        // this playlist.
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_STOP:
            if (audioService != null && playlist != null) {
                boolean playingThisPlaylist
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                    Intent intent;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        case com.renbelix.narodnamuzika.Radio194855.CONTEXT_MENU_GROUP_ID_PAUSE:
            if (audioService != null && playlist != null) {
                boolean playingThisPlaylist
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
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
     * Order matters here. The controls stub is inflated before the buttons are looked up. Saved
     * state is restored before the playlist decision reads showingTrackInfo. The playlist is built
     * or requested last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean isShowingTrackInfo = false;
        setToolbarTitle(com.renbelix.narodnamuzika.R.string.Radio194855_activity_title);
        ViewStub contentStub = (ViewStub)findViewById(
                com.renbelix.narodnamuzika.R.id.music_controls);
        if (contentStub != null) {
            contentStub.setLayoutResource(
                    com.renbelix.narodnamuzika.R.layout.radio_controls);
            // With NO_ID, the inflated layout keeps the id of its own root view.
            contentStub.setInflatedId(View.NO_ID);
            View contentView = contentStub.inflate();
            if (contentView == null) {
                contentStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(
                com.renbelix.narodnamuzika.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = com.renbelix.narodnamuzika.StationNames.getDefaultIndex(this);
        }
        // Restores the track-info dialog fields. A saved pendingTrackItem means an info fetch was
        // running, and then the playlist load below passes a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist
                    = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
                    = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent newIntent = getIntent();
        // The auto-play and notification extras are read only on a fresh launch, so recreation
        // does not start playback again.
        if (newIntent != null && savedInstanceState == null) {
            autoPlayTrack = newIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            newIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested from the JSON file with a
        // one-day maximum age, or 0 while track info is showing. A fixed playlist is built from
        // the four resource arrays and shown at once.
        if (!com.renbelix.narodnamuzika.Radio194855_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = com.renbelix.narodnamuzika.Playlist.isExpandable(this,
                    com.renbelix.narodnamuzika.R.array.Radio194855_track_types,
                    com.renbelix.narodnamuzika.R.array.Radio194855_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean skipLoad = showingTrackInfo || isShowingTrackInfo;
                loadPlaylist(skipLoad? 0 : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_NAME;
                Playlist.PlaylistExpander filledExpander = expander.withResources(this,
                    com.renbelix.narodnamuzika.R.array.Radio194855_track_files,
                    com.renbelix.narodnamuzika.R.array.Radio194855_track_titles,
                    com.renbelix.narodnamuzika.R.array.Radio194855_track_descriptions,
                    com.renbelix.narodnamuzika.R.array.Radio194855_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getPlaylistMode();
                filledExpander.repeatMode = REPEAT_MODE;
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already loading or expanding, the result will arrive by
            // broadcast. Only a fresh launch recomputes the expandable flag, and the animation
            // restarts if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = com.renbelix.narodnamuzika.Playlist.isExpandable(this,
                        com.renbelix.narodnamuzika.R.array.Radio194855_track_types,
                        com.renbelix.narodnamuzika.R.array.Radio194855_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (com.renbelix.narodnamuzika.Radio194855_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Opaque white makes applyToolbarColors take the icon color from the toolbar theme.
        applyToolbarColors(0xffffffff);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The dialog's scroll position is read from the live view only while the dialog shows;
        // otherwise no TrackInfoScrollY entry is written.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause keeps the list position and player state current for the next
        // refreshPlaylistView.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent carrying player type 3, unless a bind is done or already
        // requested. The cache service is bound whenever its connection is not up.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.renbelix.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(
                    "com.renbelix.narodnamuzika.extra.PLAYER_TYPE",
                    3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only with the local broadcast manager, for the player
        // service's, the ringtone service's and the playlist manager's actions.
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager
                    .registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        // Uses any audioService reference kept from an earlier connection, since onStop does not
        // clear it; on a first start it is null and nothing happens.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable
                && !com.renbelix.narodnamuzika.Radio194855_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding here pairs with the binds in onStart; both flags are reset so the next onStart
        // binds again.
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
        // Stops the one-second updater and forgets the cached views so they are looked up again.
        // The blinker stops and the time text is left visible.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background, an expandable playlist follows the manager's stored
        // status: EXPANDED triggers a fresh expansion and SAVED a reload with a one-day maximum
        // age. Other statuses do nothing.
        if (playlistExpandable) {
            com.renbelix.narodnamuzika.AdManager.refresh();
            com.renbelix.narodnamuzika.PlaylistStatus status
                    = com.renbelix.narodnamuzika.Radio194855_PlaylistManager.readStatus(this);
            if (status == com.renbelix.narodnamuzika.PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == com.renbelix.narodnamuzika.PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the pending item and the service reference
        // before the superclass runs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Radio194855 activity = this;
        switch (id) {
        // Indeterminate progress dialog. Cancelling it aborts the running fetch and removes the
        // dialog, so the next request creates a new one; without a running task the cancel does
        // nothing more.
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog ret = new ProgressDialog(this);
            ret.setMessage(
                    getString(com.renbelix.narodnamuzika.R.string.getting_track_info));
            ret.setIndeterminate(true);
            ret.setOnCancelListener(
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            return ret;
        }
        case DIALOG_TRACK_INFO: {
            // Inflated on each dialog creation; the reference is kept so onPrepareDialog and
            // onSaveInstanceState reach the same view.
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(com.renbelix.narodnamuzika.R.layout.audio_track_info, null);
            Dialog ret = new AlertDialog.Builder(activity)
                    .setTitle(com.renbelix.narodnamuzika.R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            return ret;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fills the dialog only while showingTrackInfo is set, and an empty title shows
            // track_has_no_title. Each further section (artist, album, year, shoutcast,
            // description) shows its heading, divider and text only when its field is non-empty,
            // and is hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(
                            getString(com.renbelix.narodnamuzika.R.string.track_has_no_title));
                    }
                }
                View headingTextView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.artist_line);
                TextView infoTextView = (TextView)trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoArtist);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                headingTextView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.album_heading);
                dividerView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.album_line);
                infoTextView = (TextView)trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoAlbum);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                headingTextView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.year_heading);
                dividerView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.year_line);
                infoTextView = (TextView)trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoYear);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                headingTextView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.shoutcast_line);
                infoTextView = (TextView)trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoShoutcast);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
                headingTextView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.description_heading);
                dividerView = trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.description_line);
                infoTextView = (TextView)trackInfoView.findViewById(
                    com.renbelix.narodnamuzika.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setText(trackInfoDescription);
                        infoTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after layout,
                        // and only when there is a description to show.
                        final View scrollView = (ScrollView)trackInfoView.findViewById(
                            com.renbelix.narodnamuzika.R.id.scrollview);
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
                    if (headingTextView != null) {
                        headingTextView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (infoTextView != null) {
                        infoTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Picks the fetch for the pending item. Live streams use StreamInfoTask, unless their
            // URI equals lastBadHtml, which shows empty info at once. Other remote items use
            // RemoteInfoTask, and asset items use AssetInfoTask. Each task reports through the
            // listener to showTrackInfo.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo trackInfo) {
                        showTrackInfo(item, trackInfo);
                    }
                };
                if (item.type.isLiveStream()) {
                    if (!isNotLastBadHtml(item.uri)) {
                        showTrackInfo(item, StreamInfo.empty());
                    } else {
                        pendingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(
                            new String[] { item.uri });
                    }
                } else {
                    pendingTrackItem = item;
                    if (!item.isAsset()) {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(
                            new String[] { item.uri });
                    } else {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset paths are resolved under the playlist folder when one is set:
                            // folder tracks with URI a.mp3 opens tracks/a.mp3.
                            String trackUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(
                                trackUri);
                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed again.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        default:
            break;
        }
    }

    /**
     * Dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Path given to each PlaylistExpander built in this class.
     */
    private static final String PLAYLIST_NAME = "Radio194855/radio_playlist_586937_236164_194855";

    /**
     * Used both as permission request codes and as the selectors that pick the RingtoneManager
     * type.
     */
    private static final int REQUEST_FILE_SAVE = 1;
    private static final int REQUEST_NOTIFICATION_SAVE = 2;
    private static final int REQUEST_ALARM_SAVE = 3;
    /**
     * Request code of the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids, one per action; onContextItemSelected switches on them.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_ID_AUTOPLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_ID_STOP_CACHING = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_ID_CLICK = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_MARK_AS_UNPLAYED = 18;
    private static final int CONTEXT_MENU_GROUP_ID_UNCACHE = 19;

    /**
     * Extra keys read from the launching intent in onCreate.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * New and expanded playlists always get this repeat mode, whatever value setRepeatMode stored
     * under REPEAT_MODE.
     */
    private static final Playlist.RepeatMode REPEAT_MODE = Playlist.RepeatMode.OFF;

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread. The activity field must be
     * set before execute. isCancelled is checked on each pass, so a cancel from onStop ends the
     * loop early, and onPostExecute redraws the rows only when not cancelled and something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194855 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // With the player service connected, the task also does more than reconcile files.
                // Queued items are enqueued again when downloads are allowed, and stale PLAYING or
                // STREAMING marks become STOPPED. The track the service is on gets STREAMING,
                // PLAYING or PAUSED from the service's current state.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist
                            = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingTrack
                            = (playingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isPlayingTrack = item.isSameAs(playingTrack);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem ci
                                    = activity.audioCacheService.getCacheItem(uri);
                            // The downloaded flag stays only when the cached file exists;
                            // otherwise it is cleared.
                            if (ci.downloaded) {
                                boolean hasDownload = (activity.audioCacheService != null
                                        && ci.fileName != null
                                        && ci.fileName.length() > 0
                                        && new File(
                                        activity.audioCacheService.getFilePath(
                                                ci.fileName)).exists());
                                if (!hasDownload) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    hasChanges = true;
                                }
                            } else {
                                // A DOWNLOADED state without the downloaded flag is settled by the
                                // file: if it exists the flag is set, and if it is missing the
                                // state is reset to NONE.
                                if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasDownload = (activity.audioCacheService != null
                                            && ci.fileName != null
                                            && ci.fileName.length() > 0
                                            && new File(
                                            activity.audioCacheService.getFilePath(
                                                    ci.fileName)).exists());
                                    if (hasDownload) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                            CacheItem.CacheState status = ci.state;
                            // Re-queuing needs downloads allowed by NetworkState and a
                            // downloadable, non-live item, and it does not count as a change.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isPlayingTrack)) {
                                // Another item still marked as playing or streaming is set to
                                // STOPPED.
                                activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }
                        // The service's current track gets a state matching the service; when the
                        // service is neither playing nor paused, its record is left unchanged.
                        if (playingThisPlaylist && isPlayingTrack) {
                            CacheItem.CacheState status = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                status = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(uri, status);
                            hasChanges = true;
                        }
                    }
                } else {
                    // Without the player service, only file existence is reconciled; records that
                    // already agree with the files are skipped without counting as changes.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem ci
                                    = activity.audioCacheService.getCacheItem(uri);
                            if (ci.downloaded) {
                                boolean hasDownload = (activity.audioCacheService != null
                                        && ci.fileName != null
                                        && ci.fileName.length() > 0
                                        && new File(
                                        activity.audioCacheService.getFilePath(
                                                ci.fileName)).exists());
                                if (!hasDownload) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean hasDownload = (activity.audioCacheService != null
                                        && ci.fileName != null
                                        && ci.fileName.length() > 0
                                        && new File(
                                        activity.audioCacheService.getFilePath(
                                                ci.fileName)).exists());
                                if (hasDownload) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(
                                            uri, CacheItem.CacheState.NONE);
                                }
                            }
                            hasChanges = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean hasChanges = ((Boolean)result).booleanValue();
            if (!isCancelled() && hasChanges) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the player service's local broadcasts; each is ignored unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The state arrives as the name of a PlaybackState constant.
                AudioService.PlaybackState state
                        = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // Preparing shows the new title and the pause button, stops the blinking and
                // resets the position to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && timeCurrentView != null) {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows the play button and starts the time text blinking; Playing and
                // Preparing stop it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                    break;
                // Stopped resets the position and buttons, and blanks the title unless it already
                // shows no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (progressBlinker != null) {
                        if (timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // The rows are redrawn after every state change so their indicators follow the
                // service.
                RecyclerView.Adapter adapter
                        = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int decodedTime = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(decodedTime);
                    setTimeText(TimeFormatter.format(decodedTime));
                } else {
                    int decodedTime = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION",
                            0);
                    setTimeText(TimeFormatter.format(decodedTime));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                    "com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState()
                            == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(
                                         R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // autoPlay is decided before the playlist field is replaced. It is true when the
                // service holds no playlist, or one that matches the old list; in that case the
                // new list then replaces it in the service.
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    autoPlay = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                // A loaded playlist gets the stored repeat mode (OFF when none was stored) and the
                // current shuffle mode. It is then synced with the service, shown, and written
                // back to the file.
                String storedRepeat = getPrefs().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = storedRepeat != null
                        ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = com.renbelix.narodnamuzika.Radio194855_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if ((audioService.getState()
                                == AudioService.PlaybackState.Paused)
                                    && progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable file, the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // An expanded playlist is handled like a loaded one, except that it takes
                // REPEAT_MODE and is not saved here, since the expand request already asked the
                // manager to save afterwards. The animation stops even when no playlist came back.
                boolean autoPlay = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    autoPlay = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = REPEAT_MODE;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = com.renbelix.narodnamuzika.Radio194855_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio194855.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as the name of a PlaylistStatus constant; only an expansion
                // error changes the screen, by stopping the refresh animation.
                String statusCodeName
                        = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusCodeName != null) {
                    com.renbelix.narodnamuzika.PlaylistStatus statusCode
                        = com.renbelix.narodnamuzika.PlaylistStatus.valueOf(statusCodeName);
                    switch (statusCode) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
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
        }
    }
}
