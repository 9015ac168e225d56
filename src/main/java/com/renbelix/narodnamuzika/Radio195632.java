/*
 * Shows a radio playlist in a RecyclerView, drives playback of it through a bound AudioService and
 * reflects the service's state back onto the screen. The playlist is either built on the spot from
 * resource arrays or requested from Radio195632_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into the activity's playlist. onStart binds the
 * audio and cache services and registers three receivers, and onStop unbinds and unregisters them,
 * so service-driven updates only arrive between those two calls. Per-track context menus set
 * ringtones through a chained permission flow held in pendingRequestCode and pendingTrackIndex,
 * share text, manage cached downloads, or fetch track details through dialog 3 (progress) and
 * dialog 2 (result). Shuffle and repeat choices are persisted in shared preferences so they
 * outlive the activity.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so all user input funnels into onClick, onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio195632 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Cached title view; playTrack and onStop set it to null, and refreshPlaybackUi treats null as
     * the cue to write the service's now-playing text into the title again.
     */
    private TextView trackTitleView;
    /**
     * The trackInfo* strings hold the text of the track info dialog; they are filled by
     * fillStreamInfo or the tag callback, read by onPrepareDialog(2) and saved across restarts in
     * onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3; set before showDialog(3), cleared once a
     * result or cancel arrives, and when restored from the bundle it marks track info as still
     * active in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Read by isNewBadHtml: a live stream whose uri equals this value skips the metadata fetch and
     * shows empty stream info. Saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Request code of a ringtone action in progress (1 ringtone, 2 notification, 3 alarm), or -1
     * when none; it must survive the permission dialogs and the settings screen, so it lives in a
     * field rather than a local.
     */
    private int pendingRequestCode;
    /**
     * Playlist position the pending ringtone action applies to, or -1; always set and cleared
     * together with pendingRequestCode.
     */
    private int pendingTrackIndex;
    private View trackInfoView;
    private String statusText;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerType;
    private LocalBroadcastManager localBroadcast;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    boolean showingTrackInfo;
    TrackInfoTask pendingTrackInfoTask;
    int trackInfoScrollY;
    /**
     * True when the track list comes from Radio195632_PlaylistManager (load or expand) instead of
     * being built directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is inflated; also saved in the bundle.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private Toast toast;
    private int themeColor;
    private int accentColor;
    /**
     * serviceBound is set by onServiceConnected; together with serviceBindPending it keeps onStart
     * and playTrack from issuing a second bindService while a bind is already in flight.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    /**
     * The ringtone, notification, alarm and share switches gate both the context menu entries and
     * their handlers; the first three start false, so those menu entries are not added unless
     * something sets them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;
    /**
     * Asks the next service connection or adapter refresh to start track 0 when no explicit
     * autoPlayTrack is given; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Phase of the pause blink: true means the next blinker tick makes the time visible again.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; the info task
     * callbacks use it to move dialog work onto that thread.
     */
    private final Handler handler;
    private static boolean initialized;

    /**
     * Periodically toggles the current-time view while playback is paused; started and stopped by
     * startBlinking and stopBlinking.
     */
    private BlinkTimer blinker;
    /**
     * Index into StationNames, or -1 until onCreate fills in the default; it picks the station
     * name used as share text when no track text is available.
     */
    int stationIndex;
    private int displayRotation;
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Track to start automatically, read from the launching intent's "AutoPlayTrack" extra; -1
     * means none. It is consumed by whichever of onServiceConnected and refreshPlaylistAdapter
     * first runs with both a service and a playlist.
     */
    private int autoPlayTrack;
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private MenuItem refreshItem;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Seeds the sentinel values: every index-like field starts at -1 meaning unset, share is on
     * and ringtone features are off.
     */
    public Radio195632() {
        super();
        stationIndex = -1;
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Starting theme colours; applyThemeColors overwrites themeColor unless it receives -1 and
        // the toolbar theme attribute cannot be resolved.
        themeColor = -536870913;
        accentColor = -536870913;
        serviceBound = false;
        serviceBindPending = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareVisible = true;
        blinkOn = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Toggles the visibility of the current time while playback is paused
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio195632.this.currentTimeView != null) {
                    TextView view = Radio195632.this.currentTimeView;
                    int visibility;
                    // blinkOn true shows the time (VISIBLE, 0), false hides it with INVISIBLE (4),
                    // which keeps its layout space so the neighbouring controls do not shift on
                    // every tick.
                    if (Radio195632.this.blinkOn) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }
                    view.setVisibility(visibility);
                    Radio195632.this.blinkOn = !Radio195632.this.blinkOn;
                }
            }
        });
    }

    static {
        // Runs once per class load; the parent checker is shared by every instance and consulted
        // in isParentReachable.
        Radio195632.initialized = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Fixed configuration switches: no seek bar, a time display, now-playing text, and no
     * auto-start; callers treat them as constants.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Repeat mode applied to a freshly expanded playlist, as opposed to a loaded one, which
     * restores the saved REPEAT_MODE.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds share text as title, optional "(artist, album, year)" and the uri when shareable,
     * then wraps it in the listening_to format. Example: title "Song", artist "A", year "1999"
     * gives "Song (A, 1999)"; with no title the bare uri is used, and with neither the format
     * receives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part appears only if at least one of artist, album or year is
                // non-empty, and commas separate just the parts present, e.g. album "B" and year
                // "2001" alone give "(B, 2001)".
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                // A shareable uri is appended after a single space, so the result reads "Song (A)
                // " followed by the uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        text = item.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps request codes to ringtone types (1 to 1, 2 to 2, 3 to 4, the values getRingtoneTypeName
     * accepts). The pending fields are written first so that whichever path finishes later, a
     * dialog button or onRequestPermissionsResult, still knows the track.
     */
    private void requestRingtonePermissionAndSet(int codeAndType, int itemIndex) {
        pendingRequestCode = codeAndType;
        pendingTrackIndex = itemIndex;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        // With the permission granted, the work runs now and nothing stays pending.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (codeAndType) {
                case 1:
                    setRingtoneFromItem(itemIndex, 1);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, 2);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            String request = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener requestListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Radio195632.this.pendingRequestCode = -1;
                            Radio195632.this.pendingTrackIndex = -1;
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The stored pendingRequestCode becomes the permission request code,
                            // so onRequestPermissionsResult can tell which ringtone type to set.
                            ActivityCompat.requestPermissions(Radio195632.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio195632.this.pendingRequestCode);
                            return;
                        }
                        default:
                            Radio195632.this.pendingRequestCode = -1;
                            Radio195632.this.pendingTrackIndex = -1;
                            return;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio195632.this.pendingRequestCode = -1;
                    Radio195632.this.pendingTrackIndex = -1;
                }
            };

            showPermissionDialog(request, requestListener, cancelListener);
        } else {
            // No explanation needed: the request goes straight out, and its outcome arrives in
            // onRequestPermissionsResult with codeAndType as the request code.
            ActivityCompat.requestPermissions(this, new String[]{permission}, codeAndType);
        }

    }

    /**
     * First step of the ringtone flow on devices that restrict system settings. A positive answer
     * opens the system write-settings screen with request code 50; onActivityResult then re-enters
     * requestRingtonePermissionAndSet with the stored code and track, so the storage permission is
     * asked next.
     */
    private void requestWriteSettingsPermission(int codeAndType, int itemIndex) {
        pendingRequestCode = codeAndType;
        pendingTrackIndex = itemIndex;
        String request = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio195632.this.pendingRequestCode = -1;
                        Radio195632.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri opens the write-settings screen for this app alone
                        // rather than the full app list.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio195632.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio195632.this.pendingRequestCode = -1;
                        Radio195632.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio195632.this.pendingRequestCode = -1;
                Radio195632.this.pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(request, listener, cancelListener);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back-press and outside taps, which press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast so a burst of messages replaces the shown text instead of queueing toasts;
     * null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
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

    /**
     * A menuColor of -1 means derive the colour from the toolbar theme's text colour; any other
     * value is used as is. The play, pause and stop icons are tinted with SRC_IN, which keeps each
     * icon's shape and replaces its colour.
     */
    private void applyThemeColors(int menuColor) {
        if (menuColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                menuColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
                themeColor = menuColor;
            }
        } else {
            themeColor = menuColor;
        }
        accentColor = themeColor;
        // The accent colour starts equal to themeColor and is replaced by the toolbar theme's
        // accent when that attribute resolves.
        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), themeColor);
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream, and for type 1 that the device can make calls; each failure toasts and returns.
     * On success the item, its folder and the type go to SetRingtoneService, whose result is
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type (1) needs telephony; notification and alarm sounds
                    // are allowed on devices without it.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Looks the view up lazily and quietly does nothing if the layout has no current-time view.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Records the index in the local playlist, takes the item from the adapter so the index is a
     * list position, and with a service present pushes the playlist, disables auto-start and sends
     * a play intent carrying the index. A bound service gets an immediate UI refresh; otherwise a
     * bind is started and onServiceConnected refreshes later.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlaybackUi write the new
                // now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Also stores the text in statusText, which is saved across restarts and compared with the
     * no_track string by the broadcast handlers.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Maps 1, 2 and 4 to display names for toasts; any other type throws, so callers convert
     * request code 3 to type 4 before calling.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case 1: {
                id = R.string.ringtone;
                break;
            }
            case 2: {
                id = R.string.notification_sound;
                break;
            }
            case 4: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position lives
     * separately in this activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority order: saved PLAYLIST_MODE, then the local playlist's mode, then the service's,
     * then SEQUENTIAL. The saved string is written by setShuffleMode with mode.name(), which
     * valueOf turns back into the constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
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
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object after a sync, persists it and shows an optional toast.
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value on its very
                // next call.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Routes the service side through setRepeatMode instead of assigning a field, then mirrors the
     * mode onto the local playlist and saves it for PLAYLIST_LOADED to restore.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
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
     * Stores the first fully visible row as listIndex, which refreshPlaylistAdapter scrolls back
     * to; -1 (no row fully visible, e.g. an empty list) is saved as 0.
     */
    private void savePlaybackState() {
        if(layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            int trackIndex = playlist.getCurrentIndex();
            editor.putInt("currentTrack", trackIndex);
        }
        editor.commit();
    }

    /**
     * True when the service holds this screen's playlist, whether or not it is playing; most UI
     * updates from the service are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a user grant checked at runtime; older versions
     * grant it at install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager is treated as a phone-capable device.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a missing cache service or an empty name; otherwise checks that the file at the
     * cache service's path for that name exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * With the refresh item present the spinner starts now and nothing is deferred; without it
     * refreshSpinning stays true so onCreateOptionsMenu starts it once the menu exists.
     */
    private void showRefreshAction() {
        boolean refresh = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refresh = false;
        }
        refreshSpinning = refresh;
    }

    /**
     * Clears the deferred flag as well, so a menu rebuilt later does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Ends with the time forced visible, so a blink stopped during its hidden phase does not leave
     * the time invisible; does nothing while currentTimeView has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar if the layout has one and shows "0:00".
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position. If the service
     * holds a different list, it returns before setPlaylist and the service keeps its own. For the
     * same list it keeps the service's index when that still points at the service's current item,
     * else finds that item in the new list by identity, then by uri; it then copies the playback
     * state across.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is identical to the local one there is no index to
                // translate, and only the playback state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service holds index 4 but its current item has moved to
                    // position 2 of the new list; the check fails, indexOf returns 2, and that
                    // index is applied.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 (the item is gone) leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Radio195632.this.getString(R.string.Radio195632_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio195632.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return Radio195632.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must hold the recycler, the music_controls ViewStub and the ad
        // container that onCreate looks up.
        Radio195632.this.setContentView(R.layout.audio_main);
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed the flow
     * continues to the storage-permission step with the stored code and track; otherwise the
     * pending action is dropped. Other request codes pass straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On connect it takes the service, refreshes the controls, resumes blinking if paused, and
     * reconciles playlists: a service holding the same list wins and replaces the local object, an
     * empty service receives the local list, and a service playing some other list is left alone.
     * It then starts autoPlayTrack if set, else track 0 when autoPlayPending is true.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            Radio195632.this.audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            Radio195632.this.serviceBound = true;
            Radio195632.isTimeDisplayEnabled();
            Radio195632.this.refreshPlaybackUi();
            if (Radio195632.this.audioService != null && Radio195632.this.isPlaylistPlaying()
                    && Radio195632.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio195632.this.startBlinking();
            }
            if (Radio195632.this.playlist != null && Radio195632.this.audioService != null) {
                Playlist listInfo = Radio195632.this.audioService.getPlaylist();
                if (listInfo != null && listInfo.size() != 0) {
                    if (Radio195632.this.playlist.isSamePlaylist(listInfo)) {
                        // Adopting the service's own object makes both sides share one playlist
                        // instance, so its current index and state match what the service is
                        // playing.
                        Radio195632.this.playlist = listInfo;
                        Radio195632.this.audioService.playerType = 3;
                        Radio195632.this.audioService.setAutoStart(Radio195632.isAutoStartEnabled());
                        Radio195632.isAutoStartEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio195632.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listInfo);
                        }
                    }
                } else {
                    Radio195632.this.audioService.setPlaylist(Radio195632.this.playlist);
                    Radio195632.this.audioService.playerType = 3;
                    Radio195632.this.audioService.setAutoStart(Radio195632.isAutoStartEnabled());
                }
                Radio195632.isAutoStartEnabled();
                // An explicit track takes precedence; the return skips the autoPlayPending check,
                // which has already been cleared.
                if (Radio195632.this.autoPlayTrack >= 0) {
                    Radio195632.this.playTrack(Radio195632.this.autoPlayTrack);
                    Radio195632.this.autoPlayTrack = -1;
                    Radio195632.this.autoPlayPending = false;
                    return;
                }
                if (Radio195632.this.autoPlayPending) {
                    Radio195632.this.playTrack(0);
                    Radio195632.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference, so later calls still
            // reach that object.
            Radio195632.this.serviceBound = false;
        }
    };

    /**
     * Set when the cache service connects; onStop unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * On connect it selects "audio_cache.dat" as the cache record file and merges this screen's
     * own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            Radio195632.this.audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            Radio195632.this.cacheBound = true;
            Radio195632.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio195632.this.audioCacheService.mergeAndDeleteCache("Radio195632_cache.dat");
            Radio195632.isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio195632.this.cacheBound = false;
            Radio195632.this.pendingLoader = null;
            Radio195632.isAutoStartEnabled();
        }
    };

    /**
     * Reconciles the cache service's records with the files on disk and the player state, off the
     * UI thread. The activity field must be assigned before execute, since every step reads
     * through it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio195632 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started only when NetworkState allows downloading at the
                // moment of the scan.
                boolean wifi = NetworkState.isDownloadAllowed();
                int numItems;
                if (activity.audioService != null) {
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty(); the later
                    // same && isCurrent check is false in that case anyway.
                    AudioItem current = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    numItems = activity.playlist.size();
                    // The loop re-checks isCancelled on each item, so cancel(true) from onStop
                    // ends the scan early.
                    for (int j = 0; j < numItems && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is dropped when the cached file is missing.
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are enqueued only if downloadable and not live
                                // streams, since a live stream has no finite file to fetch.
                                if (wifi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status ==
                                        CacheItem.CacheState.STREAMING) && (!same || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's row takes its status from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; a stopped service
                            // leaves it as is.
                            if (same && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a service only the file reconciliation runs; play states are left
                    // untouched.
                    numItems = activity.playlist.size();
                    for (int j = 0; j < numItems && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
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

        /**
         * The list is redrawn only when a record changed and the task was not cancelled, avoiding
         * needless rebinds of every row.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if (changed.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio195632.isAutoStartEnabled();
        }
    }

    /**
     * Menu actions: refresh saves the scroll position and re-expands the playlist from assets;
     * repeat entries apply only when a playlist exists; share builds text from the service or the
     * playlist; stop sends the service's stop action. goto_current_track always just toasts
     * no_current_track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio195632.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                Radio195632.this.savePlaybackState();
                Radio195632.this.expandPlaylist();
                Radio195632.getEventName();
                Radio195632.this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(Radio195632.this.playlist != null) {
                    Radio195632.this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(Radio195632.this.playlist != null) {
                    Radio195632.this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(Radio195632.this.playlist != null) {
                    Radio195632.this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                if(Radio195632.this.audioService != null && Radio195632.this.audioService.hasCurrentTrack()) {
                    String nowPlaying = Radio195632.this.audioService.getNowPlayingText();
                    // Text equal to the no_track string is the service's empty placeholder and is
                    // not shared.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(Radio195632.this.getString(R.string.no_track))) {
                        nowPlayingText = Radio195632.this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = Radio195632.this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if(Radio195632.this.playlist != null && Radio195632.this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = Radio195632.this.buildNowPlayingText(Radio195632.this.playlist.getCurrentItem());
                }

                // Empty text falls back to the station name chosen by stationIndex.
                String shareText = nowPlayingText.length() == 0
                        ? Radio195632.this.getString(R.string.listening_to, StationNames.getName(Radio195632.this, Radio195632.this.stationIndex))
                        : nowPlayingText;

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                Radio195632.this.startActivity(shareIntent);
                handled = true;
                break;
            // Both shuffle entries leave handled false, so the superclass also receives the item
            // after the mode is set.
            case R.id.shuffle_mode_off:
                Radio195632.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Radio195632.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(Radio195632.this.audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, Radio195632.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if(handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced into the action bar or removed entirely. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested earlier through showRefreshAction starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The item id carries the track position and the group id carries the action, both set in
     * onCreateItemContextMenu. Group 6 is track info, 1 to 3 set a ringtone, notification or alarm
     * sound, and 4 shares. Groups 11 to 19 drive caching and playback. An id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        // A disabled feature breaks out to the final return true, so the selection
                        // is still consumed.
                        if (!ringtoneEnabled) {
                            break;
                        }
                        // Write-settings is asked first; onActivityResult later continues to the
                        // storage permission with the same code and track.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, trackIndex);
                        } else {
                            requestRingtonePermissionAndSet(1, trackIndex);
                        }
                        return true;
                    }
                    case 2: {
                        if (!notificationEnabled) {
                            break;
                        }
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, trackIndex);
                        } else {
                            requestRingtonePermissionAndSet(2, trackIndex);
                        }
                        return true;
                    }
                    case 3: {
                        if (!alarmEnabled) {
                            break;
                        }
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, trackIndex);
                        } else {
                            requestRingtonePermissionAndSet(3, trackIndex);
                        }
                        return true;
                    }
                    case 4: {
                        if (!shareEnabled) {
                            break;
                        }
                        // On any failure intent stays null, the code breaks out and the event is
                        // still reported as handled.
                        intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String extra = buildNowPlayingText(track);
                                if (extra.length() == 0) {
                                    extra = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", extra);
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
                        break;
                    }
                    default: {
                        switch (groupId) {
                            case 11: {
                                if (playlist != null) {
                                    AudioItem cachedItem = playlist.getItem(trackIndex);
                                    if (cachedItem != null && cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
                                        // Separate request codes from IdGenerator keep the play
                                        // and load PendingIntents from matching and replacing each
                                        // other or earlier ones.
                                        int intentId = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = cachedItem.title;
                                        // Builds an explicit play intent for the downloaded track
                                        // and wraps it in a PendingIntent that the cache service
                                        // fires to start playback once the download completes.
                                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                                                AudioService.class);
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio195632_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                                        }
                                        // The load intent lets the service reload this screen's
                                        // playlist from its json file when it acts on the play
                                        // intent.
                                        Intent loadIntent = Radio195632_PlaylistManager.createLoadIntent(this, "Radio195632_playlist.json");
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(cachedItem.uri, false, true, playPendingIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", cachedItem.uri);
                                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
                                                startService(downloadIntent);
                                            }
                                            Radio195632.getEventName();
                                            getActivityTitleForAnalytics();
                                            return true;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            }
                            case 12: {
                                if (playlist != null) {
                                    AudioItem downloadItem = playlist.getItem(trackIndex);
                                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.enqueueDownload(downloadItem.uri);
                                            return true;
                                        }
                                        // Plain download, the unbound variant of enqueueDownload;
                                        // AUTOPLAY false means nothing starts after it finishes.
                                        intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", downloadItem.uri);
                                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            case 13: {
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem cancelItem = playlist.getItem(trackIndex);
                                    if (cancelItem != null) {
                                        audioCacheService.cancelDownload(cancelItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            case 14:
                            case 15: {
                                playTrack(trackIndex);
                                Radio195632.getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Pause and stop apply only when the service holds this playlist and
                            // the track is playable; otherwise the selection is consumed without
                            // effect.
                            case 16: {
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                return true;
                            }
                            case 17: {
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                return true;
                            }
                            // Stops playback if this list is active, and in either case resets the
                            // saved progress of that uri to 0 so the track restarts from the
                            // beginning; the list is redrawn only if something was reset.
                            case 18: {
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                return true;
                            }
                            // Deletes the cached file directly when the cache service is bound,
                            // else asks it through a DELETE intent.
                            case 19: {
                                if (playlist != null) {
                                    AudioItem deleteItem = playlist.getItem(trackIndex);
                                    if (deleteItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(deleteItem.uri);
                                            return true;
                                        }
                                        intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", deleteItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                return true;
                            }
                            default:
                                return super.onContextItemSelected(item);
                        }
                    }
                }
            } else if (playlist != null) {
                // Track info: storing pendingItem before showDialog(3) lets onPrepareDialog(3)
                // start the fetch for this item.
                AudioItem infoItem = playlist.getItem(trackIndex);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Play sends the playlist's current index (0 without a playlist) after handing the playlist to
     * the service. Previous and next go to the service only when it holds this list; otherwise
     * they just move the local index and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    String playAction = audioService.getPlayAction();
                    int trackIndex = playlist != null?playlist.getCurrentIndex():0;
                    intent = new Intent(playAction, (Uri)null, this, audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Radio195632.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    String pauseAction = this.audioService.getPauseAction();
                    intent = new Intent(pauseAction, (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id != R.id.prev && id != R.id.next) {
                if(id == R.id.stop) {
                    if(this.audioService != null) {
                        String stopAction = this.audioService.getStopAction();
                        intent = new Intent(stopAction, (Uri)null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if(id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
                    if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        this.setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    // A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            } else if(this.isPlaylistPlaying()) {
                String act;
                if(id == R.id.prev) {
                    act = this.audioService.getPreviousAction();
                } else {
                    act = this.audioService.getNextAction();
                }

                intent = new Intent(act, (Uri)null, this, this.audioService.getClass());
                this.startService(intent);
            } else if(this.playlist != null) {
                RecyclerView.Adapter adapter;
                if(id == R.id.prev) {
                    this.playlist.previous();
                    adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores dialog and title state from
     * the bundle, then obtains the playlist: a load request to the manager when the list is
     * expandable, a direct build from resource arrays otherwise, or nothing when the manager is
     * already busy and will broadcast the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio195632_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id declared in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View rootView = controlsStub.inflate();
            if(rootView == null) {
                // GONE reserves no space if inflation returned nothing.
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that item changes do not resize it, which avoids
        // a full relayout on each notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the unset sentinel from the constructor.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // True when track info was showing or being fetched before the restart
        boolean trackInfoActive;
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // The restored title is pushed to the view at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is not already busy, an expandable list is loaded from its json file
        // with a maximum age of 86400000 ms (one day), or 0 while a track info dialog is being
        // restored.
        if(!Radio195632_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio195632_track_types, R.array.Radio195632_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays and shown
                // straight away, with no broadcast round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio195632/radio_playlist_586937_236164_195632";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio195632_track_files, R.array.Radio195632_track_titles, R.array.Radio195632_track_descriptions, R.array.Radio195632_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy; on a fresh start the flags are recomputed, the spinner runs if
            // it is expanding, and the playlist arrives later through PlaylistManagerReceiver.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio195632_track_types, R.array.Radio195632_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio195632_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the WindowManager service; the current rotation is recorded.
        Display disp = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(disp != null) {
            this.displayRotation = disp.getRotation();
        }

        // -1 derives the control colours from the toolbar theme until onToolbarSwatchReady
        // supplies a real colour.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist. STATE_CHANGED
     * updates the buttons, the blink and the progress for each playback state and then redraws the
     * list so row indicators follow; POSITION_CHANGED moves the time; NOW_PLAYING_TEXT_CHANGED
     * sets the title; ERROR shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio195632.this.isPlaylistPlaying()) {
                return;
            }
            if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for a
                // missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio195632.this.audioService != null) {
                            Radio195632.this.setTrackTitle(Radio195632.this.audioService.getNowPlayingText());
                        }
                        Radio195632.this.updatePlayPauseButtons(true);
                        Radio195632.this.stopBlinking();
                        if (Radio195632.this.progressBar != null) {
                            Radio195632.this.progressBar.setProgress(0);
                        }
                        Radio195632.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Radio195632.this.resetProgress();
                        Radio195632.this.updatePlayPauseButtons(false);
                        Radio195632.this.stopBlinking();
                        // The title is blanked on stop unless it already shows no_track, keeping
                        // the no-track notice intact.
                        if (Radio195632.this.statusText != null && !Radio195632.this.statusText.equals(Radio195632.this.getString(R.string.no_track))) {
                            Radio195632.this.setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi restarts the one-second progress ticker, which ends when
                    // playback is no longer playing.
                    case Playing:
                        Radio195632.isSeekBarEnabled();
                        Radio195632.isTimeDisplayEnabled();
                        Radio195632.this.refreshPlaybackUi();
                        Radio195632.this.updatePlayPauseButtons(true);
                        Radio195632.this.stopBlinking();
                        break;
                    case Paused:
                        Radio195632.this.updatePlayPauseButtons(false);
                        Radio195632.this.startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio195632.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio195632.this.progressBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio195632.this.progressBar.setProgress(position);
                    Radio195632.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Radio195632.isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio195632.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio195632.isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0) {
                    // While the service is stopped an incoming non-empty text is replaced by "",
                    // unless the title currently shows no_track; an empty or missing text always
                    // becomes no_track.
                    if(Radio195632.this.audioService != null && Radio195632.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio195632.this.statusText != null && !Radio195632.this.statusText.equals(Radio195632.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio195632.this.getString(R.string.no_track);
                }

                Radio195632.this.setTrackTitle(text);
            } else if(!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio195632.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * PLAYLIST_LOADED adopts the manager's list with the saved repeat mode, syncs it with the
     * service, shows it and writes it back to its file. PLAYLIST_NOT_LOADED falls back to
     * expanding from assets. PLAYLIST_EXPANDED adopts the list with the default repeat mode and
     * ends the spinner. ERROR ends the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean play = false;
            if("com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // play is decided against the previous local playlist, before it is replaced
                // below; a service with no list also qualifies.
                if(Radio195632.this.audioService != null
                        && (Radio195632.this.audioService.getPlaylist() == null || Radio195632.this.audioService.getPlaylist().isSamePlaylist(Radio195632.this.playlist))) {
                    play = true;
                }

                SharedPreferences prefs = Radio195632.this.getAudioPreferences();
                String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                // Without a saved value repeat falls back to OFF; a saved string was written by
                // setRepeatMode with mode.name().
                Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio195632.this.getPlaylistMode();
                Playlist newPlaylist = Radio195632_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Radio195632.this.playlist = newPlaylist;
                    Radio195632.this.playlist.repeatMode = repeatMode;
                    Radio195632.this.playlist.shuffleMode = shuffleMode;
                    Radio195632.this.syncPlaylistWithService(Radio195632.this.playlist);
                    Radio195632.this.refreshPlaylistAdapter();
                    Radio195632.this.savePlaylistFile();
                    if(play) {
                        Radio195632.this.audioService.setPlaylist(Radio195632.this.playlist);
                        Radio195632.this.audioService.playerType = 3;
                    }

                    Radio195632.isSeekBarEnabled();
                    Radio195632.isTimeDisplayEnabled();
                    Radio195632.this.refreshPlaybackUi();
                    // Blinking resumes if the service is paused on this list, matching what
                    // onServiceConnected does.
                    if(Radio195632.this.audioService != null && Radio195632.this.isPlaylistPlaying() && Radio195632.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio195632.this.startBlinking();
                    }
                    Radio195632.isAutoStartEnabled();
                }
                return;
            }
            if("com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio195632.this.expandPlaylist();
                return;
            }
            if("com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio195632.this.audioService != null
                        && (Radio195632.this.audioService.getPlaylist() == null || Radio195632.this.audioService.getPlaylist().isSamePlaylist(Radio195632.this.playlist))) {
                    play = true;
                }

                // Expanded lists take the default repeat mode rather than the saved one, and are
                // not saved here because the EXPAND request asked the manager to save after
                // expanding.
                Playlist.RepeatMode repeatMode = Radio195632.getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = Radio195632.this.getPlaylistMode();
                Playlist newPlaylist = Radio195632_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Radio195632.this.playlist = newPlaylist;
                    Radio195632.this.playlist.repeatMode = repeatMode;
                    Radio195632.this.playlist.shuffleMode = shuffleMode;
                    Radio195632.this.syncPlaylistWithService(Radio195632.this.playlist);
                    Radio195632.this.refreshPlaylistAdapter();
                    if(play) {
                        Radio195632.this.audioService.setPlaylist(Radio195632.this.playlist);
                        Radio195632.this.audioService.playerType = 3;
                    }
                    Radio195632.isAutoStartEnabled();
                }

                Radio195632.this.hideRefreshAction();
                return;
            }
            // Only ERROR reaches the status switch; ERROR_SAVING and ERROR_LOADING change nothing,
            // ERROR_EXPANDING stops the spinner.
            if(!"com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio195632.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered for ringtone results in onStart; neither action changes activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A bg of -1 leaves the controls background unchanged; fg goes to applyThemeColors, where -1
     * again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
            if (bg != -1) {
                toolbarColor = bg;
                LinearLayout musicControlsView = (LinearLayout) Radio195632.this.findViewById(R.id.music_controls);
                if (musicControlsView != null) {
                    musicControlsView.setBackgroundColor(toolbarColor);
                }
            }

            applyThemeColors( fg );
    }

    /**
     * Saves the scroll position and current track on every pause, so refreshPlaylistAdapter can
     * restore the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores everything onCreate reads back; the track info scroll offset is read from the live
     * dialog view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * The playlist travels to the manager through setCurrentPlaylist, not the intent. It must be
     * set before startService, because the intent carries only the file name.
     */
    private void savePlaylistFile() {
        // The intent carries only the file name; the playlist itself goes through
        // setCurrentPlaylist.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195632.PlaylistManager.action.SAVE", null, this, Radio195632_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195632" + "_playlist.json");
        Radio195632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache scan, unbinds both services, unregisters all three receivers and stops the progress
     * ticker and blinker. After this no service callback touches the UI until onStart.
     */
    @Override
    protected void onStop() {
            super.onStop();
            if (playlistExpandable && !Radio195632_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }

            // serviceBindPending is cleared too, so the next onStart may bind again.
            if (serviceBound) {
                unbindService(playbackConnection);
                serviceBound = false;
                serviceBindPending = false;
            }
            if (this.cacheBound) {
                this.unbindService(this.cacheConnection);
                this.cacheBound = false;
            }

            if (audioServiceReceiver != null) {
                localBroadcast.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }

            if (ringtoneReceiver != null) {
                localBroadcast.unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            }

            if (playlistReceiver != null) {
                localBroadcast.unregisterReceiver(playlistReceiver);
                playlistReceiver = null;
            }

            if (currentTimeView != null) {
                currentTimeView.removeCallbacks(progressTicker);
            }

            // Cleared view references are looked up afresh on the next use, and the cleared title
            // view makes refreshPlaybackUi rewrite the title.
            trackTitleView = null;
            progressBar = null;
            stopBlinking();
            hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()  {
    }

    /**
     * For expandable lists the manager's last status decides: EXPANDED triggers a fresh expansion,
     * SAVED reloads the file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195632_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Cancelling the running info task and clearing pendingItem stop a late result from showing a
     * dialog on a finishing activity.
     */
    @Override
    protected void onDestroy() {
        if(Radio195632.this.pendingTrackInfoTask != null) {
            Radio195632.this.pendingTrackInfoTask.cancel(true);
            Radio195632.this.pendingTrackInfoTask = null;
        }

        Radio195632.this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1 to 3 set ringtone types 1, 2 and 4 for the stored track only on a grant; denial does
     * nothing. The pending pair is cleared afterwards in every case, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
            if (position < 0) {
                return;
            }
            Radio195632.this.playTrack(position);
            Radio195632.getEventName();
            Radio195632.this.getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry carries the row position as its item id and the action as its group id (6
     * info, 1 ringtone, 2 notification, 3 alarm, 4 share) for onContextItemSelected. An invalid
     * position leaves the menu empty, and the ringtone entry also needs a phone-capable device.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int trackSettingsMenuId = 6;
                    menu.add(trackSettingsMenuId, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add( 4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Set when the activity hands an instance to its next configuration and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, restores the saved
     * scroll row, and handles auto-play once both service and playlist exist. Without a service
     * autoPlayTrack is kept for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this,this, this, playlist, R.layout.audio_list_row_radio195632);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if(playlist != null) {
            if(audioService != null) {
                if(autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                    // !sameList).
                    if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrack);
                    }

                    // The request is consumed whether or not it started anything, so it never
                    // repeats on a later refresh.
                    autoPlayTrack = -1;
                } else {
                    if(!autoPlayPending) {
                        return;
                    }

                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Asynchronous: the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
     * PlaylistManagerReceiver; autoExpireMillis is passed as the file's maximum age.
     */
    private void loadPlaylist(long autoExpireMillis) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195632.PlaylistManager.action.LOAD", null, this, Radio195632_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195632" + "_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", autoExpireMillis);
        startService(intent);
    }

    /**
     * Builds a skeleton list from the asset folder and parks it in the manager with
     * setCurrentPlaylist before starting the EXPAND command, which carries only resource ids and a
     * file name. SAVE_AFTER_EXPANDING makes the manager write the file afterwards. The spinner
     * stays until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        String expandAction = "com.renbelix.narodnamuzika." + "Radio195632" + ".PlaylistManager.action.EXPAND";
        Intent intent = new Intent(expandAction, null, Radio195632.this.getApplicationContext(), Radio195632_PlaylistManager.class);
        String assetFolder = "Radio195632" + "/radio_playlist_586937_236164_195632";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = assetFolder;
        Playlist.ExpandMode mode = Playlist.ExpandMode.AUTOMATIC;
        expander.expandMode = mode;
        Playlist.ShuffleMode shuffle = Radio195632.this.getPlaylistMode();
        expander.shuffleMode = shuffle;
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        expander.repeatMode = repeat;
        String playlistId = Radio195632.this.getClass().getName();
        expander.ownerClassName = playlistId;
        Playlist expanded = expander.build();
        Radio195632_PlaylistManager.setCurrentPlaylist(expanded);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195632_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195632_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195632_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195632_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195632_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts here and is stopped by PlaylistManagerReceiver.
        Radio195632.this.showRefreshAction();
    }

    /**
     * Exactly one of play and pause is visible (0 VISIBLE, 8 GONE); pause shows only while playing
     * and the service holds this playlist.
     */
    private void updatePlayPauseButtons( boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setVisibility(showPause ? 8 : 0);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(showPause ? 0 : 8);
        }
    }

    /**
     * Runs only for this screen's playlist: sets the title when the view reference was cleared,
     * shows the position (-1 shows "0:00"), and while playing restarts the one-second ticker.
     * Removing earlier posts first keeps repeated calls from stacking several tickers.
     */
    private void refreshPlaybackUi() {
        if(Radio195632.this.audioService != null) {
            if(Radio195632.this.isPlaylistPlaying()) {
                if(Radio195632.this.audioService.hasCurrentTrack()) {
                    if(Radio195632.this.trackTitleView == null) {
                        Radio195632.this.setTrackTitle(Radio195632.this.audioService.getNowPlayingText());
                    }

                    int pos = Radio195632.this.audioService.getPosition();
                    if(pos != -1) {
                        Radio195632.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        Radio195632.this.setCurrentTime("0:00");
                    }

                    if(Radio195632.this.audioService.isPlaying() && Radio195632.this.currentTimeView != null) {
                        Radio195632.this.currentTimeView.removeCallbacks(Radio195632.this.progressTicker);
                        Radio195632.this.currentTimeView.postDelayed(Radio195632.this.progressTicker, 1000L);
                    }
                } else {
                    Radio195632.this.setCurrentTime("0:00");
                }

                Radio195632.this.updatePlayPauseButtons(Radio195632.this.audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the seek bar and time once and, while the service still plays, reposts itself 1000
     * ms later, so it stops on its own after pause or stop. It posts on the seek bar when one
     * exists, otherwise on the time view.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (Radio195632.this.audioService != null) {
                if (Radio195632.this.progressBar != null) {
                    int position = Radio195632.this.audioService.getPosition();
                    if (position != -1) {
                        Radio195632.this.progressBar.setProgress(position);
                        Radio195632.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio195632.this.progressBar.setProgress(position);
                        Radio195632.this.setCurrentTime("0:00");
                    }

                    if (Radio195632.this.audioService.isPlaying()) {
                        Radio195632.this.progressBar.postDelayed(Radio195632.this.progressTicker, 1000L);
                    }
                } else {
                    Radio195632.isTimeDisplayEnabled();
                    int position = Radio195632.this.audioService.getPosition();
                    if (position != -1) {
                        Radio195632.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio195632.this.setCurrentTime("0:00");
                    }

                    if (Radio195632.this.audioService.isPlaying()) {
                        Radio195632.this.currentTimeView.postDelayed(Radio195632.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };

    private CacheLoader pendingLoader;

    /**
     * True for a non-null uri that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        return (htmlUrl != null) && (!htmlUrl.equals(lastBadHtml));
    }

    // Fills the track info fields from a stream item and its server metadata
    private void fillStreamInfo(AudioItem item, StreamInfo trackInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity, so only that exact sentinel counts as no
        // data.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            // Example: item title "Station" with song "Tune" becomes "Station", two line
            // separators, then "Tune"; an empty song title leaves just "Station".
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
            // The server block lists online or offline (status non-zero is online), current and
            // unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those sections for streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The result can arrive on a background thread, so the dialog changes are posted to handler.
     * The pending fields are cleared first so a restart no longer restores an in-flight fetch;
     * removeDialog(3) closes the progress dialog and showDialog(2) fills the info dialog through
     * onPrepareDialog.
     */
    private void showStreamInfo(final AudioItem item, final StreamInfo trackInfo) {
        pendingTrackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio195632.this.removeDialog(3);
                    Radio195632.this.fillStreamInfo(item, trackInfo);
                    Radio195632.this.trackInfoScrollY = 0;
                    Radio195632.this.showingTrackInfo = true;
                    Radio195632.this.showDialog(2);
                    Radio195632.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reads the player type, binds the audio service unless bound or a bind is already pending,
     * binds the cache service, and registers each receiver only if onStop released it, then brings
     * the controls up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!Radio195632.this.serviceBound && !Radio195632.this.serviceBindPending) {
            serviceBindPending = true;
            String onStartAction = "com.renbelix.narodnamuzika.audio.action.START";
            Intent audioIntent = new Intent(onStartAction, null, Radio195632.this, AudioService.class);
            audioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            // The START action and player type 3 reach the service through the bind intent; state
            // arrives later in onServiceConnected.
            Radio195632.this.bindService(audioIntent, Radio195632.this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(Radio195632.this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            Radio195632.this.audioServiceReceiver = new AudioServiceReceiver();
            if(Radio195632.this.audioServiceReceiver != null) {
                Radio195632.this.localBroadcast.registerReceiver(Radio195632.this.audioServiceReceiver, filter);
            }
        }

        if(Radio195632.this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            Radio195632.this.ringtoneReceiver = Radio195632.this.new SetRingtoneReceiver();
            if(Radio195632.this.ringtoneReceiver != null) {
                Radio195632.this.localBroadcast.registerReceiver(Radio195632.this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(Radio195632.this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio195632.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            Radio195632.this.playlistReceiver = Radio195632.this.new PlaylistManagerReceiver();
            if(Radio195632.this.playlistReceiver != null) {
                Radio195632.this.localBroadcast.registerReceiver(Radio195632.this.playlistReceiver, playlistFilter);
            }
        }

        Radio195632.this.refreshPlaybackUi();
    }

    /**
     * Dialog 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; any way of closing it clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the fetch and discards the dialog
     * instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio195632.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio195632.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio195632.this.pendingTrackInfoTask != null) {
                            Radio195632.this.pendingTrackInfoTask.cancel(true);
                            Radio195632.this.pendingTrackInfoTask = null;
                            Radio195632.this.pendingItem = null;
                            Radio195632.this.removeDialog(3);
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
     * Runs on every showDialog. For 2 it fills the title, falling back to track_has_no_title, and
     * shows each of the artist, album, year, server and description sections only when its text is
     * non-empty, hiding heading, rule and text with GONE otherwise. For 3 it starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the new description is laid out, so
                            // the restored offset is applied to measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio195632.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Final copy for the callbacks; pendingItem itself is cleared when the result arrives.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams query server metadata unless their uri equals lastBadHtml, in which
                // case empty info is shown at once without a network call.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(StreamInfo trackInfo) {
                                Radio195632.this.showStreamInfo(audioItem, trackInfo);
                            }
                        });
                        this.pendingTrackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                        return;
                    }
                    showStreamInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                // Merge rules: a non-empty tag title wins over the item title, while artist and
                // album keep the item's own values and take the tag only to fill blanks; year and
                // description always come from the item.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        Radio195632.this.pendingTrackInfoTask = null;
                        Radio195632.this.pendingItem = null;
                        if (Radio195632.this.handler != null) {
                            Radio195632.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio195632.this.removeDialog(3);
                                    // No tags means nothing was read, and the item's fields are used.
                                    if (trackInfo == null) {
                                        Radio195632.this.trackInfoTitle = audioItem.title;
                                        Radio195632.this.trackInfoArtist = audioItem.artist;
                                        Radio195632.this.trackInfoAlbum = audioItem.album;
                                    } else {
                                        String title = trackInfo.title;
                                        if ((title == null) || (title.length() <= 0)) {
                                            Radio195632.this.trackInfoTitle = audioItem.title;
                                        } else {
                                            Radio195632.this.trackInfoTitle = title;
                                        }

                                        String artist = audioItem.artist;
                                        if ((artist == null) || (artist.length() == 0)) {
                                            Radio195632.this.trackInfoArtist = trackInfo.artist;
                                        } else {
                                            Radio195632.this.trackInfoArtist = artist;
                                        }

                                        String album = audioItem.album;
                                        if ((album == null) || (album.length() == 0)) {
                                            Radio195632.this.trackInfoAlbum = trackInfo.album;
                                        } else {
                                            Radio195632.this.trackInfoAlbum = album;
                                        }
                                    }

                                    Radio195632.this.trackInfoYear = audioItem.year;
                                    Radio195632.this.trackInfoShoutcast = "";
                                    Radio195632.this.trackInfoDescription = audioItem.description;
                                    Radio195632.this.trackInfoScrollY = 0;
                                    Radio195632.this.showingTrackInfo = true;
                                    Radio195632.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through a file descriptor from the APK's assets; any other
                // uri goes to RemoteInfoTask.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.pendingTrackInfoTask = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        // A non-empty folder is prefixed, e.g. folder "music" and url "a.mp3" open
                        // "music/a.mp3".
                        String assetFolder = this.playlist != null ? this.playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            fileName = assetFolder + "/" + fileName;
                        }

                        assetInfoTask.execute(getAssets().openFd(fileName));
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTrackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio195632.this.removeDialog(3);
                                    Radio195632.this.fillStreamInfo(audioItem, null);
                                    Radio195632.this.trackInfoScrollY = 0;
                                    Radio195632.this.showingTrackInfo = true;
                                    Radio195632.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                this.pendingTrackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(audioItem.uri);
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is
            // discarded on the next turn of the handler.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio195632.this.removeDialog(3);
                    }
                });
            }
        }
    }

}
