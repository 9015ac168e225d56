/*
 * Shows one playlist of audio items in a RecyclerView with play, pause, stop and a live time
 * display, and routes every playback command to a bound AudioService. The playlist is either built
 * at once from resource arrays or loaded and expanded by the Radio195583_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver and are copied into the
 * shared `playlist` field. That same instance is handed to the audio service, so list rows and the
 * service see one current index and playback state. Bindings and the three receivers are set up in
 * onStart and torn down in onStop, so every service-dependent path must tolerate `audioService` or
 * `cacheService` being null between those calls. Long-pressing a row opens a context menu that can
 * fetch track info through a progress dialog, set a ringtone after a chain of permission steps,
 * share, or manage cached downloads through AudioCacheService.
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

import com.renbelix.narodnamuzika.AudioService.PlaybackState;
import com.renbelix.narodnamuzika.CacheItem.CacheState;
import com.renbelix.narodnamuzika.Playlist.AdvanceReason;
import com.renbelix.narodnamuzika.Playlist.ExpandMode;
import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter in refreshList as click, item-click and
 * context-menu listener, so every button tap, row tap and row long-press lands back in onClick,
 * onItemClick and onCreateItemContextMenu of this class.
 */
public class Radio195583 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means no station chosen yet; onCreate then takes StationNames.getDefaultIndex, and the
     * share paths use this index for a fallback message built from the station name when no item
     * text is available.
     */
    int stationIndex = -1;
    private static boolean enabled = true;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheLoader pendingLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Root of the track-info dialog body, inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads the scroll position of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved across recreation and applied by a
     * posted scrollTo once the description text is set; new info always resets it to 0.
     */
    int trackScrollY;
    /**
     * The track* strings hold what the info dialog displays; they are filled by showTrackInfo or
     * TrackInfoLoadedListener and saved under the TrackInfo* keys so a recreated activity can show
     * the same dialog again.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null while a fetch is in flight, saved as
     * "GettingTrackInfo", and onCreate treats a restored non-null value as a pending dialog.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by every completion path.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadHtml compares a stream URI against this value; when they match, onPrepareDialog
     * skips the network fetch and shows the item with empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe an expandable playlist; that selects the
     * load-through-manager path in onCreate and enables the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshList starts track 0 once and clears it;
     * autoPlayTrack wins when both are set.
     */
    private boolean startPlaybackPending;
    private boolean retainingConfig;
    /**
     * Refresh action from the options menu, or null when the menu has not been built or
     * needRefresh removed the item; spinner requests made while it is null are remembered in
     * progressWanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can replay it; saved as "StartProgressWhenActionReady".
     */
    private boolean progressWanted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing so it can be
     * saved and restored, and compared with the no_track string by the receiver.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * A pending ringtone request: the type code 1, 2 or 3 and the playlist row; -1 in either means
     * nothing pending, and every outcome of the permission chain resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Replaced by applyToolbarTheme, which onCreate calls at its end; tintColor is derived from
     * it.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; ringtoneAllowed is additionally tied to a phone radio through
     * the method of the same name.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Toggled on each blink tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity and used to post dialog changes from info
     * callbacks.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Row to start once the audio service is reachable, taken from the launch intent's
     * "AutoPlayTrack" extra on a fresh start only; -1 means none.
     */
    private int autoPlayTrack = -1;

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Connection to AudioService; onServiceConnected reconciles the service's playlist with this
     * activity's before any pending autoplay starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the steps below check the result for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUI();
            // onStop stops the blink, so a paused service showing this playlist needs it restarted
            // here.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                PlaybackState playerState = audioService.getState();
                if (playerState == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // The service keeps its own playlist: an empty one is replaced by ours, a matching one
            // replaces ours so both share one instance, and a different one is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    // Adopting the service's instance keeps the current index and state it already
                    // tracks; the adapter is pointed at the same object so rows reflect it.
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(newPlaylist);
                    }
                }

                // An explicit autoplay row wins over the generic start; both flags are cleared so
                // only one play request is sent. Launching with AutoPlayTrack=4 plays row 4 and
                // never reaches the track-0 start below.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }

                if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; playTrack checks it and binds again when it is
            // false.
            serviceBound = false;
        }
    };
    private boolean serviceBound;


    /**
     * Each tick flips the time view's visibility, which makes the elapsed time blink while paused;
     * stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Refreshes seek bar and elapsed time from the service once a second and reschedules itself
     * only while the service reports playing, so the chain ends by itself after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int progress = audioService.getPosition();

                // A position of -1 means the service has none, and the time text falls back to
                // 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                // Without a seek bar only the time is shown; setTimeText above has already looked
                // up timeView if it was unset, and the next tick is posted on it.
                int progress = audioService.getPosition();

                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects "audio_cache.dat" as the service's
     * current file and then passes the activity-specific cache file name to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195583_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending loader belongs to the lost binding and is dropped with it.
            pendingLoader = null;
        }
    };
    private boolean cacheBound = false;

    /**
     * Builds share text for an item: the title with any of album, artist and year in parentheses,
     * joined by ", " in that order. Title "Song", album "A", year "1999" gives "Song (A, 1999)";
     * title with artist only gives "Song (Artist)"; a title alone stays "Song".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // The URI is appended after a space only when the item says it is shareable,
                // giving e.g. "Song (A, 1999) " followed by the URI.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title the URI alone is used; a null or empty URI leaves the text
                // empty.
                String remoteDescription = item.uri;
                if (remoteDescription != null && remoteDescription.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The text is always wrapped in the listening_to string, even when empty, so the returned
        // value carries that string's own text as well.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Second step of the ringtone chain: when WRITE_EXTERNAL_STORAGE is granted it maps the type
     * code straight to a RingtoneManager type; otherwise it requests the permission, with a
     * rationale dialog first if the system asks for one, and the answer arrives in
     * onRequestPermissionsResult under the same code.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        // Stored so the dialog callbacks, onActivityResult and onRequestPermissionsResult can
        // continue or cancel this same request.
        permissionRequestCode = ringtoneType;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the ringtone type code, which is how
                                // onRequestPermissionsResult knows which type to set.
                                ActivityCompat.requestPermissions(Radio195583.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }

                            // The negative button shares this listener, so any answer other than
                            // positive drops the pending request.
                            default: {
                                permissionRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Codes 1, 2 and 3 match the context-menu groups for ringtone, notification sound and
            // alarm sound.
            switch (ringtoneType) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // Cleared after the immediate path because no later callback will consume the request.
            permissionRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask loadTask;


    private AudioCacheService cacheService;

    /**
     * Handles the playlist manager's broadcasts while registered, which is from onStart until
     * onStop; the five actions match the filter built in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced: true when the service has no playlist or
                // holds one matching the old list, and only then is the service switched to the
                // new instance below.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Every load takes the saved repeat mode and takes shuffle from getPlaylistMode.
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
                // RepeatMode constant.
                RepeatMode repeatMode = savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                // The manager publishes its result through a static holder; when it is null the
                // current playlist and UI are left untouched.
                Playlist newPlaylist = Radio195583_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is located in the new list before the adapter
                    // rebinds, so the list appears with the right current row.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Writes the just-loaded list back through the manager's SAVE action.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUI();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        PlaybackState playerState = audioService.getState();
                        if (playerState == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }

            // Nothing could be loaded, so the playlist is rebuilt from resources and expanded,
            // which also shows the spinner.
            if ("com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Same adoption as after a load, except repeat is forced to OFF and no save is sent
            // here because expandPlaylist asked the manager to save after expanding.
            if ("com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio195583_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the spinner started by expandPlaylist, also when no playlist came back.
                hideRefreshSpinner();
                return;
            }

            if ("com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes anything,
            // by ending the spinner, and a missing extra leaves everything as it was.
            if ("com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }

                        default: {
                        }
                    }
                }

                return;
            }

        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already has a playlist that is a different instance but the same list,
        // the new list's current index is set to the service's current track before the new list
        // is handed over. If the service's index still points at its current item that index is
        // reused as-is; otherwise the item is searched by equality and then by URI, so a track at
        // row 7 of the new list becomes current even if it sat at row 5 before.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Callers assign the field before calling, so this tests whether the service
                // already holds that very instance; if it does, no index search is needed.
                if (!currentPlaylist.isIdentical((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is on some other playlist, so it is left alone and the new
                        // list is not handed over.
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Applied whenever the service had a playlist, so the new list carries the
                // service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Used when building the context menu: the ringtone entry needs both the flag and a phone
     * radio.
     */
    private boolean ringtoneAllowed() {
        return ringtoneAllowed && isPhoneAvailable();
    }

    /**
     * First step of the ringtone chain when the app cannot modify system settings: after
     * confirmation it opens the system screen for this package with request code 50, and
     * onActivityResult picks the request up again.
     */
    private void requestWriteSettings(final int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        permissionRequestCode = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * One Toast instance is reused, so each new message replaces the text of the same toast; null
     * or empty messages are ignored.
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
     * Looks up the time view lazily and does nothing when the layout has none.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * -1 means no color was supplied, so the text color comes from the toolbar_theme attribute; if
     * that attribute does not resolve, textColor keeps its previous value. The tint defaults to
     * the text color and is replaced by the theme's accent color when the attribute resolves; the
     * play, pause and stop icons and the title and time text are then colored with the text color.
     */
    private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                textColor = foregroundColor;
            }
        } else {
            textColor = foregroundColor;
        }
        tintColor = textColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), textColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(textColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final ringtone step: refuses when external storage is not mounted, when the item is a live
     * stream, or when setting a phone ringtone on a device without a phone radio; otherwise it
     * passes item, playlist folder and type to SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // The type only picks the label for the message; an unknown type throws
            // IllegalArgumentException, which only happens on these refusal paths.
            int descriptionResId = R.string.ringtone;
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE: {
                    descriptionResId = R.string.ringtone;
                    break;
                }

                case RingtoneManager.TYPE_NOTIFICATION: {
                    descriptionResId = R.string.notification_sound;
                    break;
                }

                case RingtoneManager.TYPE_ALARM: {
                    descriptionResId = R.string.alarm_sound;
                    break;
                }

                default: {
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                }
            }
            String description = getString(descriptionResId);
            Toast toast = Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                        description),
                Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    int descriptionResId = R.string.ringtone;
                    switch (ringtoneType) {
                        case RingtoneManager.TYPE_RINGTONE: {
                            descriptionResId = R.string.ringtone;
                            break;
                        }

                        case RingtoneManager.TYPE_NOTIFICATION: {
                            descriptionResId = R.string.notification_sound;
                            break;
                        }

                        case RingtoneManager.TYPE_ALARM: {
                            descriptionResId = R.string.alarm_sound;
                            break;
                        }

                        default: {
                            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
                        }
                    }
                    String description = getString(descriptionResId);
                    Toast toast = Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, description),
                        Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                // Only TYPE_RINGTONE is blocked without a phone radio; notification and alarm
                // sounds still go ahead.
                if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                // The service reports back with RINGTONE_SET or ERROR broadcasts, which
                // SetRingtoneReceiver receives and returns from without further action.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when no title view exists yet, so the text still survives
     * onSaveInstanceState.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index, then sends the service a play intent with TRACK_INDEX.
     * The item is read from the adapter, so with no adapter or no item at that position nothing is
     * sent even though the index has already changed.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null
                ? playlistAdapter.getItem(position)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // A null cached title view makes updateNowPlayingUI take the new now-playing text from
            // the service instead of keeping the old one.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The same play intent doubles as the bind intent; onServiceConnected then
                // refreshes the UI.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUI();
            }
        }
    }

    /**
     * Builds a fresh playlist from the asset path, publishes it as the manager's current playlist,
     * then asks the manager to EXPAND it using the four resource arrays and save the result to
     * Radio195583_playlist.json. The spinner it shows ends on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio195583_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio195583/radio_playlist_586937_236164_195583";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        // Published before the service is started so getCurrentPlaylist returns this list from
        // then on.
        Radio195583_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195583_track_files);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195583_track_titles);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195583_track_descriptions);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195583_track_types);
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195583_playlist.json");
        intent.putExtra(
                "com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Builds the controls and list, restores saved state, then either loads the playlist through
     * the manager, builds it locally, or waits for a manager run already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195583_activity_title);

        // With NO_ID the inflated root keeps the id from radio_controls instead of taking the
        // stub's id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The layout must contain R.id.recycler; later code calls into recyclerView without null
        // checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // True when a track-info dialog was showing or being fetched before recreation; it decides
        // how old a saved playlist may be when loading.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored fetch in progress counts as pending even if the dialog flag was false.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Radio195583_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195583_track_types,
                    R.array.Radio195583_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); while a track-info dialog is
                // showing or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built synchronously from the same asset path and
                // resource arrays, with the current shuffle mode and repeat OFF.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio195583/radio_playlist_586937_236164_195583";
                PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Radio195583_track_files,
                        R.array.Radio195583_track_titles,
                        R.array.Radio195583_track_descriptions,
                        R.array.Radio195583_track_types);
                trackExpander.expandMode = ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the restored values stand.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio195583_track_types,
                        R.array.Radio195583_track_files);
            }
            if (Radio195583_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to derive colors from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings; if the permission is
     * now granted and a request is pending, the chain continues with the storage permission step,
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as RecyclerView's no-position value, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the row. Long-pressing row 3 and picking Share yields group 4, item 3 in
     * onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by view id; each branch returns, and unknown ids fall through doing nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            // The playlist is handed over again so the service plays this list at its current
            // index.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();getActivityTitleForAnalytics();
            }
            return;
        }

        if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            return;
        }

        if (viewId == R.id.prev) {
            // When the service plays this list the service moves to the previous track; otherwise
            // only the local current index moves and the list redraws, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, 
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        if (viewId == R.id.next) {
            // Same split as previous: the service advances when it plays this list, otherwise only
            // the local index advances as a manual step.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, 
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, 
                            R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        // The mode comes from the saved preference when present, so the toggle flips what was last
        // stored: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
        if (viewId == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the cycle starts from OFF.
        if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                }
            }
            return;
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing and
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The item id is the playlist row set in onCreateItemContextMenu; -1 goes straight to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Records the item and shows the progress dialog; onPrepareDialog then starts the
            // actual info fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // Groups 1 to 3 go to the storage permission step when settings are writable,
            // otherwise to the write-settings request first; both paths keep the type code and
            // row.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                    return true;
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                break;
            }

            // When no send intent could be built, the switch breaks and the method still returns
            // true after showing the error toast.
            case 4: {
                if (shareAllowed) {
                    AudioItem audioItem = null;
                    String itemDescription = "";
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            itemDescription = describeItem(audioItem);
                            if (itemDescription.length() == 0) {
                                itemDescription = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemDescription);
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
            }

            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pauses only when the row is the service's current track in this same playlist; any
            // other row falls through.
            case 16: {
                boolean playingCurrent = audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                if (playingCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            case 17: {
                boolean playingCurrent = audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId);
                if (playingCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }

            // Resets the row's saved progress to 0 in the cache, stopping playback first when that
            // row is the service's current track of this playlist, then redraws the list.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId);
                    if (playingCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes through the bound cache service, or sends a DELETE intent to
            // AudioCacheService when not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the menu item falls through.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(
                            audioItem.uri);

                        return true;
                    }
                }
                break;
            }

            // Downloads the item and arranges for playback afterwards: a PendingIntent for the
            // PLAY action carries row, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the saved playlist, and it is handed to the cache service
            // directly or through a DOWNLOAD intent with AUTOPLAY.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntent.getService with an equal intent and the same code returns
                        // the existing PendingIntent, and with flags 0 its extras are not updated.
                        int messageId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra(
                            "com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                            itemId);
                        playIntent.putExtra(
                            "com.renbelix.narodnamuzika.extra.PLAYER_TYPE",
                            3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195583_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE",
                                    trackTitle);
                        Intent loadIntent = 
                                Radio195583_PlaylistManager.createLoadIntent(
                                        this, "Radio195583_playlist.json");
                        playIntent.putExtra(
                                "com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, messageId,
                                        playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }

            // Queues a download with no autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Background pass that brings cache records for each playlist row in line with files on disk
     * and, when the audio service is bound, with what it is playing. The result is true when any
     * record changed, and onPostExecute then redraws the list. The `activity` field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio195583 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds another playlist, serviceItem is AudioItem.empty(),
                    // so each row's `playing` test is made against that empty item.
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = playingCurrent
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String uri = audioItem.uri;
                        boolean playing = audioItem.isSameAs(serviceItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A record flagged downloaded loses the flag when its file no longer
                            // exists.
                            if (cacheItem.downloaded) {
                                if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheState curCacheState = cacheItem.state;
                            // With downloads allowed, queued rows are queued again, but only
                            // downloadable, non-live items.
                            if (downloadAllowed && curCacheState == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((curCacheState == CacheState.PLAYING || curCacheState == CacheState.STREAMING)
                                    && !(playingCurrent && playing)) {
                                activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; any other service state leaves the record
                        // as it is.
                        if (playingCurrent && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag and file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Skipped after cancellation, and the list is redrawn only when some record changed.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Needs the bound cache service, a non-empty name and an existing file at the path the service
     * gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the row saved under "listIndex" by savePlaybackState.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio195583));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending autoplay starts only when the service is stopped or paused on a different
        // list. With the service paused on this list and AutoPlayTrack=2, nothing is played but
        // the request is still cleared.
        if (playlist != null && audioService != null) {
            boolean playingSelected = false;
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playingSelected = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playingSelected)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (startPlaybackPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playingSelected = playlist.isSamePlaylist(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !playingSelected)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending, so startPlaybackPending is left as it is.
                    return;
                }
            }

            startPlaybackPending = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195583_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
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

    /**
     * Shared preference file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * activity's own getPreferences file, which holds listIndex and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority: saved preference, then this playlist's mode, then the service's, then SEQUENTIAL.
     * Enum.valueOf throws for a stored name that is no ShuffleMode constant.
     */
    private ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ids for showDialog: the finished track-info dialog and the progress dialog shown while info
     * is fetched.
     */
    private static final int DIALOG_TRACKINFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Saves the first fully visible row, 0 when none is, plus the playlist's state and current
     * index; commit writes synchronously. Called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The service's playlist may be a different instance from ours, so both get the mode before it
     * is persisted; callers pass null to skip the toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes through the service's own setter rather than its playlist, then to our playlist
     * and the preference file.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The single test the UI uses for whether the service is working on this activity's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * One listener serves both buttons, so callers tell positive from negative by the `which`
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before Android M apps may write system settings without asking, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone being available; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean isPhoneAvailable() {
        boolean ret = true;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Expands the refresh action when it exists; otherwise sets progressWanted. When
     * expandPlaylist runs in onCreate before the menu exists, progressWanted becomes true,
     * onCreateOptionsMenu calls back in, and the now-present item is expanded and the flag
     * cleared.
     */
    private void showRefreshSpinner() {
        boolean needsSpinner = true;
        if (refreshMenuItem != null) {
            needsSpinner = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWanted = needsSpinner;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing while timeView is null; otherwise stops the timer and forces the time visible
     * so it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes seek bar and time, looking the seek bar up if it has not been found yet.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only when the service holds this list. The title is taken from the service only while
     * the cached title view is null, which is the case after playTrack and onStop.
     */
    private void updateNowPlayingUI() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeView != null) {
                    // Removing first keeps a single once-a-second polling chain even when this
                    // method runs many times.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions; both are received and
     * returned from without further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                return;
            }

        }
    }

    /**
     * Receives AudioService broadcasts but ignores them all unless the service is working on this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(stateString)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }

                    case Playing: {
                        updateNowPlayingUI();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            // Empty or missing text becomes the no_track string; text that arrives while the
            // service is stopped is blanked unless the status already shows no_track.
            if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTitleText(nowPlaying);
                return;
            }

            // An ERROR broadcast replaces the title with its message when one is supplied.
            if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * The manager reads the list from its static holder, so it is published there before SAVE is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.action.SAVE",
                null, this,
                Radio195583_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195583_playlist.json");
        Radio195583_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cached title view; playTrack and onStop clear it so the next updateNowPlayingUI refreshes
     * the title from the service.
     */
    private TextView titleView;

    /**
     * Set when a bind has been requested and cleared in onStop, so onStart does not bind twice
     * while a connection is pending.
     */
    private boolean serviceBinding = false;

    /**
     * Asks the manager to load the saved JSON no older than maxAgeMS; the outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195583.PlaylistManager.action.LOAD",
                null, this,  Radio195583_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195583_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMS);
        startService(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareAction.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefresh is set, and any spinner wanted before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an info fetch still running so it cannot show a dialog for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // The scroll position is saved before expanding so refreshList can restore it when the
            // expanded list arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Both shuffle items leave handled false, so the superclass handler also runs after
            // the mode is stored.
            case R.id.shuffle_mode_on: {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);

                handled = false;

                break;
            }

            case R.id.shuffle_mode_off: {
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);

                handled = false;

                break;
            }

            // The repeat items only count as handled when a playlist exists; otherwise the
            // superclass decides.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Prefers the service's now-playing text plus its current item's shareable URI, then
            // the local current item, then the station name. No track and no current index lead to
            // "listening to" the station.
            case R.id.share: {
                String message = "";
                boolean est = audioService != null
                    && audioService.hasCurrentTrack();
                if (est) {
                    String servicePlaylistName = audioService.getNowPlayingText();
                    if (servicePlaylistName != null && servicePlaylistName.length() > 0
                            && !servicePlaylistName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, servicePlaylistName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    message = describeItem(current);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }

        }
        
        // Unhandled items go to the superclass, and false is returned only if it also declines.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null is never new; any other string is new when it differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission; a grant sets the stored row as that type,
     * a denial does nothing. The pending request is cleared for every code, including those passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable lists the manager's stored status is read again: EXPANDED triggers a new
     * expansion, SAVED a load limited to 24 hours; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195583_PlaylistManager.readStatus(this);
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
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Uses the same keys onCreate reads; the dialog scroll offset is stored only while the info
     * dialog and its view exist.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reconnects everything onStop tore down: reads the player type, binds the audio and cache
     * services, registers the three receivers on the local broadcast manager, and refreshes the
     * now-playing UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked because serviceBound only turns true in onServiceConnected, after
        // the bind request.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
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
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.renbelix.narodnamuzika.Radio195583.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUI();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * sync task, unbinds both services, unregisters all receivers and stops the progress polling.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expansion in progress already saves its result, so a second save is skipped while the
        // manager is busy.
        if (playlistExpandable && !Radio195583_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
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

        // Receivers go before the views are dropped, so no broadcast reaches this activity while
        // it is stopped.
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

        if (timeView != null) {
            timeView.removeCallbacks(progressRunnable);
        }

        // Dropping cached views makes onStart's updateNowPlayingUI look them up again and refresh
        // the title.
        titleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        stopBlinking();

        hideRefreshSpinner();
    }

    /**
     * A background of -1 leaves the control strip unchanged; the foreground is passed on, where -1
     * means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The progress dialog cancels a running fetch when dismissed; the info dialog inflates a fresh
     * body into trackInfoView, and both its OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        switch (dialog) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only when a task exists; otherwise the progress dialog
                        // simply closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return d;
            }

            case DIALOG_TRACKINFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
        }

        return super.onCreateDialog(dialog);
    }

    /**
     * Fills the info dialog from the track* fields, or starts a fetch for the progress dialog. For
     * each optional field, heading, divider and text are shown together when the value is
     * non-empty and all hidden when it is empty.
     */
    @Override
    protected void onPrepareDialog(int dialog, Dialog d) {
        super.onPrepareDialog(dialog, d);
        Radio195583 activity = this;
        switch (dialog) {
            case DIALOG_TRACKINFO: {
                if (!showingTrackInfo || trackInfoView == null) return;

                // A local view that shadows the cached title field; it is the dialog's title, not
                // the player's.
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : activity.getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posting the scroll lets it run after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackScrollY);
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

                break;
            }

            // Starts the fetch matching the item type; with no pending item the progress dialog is
            // removed through a posted task after this call returns.
            case DIALOG_GETTING_TRACK_INFO: {
                AudioItem item = pendingItem;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new DismissTrackInfoTask(this));
                    }
                    return;
                }

                // Live streams fetch status with StreamInfoTask unless the URI equals lastBadHtml,
                // in which case the item is shown at once with empty stream info.
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    boolean gotNew = isNewBadHtml(item.uri);
                    if (gotNew) {
                        pendingItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                pendingItem = item;

                TrackInfoLoadedListener trackInfoCallback =
                        new TrackInfoLoadedListener(this, item);
                // Assets are opened relative to the playlist folder: folder "music" with URI
                // "a.mp3" opens "music/a.mp3", and a null or empty folder uses the URI alone. When
                // opening fails, the item is shown with empty info.
                boolean isLocal = item.isAsset();

                if (isLocal) {
                    AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                    pendingTask = task;
                    try {
                        String itemFileName = item.uri;
                        String itemPath = playlist != null ? playlist.folder : null;
                        String filePath = itemPath == null || "".equals(itemPath)
                                ? itemFileName
                                : itemPath + "/" + itemFileName;
                        AssetFileDescriptor fd = getAssets().openFd(filePath);
                        task.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoTask(this, item));
                        }
                    }
                } else {
                    // Any item that is neither a live stream nor an asset is read remotely from
                    // its URI.
                    RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
                    pendingTask = task;
                    task.execute(item.uri);
                }

                break;
            }
        }
    }

    /**
     * Clears the pending fetch, then on the handler swaps the progress dialog for the info dialog.
     * Listener statistics are added only when info is non-null and not the same reference as
     * StreamInfo.empty(); artist, album and year are always cleared for this path.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String metaData = "";
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-zero status is shown as online, zero as offline.
                        metaData = info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                        metaData += newline +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) +
                            newline +
                            getString(R.string.metadata_peak_listeners,
                                info.peakListeners) +
                            newline +
                            getString(R.string.metadata_max_listeners,
                                info.maxListeners) +
                            newline +
                            getString(R.string.metadata_bitrate,
                                info.bitrate);
                        String song = info.getSongTitle();
                        // The current song, when known, goes under the item title after a blank
                        // line: "Radio X" with song "Tune" gives "Radio X", an empty line, then
                        // "Tune".
                        String title = song.length() > 0
                            ? item.title + newline + newline + song
                            : item.title;
                        trackTitle = title;
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = metaData;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Receives the status of a live stream and shows it in the track info dialog.
    private static final class TrackInfoCallback implements TrackInfoTask.Listener {
        private final Radio195583 activity;
        private final AudioItem item;

        TrackInfoCallback(Radio195583 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(StreamInfo info) {
            // Live-stream results take the same path as the no-info case, so formatting and the
            // handler post are shared.
            activity.showTrackInfo(item, info);
        }
    }

    // Receives the tags read from a file and shows them in the track info dialog.
    private static final class TrackInfoLoadedListener implements com.renbelix.narodnamuzika.TrackInfoCallback {
        private final Radio195583 activity;
        private final AudioItem item;

        TrackInfoLoadedListener(Radio195583 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A null result leaves all four tags null; the title then falls back to the item's own
            // title, and album, artist and year stay null so their rows are hidden.
            final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
            activity.pendingTask = null;
            activity.pendingItem = null;
            // Unlike showTrackInfo this updates dialogs directly without posting to the handler.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackTitle = title != null && title.length() > 0 ? title : item.title;
            activity.trackAlbum = album;
            activity.trackArtist = artist;
            activity.trackYear = year;
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.trackScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACKINFO);
        }
    }

    // Shows what is known about the item when its file could not be opened.
    private static final class ShowTrackInfoTask implements Runnable {
        private final Radio195583 activity;
        private final AudioItem item;

        ShowTrackInfoTask(Radio195583 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, StreamInfo.empty());
        }
    }

    /**
     * Removes the progress dialog; onPrepareDialog posts it through the handler so removal happens
     * after preparation has returned.
     */
    private static final class DismissTrackInfoTask implements Runnable {
        private final Radio195583 activity;

        DismissTrackInfoTask(Radio195583 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

}
