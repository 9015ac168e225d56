/*
 * Runs a radio playlist screen: it lists one station's tracks in a RecyclerView, drives playback
 * by sending action intents to AudioService, and tracks download state through AudioCacheService.
 * The playlist either comes straight from resource arrays or from the Radio195534_PlaylistManager
 * service. That service answers load, expand and save requests with local broadcasts, which
 * PlaylistManagerReceiver turns into a new playlist object shared with the audio service. onStart
 * binds both services and registers three receivers; onStop releases them and saves an expandable
 * playlist, so the bound flags and receiver fields are set only between those calls. Setting a
 * ringtone, notification or alarm sound runs a chain of write-settings and storage permission
 * steps that keeps its progress in pendingRequestCode and pendingTrackIndex, while track details
 * are fetched when progress dialog 3 is prepared and shown in dialog 2.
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
import android.text.format.DateUtils;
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
 * Music module that can play remote or local files.
 *
 */
public class Radio195534 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the name "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The index used to look up the station name.
     */
    int stationIndex = -1;

    /**
     * The toolbar swatch color.
     */
    private int toolbarColor;

    /**
     * Pending active request code for permission requests.
     */
    private int pendingRequestCode = -1;

    /**
     * Pending active track index for async set ringtone.
     */
    private int pendingTrackIndex = -1;

    /**
     * The playlist.
     */
    private Playlist playlist;

    /**
     * The audio service connection.
     */
    private AudioService audioService;

    /**
     * The audio cache service connection.
     */
    private AudioCacheService cacheService;

    /**
     * Flag that is true if audio service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Flag that is true if an attempt has been made to bind to the audio service.
     */
    private boolean bindRequested = false;

    /**
     * Flag that is true if cache service is bound.
     */
    private boolean cacheBound;

    /**
     * The local broadcast manager.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Receiver for audio service broadcasts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Current streaming mode.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * The ringtone receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Flag that is true if this activity can set the ringtone.
     */
    private boolean canSetRingtone = false;

    /**
     * Flag that is true if this activity can set the notification sound.
     */
    private boolean canSetNotification = false;

    /**
     * Flag that is true if this activity can set the alarm sound.
     */
    private boolean canSetAlarm = false;

    /**
     * Flag that is true if share actions are available.
     */
    private boolean canShare = true;

    /**
     * Flag that is true if share action should be shown.
     */
    private boolean showShareAction = true;

    /**
     * Flag that is set true if playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * The playlist manager receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flag that is true if the refresh action is shown.
     */
    private boolean needRefresh;

    /**
     * Flag that is true if refresh when ready is pending.
     */
    private boolean refreshPending;

    /**
     * The menu item for the refresh action.
     */
    private MenuItem refreshItem;

    /**
     * Flag that is true if service should start playing when it is connected.
     */
    private boolean playOnStart;

    /**
     * Flag that is true if retaining configuration.
     */
    private boolean retainingConfig;

    /**
     * The toast message.
     */
    private Toast toast = null;

    /**
     * The recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The progress bar on the player.
     */
    private SeekBar seekBar;

    /**
     * The current time view on the player.
     */
    private TextView currentTimeView ;

    /**
     * The track title on the player.
     */
    private TextView trackTitleView;

    /**
     * The play button on the player.
     */
    private ImageButton playButton;

    /**
     * The pause button on the player.
     */
    private ImageButton pauseButton;

    /**
     * The stop button on the player.
     */
    private ImageButton stopButton;

    /**
     * Flag that indicates whether we're showing the track info.
     */
    boolean showingTrackInfo;

    /**
     * The current status text, if any.
     */
    private String statusText;

    /**
     * The color to use for text in this theme.
     */
    private int textColor = 0xdfffffff;

    /**
     * The color to use for accents in this theme.
     */
    private int accentColor = 0xdfffffff;

    /**
     * The audio item for which info is being requested.
     */
    AudioItem trackInfoItem;

    /**
     * The info task.
     */
    TrackInfoTask infoTask;

    /**
     * Last URL for bad HTML.
     */
    volatile String lastBadHtml;

    /**
     * Saved info for track info dialog.
     */
    String trackInfoTitle;
    /**
     * These track-info strings are written by showTrackInfo, saved in onSaveInstanceState,
     * restored in onCreate and read by onPrepareDialog when dialog 2 is filled in.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description ScrollView, captured from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo
     * resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; it stays null until that dialog is
     * first created, so onPrepareDialog and onSaveInstanceState check it before use.
     */
    private View trackInfoView;

    /**
     * Flag that toggles the visibility of the blinking current time view.
     */
    private boolean titleBlinkOn = false;

    /**
     * The cache loader.
     */
    private CacheLoader cacheLoader;

    /**
     * The cache sync task.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; showTrackInfo and onPrepareDialog use it to run dialog changes later on
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Audio item that is automatically played when it is ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Current display rotation.
     */
    private int lastRotation = -1;

    /**
     * Connection for audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection () {
        // Called when the AudioService binding is ready: it records the service, refreshes the
        // player controls, and reconciles the service's playlist with the one this screen shows
        // before any pending auto-play is started.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries the service through serviceRef; the null checks on audioService
            // below guard the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist is reconciled, so they first reflect
            // whatever the service was doing when the screen attached.
            updatePlayerUi();
            // A paused track of this playlist makes the current-time view blink, matching what the
            // Paused state broadcast does in AudioServiceReceiver.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list with
                // player type 3 and auto-start turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(servicePlaylist);
                    }
                }
                // A track index passed in the launch intent wins over playOnStart; both are
                // cleared after use, so the start is not repeated by a later call.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    playTrack(0);
                    playOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection () {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // Records the cache service, then sets "audio_cache.dat" as its current file and
            // passes the screen-specific "Radio195534_cache.dat" to mergeAndDeleteCache.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195534_cache.dat");
        }

        // Clears the bound flag and drops cacheLoader; cacheService itself keeps its old value, so
        // code that tests cacheService for null still sees that object.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Blinker for blinking the current play time display.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows the time view if titleBlinkOn is set and hides it otherwise, then flips
        // the flag, so successive ticks alternate visible and invisible. start is called for the
        // Paused state; stop is called for the other states and in onStop, which also forces the
        // view visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position, shows it on the seek bar when one has been found and in the time
     * text, and schedules itself again one second later for as long as the service reports
     * playing; once playback stops the chain ends by itself. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seek = audioService.getPosition();
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        setCurrentTimeText(TimeFormatter.format(seek));
                    } else {
                        seekBar.setProgress(seek);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    final int seek = audioService.getPosition();
                    if (seek != -1) {
                        setCurrentTimeText(TimeFormatter.format(seek));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through currentTimeView lets updatePlayerUi and onStop remove
                        // the pending run with removeCallbacks on that same view.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // BEGIN PlaylistAdapter.ItemClickListener implementation.
    @Override
    public final void onItemClick(final int index) {
        // Negative positions from the adapter are ignored; any other index goes straight to
        // playTrack.
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    // END PlaylistAdapter.ItemClickListener implementation.

    // BEGIN PlaylistAdapter.ContextMenuListener implementation.
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Builds the long-press menu for one row. The row position is stored as each entry's item
        // id and the group id names the action (6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share), which onContextItemSelected decodes. An invalid position gets no
        // entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only for a real item; a null item gets the generic header
                // and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone) {
                // The ringtone entry also needs a phone radio, checked by hasTelephony;
                // startSetRingtoneService repeats that check for type 1.
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    // END PlaylistAdapter.ContextMenuListener implementation.

    /**
     * Gets a text describing a track for the user.
     *
     * @param item The track
     * @return A description.
     */
    private String describeTrack(final AudioItem item) {
        // Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI
        // when the item says it is shareable, and wraps the result in the listening_to string. For
        // example title "Song", no album, artist "A" and year "1999" give "Song (A, 1999)".
        // Without a title the URI alone is used, and a null item leaves the text empty before
        // wrapping.
        String result = "";

        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                result = title;
                // The parenthesised part is added only when at least one of album, artist or year
                // is present, and commas separate just the parts that exist; a year alone gives
                // "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // hasShareableUri decides whether the link is added; a single space separates it
                // from the text before it.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets the media with storage permission.
     *
     * @param requestCode The current request code for a pending permission request.
     */
    private void setMediaWithStoragePermission(final int requestCode, final int index) {
        // Stored first because the permission answer returns later through
        // onRequestPermissionsResult, which reads these fields rather than the arguments; every
        // outcome below resets both to -1.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Without storage permission the method stops after asking, and work resumes in
        // onRequestPermissionsResult; with the permission already held, the sound is set at once
        // in the else branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an expanation to the user *asynchronously* -- don't block this thread waiting for the user's response!
                // After the user sees the explanation, try again to request the permission
                final String content = getString(R.string.file_save_permission_request);
                showConfirmDialog(content,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode, set from requestCode above, so
                                        // the result callback receives one of the codes 1 to 3 it
                                        // handles.
                                        ActivityCompat.requestPermissions(Radio195534.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, and any other button value, abandon the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed -- we can request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Request codes are the menu group ids, mapped to the sound types getSoundTypeName
            // knows: 1 to 1 (ringtone), 2 to 2 (notification sound), 3 to 4 (alarm sound). Any
            // other code sets nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(index, 1);
                    break;
                case 2:
                    startSetRingtoneService(index, 2);
                    break;
                case 3:
                    startSetRingtoneService(index, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist.
     *
     * @param maxAge The maximum age in milliseconds passed to the playlist manager.
     */
    private void loadPlaylist(final long maxAge) {
        // Asks Radio195534_PlaylistManager to load the saved JSON playlist; the answer arrives as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
        // PlaylistManagerReceiver fall back to expandPlaylist. onCreate passes 0 while track info
        // is shown or pending and a day otherwise; onRestart passes a day.
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.action.LOAD", null, this, Radio195534_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195534_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the track info that has been retrieved.
     *
     * @param item The item for which info was retrieved.
     * @param info The track info.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared at once, before the posted work runs, so a later onSaveInstanceState or cancel
        // of dialog 3 no longer treats the fetch as running.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog swap is posted through handler, so it runs on the handler's thread after
            // the listener has returned.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String newInfo = "", newDesc = "";
                    // Dialog 3 is the progress dialog; it is removed before dialog 2 is shown so
                    // the two are never up together.
                    removeDialog(3);
                    // StreamInfo.empty() is compared by reference. Any other info fills the
                    // online, listener and bitrate block; empty info leaves only the title.
                    if (info != null && info != StreamInfo.empty()) {
                        // Lines are joined with the platform line separator read from the system
                        // property.
                        final String lineSeparator = System.getProperty("line.separator");
                        newInfo = item.title;
                        // A non-empty song title follows the item title after one blank line, e.g.
                        // "Station" and then "Artist - Song" two lines below.
                        if (info.getSongTitle().length() > 0)
                            newInfo += lineSeparator + lineSeparator + info.getSongTitle();
                        // A non-zero status selects the online text, zero the offline text.
                        if (info.status != 0)
                                newDesc = getString(R.string.metadata_status_online) + lineSeparator;
                            else
                                newDesc = getString(R.string.metadata_status_offline) + lineSeparator;
                        // The four lines hold current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each formatted by its own string
                        // resource.
                        newDesc += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        newInfo = item.title;
                    }
                    // The results go into fields because onPrepareDialog fills dialog 2 from them
                    // and onSaveInstanceState keeps them across recreation. Artist, album and year
                    // are cleared, so those sections are hidden for this result, and the scroll
                    // offset starts at the top.
                    trackInfoTitle = newInfo;
                    trackInfoShoutcast = newDesc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param mode The mode to set.
     * @param message A message to display, or null for no message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        // The mode is written to this screen's playlist and to the service's playlist, which can
        // be separate objects, then saved under PLAYLIST_MODE, which getShuffleMode reads ahead of
        // any playlist value. commit writes synchronously before the toast is shown.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * Sets the repeat mode.
     *
     * @param mode The mode to set.
     * @param message A message to display, or null for no message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // Mirrors setShuffleMode: the service, the local playlist and the REPEAT_MODE preference
        // all get the mode, and PlaylistManagerReceiver reads that preference back when a saved
        // playlist is loaded.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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
     * Shows a dialog box asking for confirmation.
     *
     * @param content The content to show.
     * @param clickListener The listener for when a button is clicked.
     * @param cancelListener The listener for when the dialog is canceled.
     */
    private void showConfirmDialog(final String content, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // One click listener handles both buttons and tells them apart by the which argument; the
        // cancel listener covers back presses and outside touches, so callers can reset pending
        // state when the dialog is dismissed without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(content)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Updates the play and pause buttons on the controller.
     *
     * @param playing Flag that is true if playing.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only when playing is true and the service is on this playlist; in every
        // other case play is visible and pause is gone. The button views are looked up lazily and
        // kept in their fields.
        final boolean showingPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the cached file with the given name exists.
     *
     * @param fileName The cached file name.
     * @return true if the file exists.
     */
    private boolean cachedFileExists(final String fileName) {
        // False when the cache service is not connected or the name is null or empty; otherwise
        // the path comes from the cache service and the file's existence is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to choose
     * between starting a StreamInfoTask and showing empty info for a live stream; with lastBadHtml
     * null, any non-null URI returns true.
     */
    private boolean isNewBadHtml(String uri){
        return !(uri == null || uri.equals(lastBadHtml));
    }

    /**
     * Asks the user for permission to write to system settings.
     *
     * @param requestCode The current request code for a pending permission request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // Saves the pending action, then asks the user to open the system write-settings screen
        // for this package. Confirming starts that screen with request code 50, and
        // onActivityResult(50) resumes with setMediaWithStoragePermission if the permission is
        // then held; Cancel or dismissal clears the pending values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        final String content = getString(R.string.write_settings_permission_request);
        showConfirmDialog(content,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Passes the given playlist to the audio service, carrying over the current track.
     *
     * @param newPlaylist The playlist to pass.
     */
    private void updateServicePlaylist(final Playlist newPlaylist) {
        // Replaces the service's playlist with newPlaylist while keeping the service on its
        // current track. Nothing happens without a service or a new list, and when the service has
        // no list yet the new one is simply set.
        if (audioService != null && newPlaylist != null) {
            final Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.prepare();
                // The current track is only carried over when the service's list is not identical to
                // ours. If it already is ours, only the playback state is copied onto the new
                // list.
                if (!oldServicePlaylist.isIdentical(playlist)) {
                    // If the service is playing a different playlist altogether, it keeps that
                    // list and the method returns without replacing it.
                    if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the current item is looked up in the
                    // new list, first by item and then by URI; a track at index 4 in the old list
                    // that now sits at index 2 ends at 2. No current item gives -1.
                    int trackIndex = oldServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that does not fit the new list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied in both branches, so the new object reports what
                // the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Player type 3 is the value this screen uses in every place it hands a playlist or
            // play request to the service.
            audioService.playerType = 3;
        }
    }

    /**
     * Displays a toast message.
     *
     * @param message The message to display.
     */
    private void showToast(final String message) {
        // Reuses one Toast, created on first use with empty text, and updates its text before
        // showing it again; null or empty messages are dropped.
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
     * Applies theme color to text.
     *
     * @param color The new color to apply. When -1, resolves and applies current theme color.
     */
    private void applyThemeColor(int color) {
        // A color of -1 asks for the text color of the toolbar theme; if that theme attribute does
        // not resolve, textColor keeps its previous value, which starts at 0xdfffffff. Any other
        // value is taken as given.
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        // accentColor starts as the text color and is replaced by the theme's accent when the
        // toolbar theme resolves; only textColor is applied to the views below.
        accentColor = textColor;
        final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        // Update the play and stop buttons.
        final ImageView play = (ImageView)findViewById(R.id.play);
        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time texts take the color directly.
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        final ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the service to set the currently-selected sound.
     *
     * @param index The index of the item to set.
     * @param type The type of sound to set.
     */
    private void startSetRingtoneService(final int index, final int type) {
        // Checks run in order: external storage must be mounted, a playlist and a valid item must
        // exist, the item must not be a live stream, and a ringtone (type 1) needs telephony. Each
        // failure shows a long toast; only when all pass is SetRingtoneService started with the
        // item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for types other than 1, 2 and 4, the only values
                        // the callers in this class pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the text for the current time indicator.
     *
     * @param text The text to set.
     */
    private void setCurrentTimeText(final String text) {
        // The view is looked up on first use and cached; onStop does not clear this cache, unlike
        // trackTitleView.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays the given track.
     *
     * @param index The track index.
     */
    private void playTrack(final int index) {
        // Moves the playlist cursor first, then asks the service to play the index through a
        // play-action intent. The item is read from the adapter, so nothing plays if the adapter
        // has no item at that index or the service is not connected; the cursor change stays in
        // either case.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlayerUi, which sets the title only
                // when that view is null, fetch the new now-playing text.
                trackTitleView = null;
                // If the binding was lost, the same intent is used to bind again and
                // onServiceConnected refreshes the player; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Sets the text to display on the player for the currently-playing track.
     *
     * @param text The text to set.
     */
    private void setTrackTitle(final String text) {
        // statusText keeps the text so onSaveInstanceState can save it and the receivers can
        // compare it with the no_track string.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gets the text name of the specified sound type.
     *
     * @param type The sound type.
     * @return The sound type name.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        // Type codes follow the values sent to SetRingtoneService: 1 ringtone, 2 notification
        // sound, 4 alarm sound.
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Gets the name of the event for analytics.
     *
     * @return The name for analytics.
     */
    private static String getAnalyticsEventName() {
        // Always gives "radio_event".
        return ("Radio".toLowerCase()) + "_event";
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // Starts a full rebuild of the playlist from the resource arrays. The expander's template
        // playlist is stored in the manager first, then the EXPAND intent names the four arrays
        // and the file to save to afterwards; the manager reports back with a PLAYLIST_EXPANDED or
        // ERROR broadcast.
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195534_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195534/radio_playlist_586937_236164_195534";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from getShuffleMode while repeat is fixed to OFF, the same values the
        // PLAYLIST_EXPANDED handler applies to the finished list.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195534_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195534_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195534_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195534_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195534_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195534_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh action as busy; hideRefreshAction undoes it when the expanded
        // broadcast or an expanding error arrives, or in onStop.
        updateRefreshAction();
    }

    /**
     * Updates the recycler view with the contents of the currently-loaded playlist.
     */
    private void updateAdapter() {
        // Creates the adapter on first use and otherwise swaps in the current playlist, then
        // scrolls to the row saved by saveListPosition. It may then start playback: a track index
        // from the launch intent, or track 0 if playOnStart is set.
        final RecyclerView rv = this.recyclerView;
        if (rv == null)
            return;
        if (rv.getAdapter() == null) {
            rv.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195534));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)rv.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row comes from the per-activity preferences written by saveListPosition, and is
            // 0 when nothing was saved.
            final int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
        // Auto-play needs both a playlist and a connected service; otherwise the request stays
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on another
                // playlist. A paused track of this playlist, or anything currently playing, is
                // left alone, yet the request is cleared all the same.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no pending request nothing more is done.
                if (!playOnStart) {
                    return;
                }
                final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            playOnStart = false;
        }
    }

    /**
     * Gets the shared preferences for the audio activity.
     *
     * @return The preferences, or null if error.
     */
    private SharedPreferences getAudioPrefs() {
        // Named preferences that anything opening this name shares, unlike getPreferences, which
        // is tied to this activity class and holds the list position.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the shuffle mode.
     *
     * @return The shuffle mode for the playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Lookup order: the saved PLAYLIST_MODE preference, then the local playlist's mode, then
        // the service's mode, and SEQUENTIAL last. A saved name that is not a constant makes
        // valueOf throw.
        final SharedPreferences prefs = getAudioPrefs();
        final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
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
     * Saves current list position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, returned when no row is fully visible, is
            // stored as 0. The playback state and current index are saved along with it.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1)
                top = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the local playlist exist and isSamePlaylist accepts
        // the service's list; several controls and every broadcast handled by AudioServiceReceiver
        // depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks if app has permission to write to system settings.
     *
     * @return true if permission has been granted.
     */
    private boolean canWriteSettings() {
        // Below VERSION_CODES.M there is no runtime check, so true is returned; from M on,
        // Settings.System.canWrite decides.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result =  Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Checks if there is a telephony service available to receive a ringtone.
     *
     * @return true if has telephony service.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // NONE returns false.
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Marks the refresh action as busy, or remembers to do so once the menu item is ready.
     */
    private void updateRefreshAction() {
        // Expanding the action view shows the busy refresh action. If the menu item does not exist
        // yet, refreshPending records the request and onCreateOptionsMenu repeats it once the item
        // is found.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        refreshPending = refreshItem == null;
    }

    /**
     * Marks the refresh action as no longer busy.
     */
    private void hideRefreshAction() {
        // Collapses the busy action and drops any pending request for it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Updates the UI to reflect changed player state.
     */
    private void updatePlayerUi () {
        // Does nothing unless the service is on this playlist. With a current track it shows the
        // position and, while playing, restarts the one-second progress chain; without one it
        // shows "0:00". The buttons are updated in both cases.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is fetched only when the cached view is null, which playTrack and
                // onStop arrange by clearing it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int seek = audioService.getPosition();
                setCurrentTimeText(seek != -1 ? TimeFormatter.format(seek) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting keeps a single progressUpdater chain alive when
                        // this method runs repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the playlist and state.
     */
    private void savePlaylist() {
        // Hands the current playlist to the manager through its static slot before sending the
        // SAVE intent, since the intent carries only the file name.
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.action.SAVE", null, this, Radio195534_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195534_playlist.json");
        Radio195534_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195534_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission is now held and an action is pending, the storage-permission step runs next;
        // otherwise the pending action is dropped. super is called for every code, including 50.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setMediaWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                // Play gives the service this screen's playlist and asks it to play the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // Pause and stop send their actions to the service class only when the service is
                // connected.
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist the previous action goes to the service;
                // otherwise only the local cursor moves and the list is redrawn, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // Works like prev, but the local cursor advances with the MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on getShuffleMode, so a saved
                // preference decides the starting point.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step; a missing playlist is treated as OFF.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id holds the row position put there by onCreateItemContextMenu, and the group
        // id picks the action. Every case that breaks out of the switch still reaches the return
        // true at the end; only an id of -1 and unknown groups go to super.
        final int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm follow one chain: without write-settings permission
            // requestWriteSettingsPermission runs first and onActivityResult continues; with it,
            // setMediaWithStoragePermission checks storage permission and starts
            // SetRingtoneService.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setMediaWithStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setMediaWithStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setMediaWithStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case 4:
                // Share builds the text with describeTrack and opens a plain-text ACTION_SEND
                // intent; a missing item or playlist shows a toast instead.
                Intent intent = null;
                if (canShare) {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String content = describeTrack(trackItem);
                            // If the description comes back empty, the station name for stationIndex
                            // is shared instead.
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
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

            // Groups 14 and 15 both play the row, as a tap on it does.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only when the row is the service's current item of this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                    return true;
                }
                break;

            case 18:
                // Stops the row if the service is playing it, and in both branches resets its
                // saved progress in the cache to 0; the list is redrawn when a reset happened and
                // an adapter exists.
                boolean resetLastTrack = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())  && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        resetLastTrack = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        resetLastTrack = true;
                    }
                    if (resetLastTrack) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 6:
                // Stores the item for onPrepareDialog(3), which starts the info fetch as the
                // progress dialog is shown.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                // Downloads a row and plays it afterwards through a service PendingIntent carrying
                // the index, player type 3, playlist id, manager prefix, title and a PendingIntent
                // that loads the playlist file. Each PendingIntent takes a fresh IdGenerator
                // request code, so it does not match an earlier one built from an equal intent.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = trackItem.title;
                        final Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195534_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio195534_PlaylistManager.createLoadIntent(this, "Radio195534_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent starts AudioCacheService with the same URI and autoplay
                            // intent.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            // A null PendingIntent ends the action with a toast.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                // Queues the download without autoplay, directly or through a DOWNLOAD intent when
                // the cache service is not bound; live streams and non-downloadable items reach
                // the return true after the switch.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(trackItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; there is no intent path for it.
                if (playlist != null && cacheService != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;

            case 19:
                // Deletes the cached file, by a direct call or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Wires the controls and recycler view, restores saved state, and then obtains a playlist
        // either from the resource arrays or through the manager service; service binding is left
        // to onStart.
        Intent intent = null;
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195534_activity_title);

        // The control bar is inflated from radio_controls into the stub; with NO_ID the inflated
        // view keeps the id from its own layout.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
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

        // The recycler view is used without a null check here and in playTrack, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // While still -1, the station index takes StationNames' default; it supplies the share
        // text when no track text is available.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean needsTrackInfo = false;
        // After recreation the track-info state, title, refresh flags and expandable flag come
        // back from the bundle under the keys written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved GettingTrackInfo item means a fetch was running, which makes the playlist
            // load below use a maximum age of 0.
            needsTrackInfo = trackInfoItem != null;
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // The auto-play index is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnStart = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file with the
        // refresh action shown, and any other playlist is built at once from the resource arrays.
        // If the manager is already loading or expanding, its broadcast will deliver the result,
        // and only the expandable flag and busy refresh state are set here.
        if (!Radio195534_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195534_track_types, R.array.Radio195534_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !needsTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195534/radio_playlist_586937_236164_195534";
                final Playlist.PlaylistExpander configured = expander.withResources(this,
                        R.array.Radio195534_track_files,
                        R.array.Radio195534_track_titles,
                        R.array.Radio195534_track_descriptions,
                        R.array.Radio195534_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = getClass().getName();
                // The built playlist goes straight to the adapter, which may also start auto-play
                // if the service is already connected.
                playlist = configured.build();
                updateAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio195534_track_types, R.array.Radio195534_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio195534_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // The rotation at creation time is kept in lastRotation.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 resolves the text color from the toolbar theme; onToolbarSwatchReady may apply
        // another color later.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
        // Dialog 2 shows the track info and is filled in onPrepareDialog; OK or cancel clear
        // showingTrackInfo, which onPrepareDialog and onSaveInstanceState check. Dialog 3 is an
        // indeterminate progress dialog shown while the info is fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;

            case 3:
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and removes
                        // dialog 3, so the next showDialog(3) builds a new one and its preparation
                        // starts a new fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = pd;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when sharing is shown, and removed
        // otherwise.
        if (showShareAction) {
            final MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that need it. Finding the item here is what
        // lets a refresh requested earlier, while refreshItem was null, show as busy now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same layout when the base class reports a delayed ad
        // load.
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and the service reference dropped; unbinding has already
        // happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        // handled stays false for the shuffle items, so they reach super as well; the repeat items
        // are marked handled only when a playlist exists, and the remaining items always.
        switch (item.getItemId()) {
            // Refresh saves the list position and starts a new expansion of the playlist.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text (skipped when it is the
                // no_track string) plus a shareable URI, then the local current item through
                // describeTrack, and finally the station name.
                String content = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String tracks = audioService.getNowPlayingText();
                    if (tracks != null && tracks.length() > 0 && !tracks.equals(getString(R.string.no_track))) {
                        tracks = getString(R.string.listening_to, tracks);
                        content += (tracks);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (content.length() > 0) {
                            content += (" ");
                        }
                        content += (currentItem.uri);
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    String tracks = describeTrack(currentItem);
                    content += (tracks);
                }
                if (content.length() == 0) {
                    content = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        // An item that is not handled here and is refused by super returns false.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause so updateAdapter can scroll back to it.
        super.onPause();
        saveListPosition();
        // retainingConfig is reset here and set again in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the saved track-info fields each time it is shown; dialog 3
        // starts the fetch for trackInfoItem as the progress dialog appears.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    String text;
                    View heading;
                    View line;

                    final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows track_has_no_title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(text);
                    }

                    // Each optional section hides its heading, divider line and text together when
                    // its value is empty, and shows all three with the text otherwise; artist,
                    // album, year, shoutcast and description all follow this pattern.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The fetcher depends on the item: a live stream uses StreamInfoTask, an asset
                // uses AssetInfoTask on an opened file descriptor, anything else uses
                // RemoteInfoTask; each reports through the listener to showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml skips the fetch and shows
                        // empty info at once.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            final TrackInfoTask.Listener infoReceiver = new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(final StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            final StreamInfoTask streamTask = new StreamInfoTask(infoReceiver);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoTask.Listener infoReceiver = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(infoReceiver);
                            infoTask = assetTask;
                            try {
                                // Asset names are relative to the playlist folder when one is set,
                                // e.g. folder "music" and uri "a.mp3" open "music/a.mp3".
                                String filename = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(filename);
                                final AssetFileDescriptor[] afds = new AssetFileDescriptor[]{afd};
                                assetTask.execute(afds);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task is dropped and empty
                                // info is shown through the handler, which also removes the
                                // progress dialog.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            StreamInfo unavailable = StreamInfo.empty();
                                            showTrackInfo(item, unavailable);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(infoReceiver);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed through the handler
                    // after preparation returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to sound types 1, 2 and 4 as in setMediaWithStoragePermission,
        // applied to pendingTrackIndex; a denied or empty result sets nothing.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists act on restart: after an EXPANDED status the playlist is
        // expanded again, after SAVED it is reloaded with a one-day maximum age, and other
        // statuses leave it alone. The ad is refreshed first.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio195534_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Writes the keys that onCreate reads back; the description scroll is taken from the live
        // view only while dialog 2 is showing, and is otherwise not written.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        // Binds the services and registers the receivers that onStop releases, then refreshes the
        // player controls.
        super.onStart();

        // Update preference for stream mode.
        streamMode = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while one is pending; onStop clears it along with
        // serviceBound so the next start binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever cacheBound is false; that flag is set only in
        // cacheConnection.
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each stop and start pair registers it once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds both services, unregisters the three receivers, stops the
        // progress chain and blinker, and collapses the refresh action.
        super.onStop();
        if (playlistExpandable && !Radio195534_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // bindRequested is cleared with serviceBound so onStart will bind again.
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The cached title and seek bar views are dropped so they are looked up again; the title
        // refetch in updatePlayerUi depends on trackTitleView being null.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            // The time view is forced visible in case the blinker left it hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // -1 means no swatch color: the controls keep their background and only the text color is
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        // A text color of -1 makes applyThemeColor resolve one from the theme.
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives cache service broadcasts and does nothing with them.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is on this playlist. STATE_CHANGED resets
         * or updates the time, buttons, blinker and title for the new state and then redraws the
         * list; POSITION_CHANGED shows the new position; NOW_PLAYING_TEXT_CHANGED sets the title;
         * ERROR shows its message as the title.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The state name becomes the enum through valueOf, which throws if the extra is
                // missing or not a constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // Stopped finds the seek bar if needed, zeroes the time, shows play, stops
                        // blinking and clears the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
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
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the upcoming title and the pause button at once, with the
                    // time reset to 0.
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

                    // Playing goes through updatePlayerUi, which restarts the one-second progress
                    // chain.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinking time view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // The list is redrawn after any state change so its rows can reflect the new
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED takes no action; ERROR puts its message, when present, in the
                // title.
                final String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles broadcasts from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Reads the action and compares it with the two ringtone actions without changing any
            // state.
            final String action = intent.getAction();

            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles broadcasts from the playlist service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Turns playlist manager results into the screen's playlist: LOADED and EXPANDED
            // replace it, NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING ends
            // the busy refresh.
            final String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // isSamePlaylist accepts the list about to be swapped out; false without a
                // service.
                final boolean trackChanged = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                // A loaded list starts with the saved repeat mode (off when none is saved) and the
                // current shuffle mode.
                final SharedPreferences prefs = getAudioPrefs();
                final String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                // A saved repeat name that is not a constant makes valueOf throw.
                final Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio195534_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves everything as it was.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateServicePlaylist runs before updateAdapter so the service keeps its
                    // current track in the new list; the list is then saved back through the
                    // manager.
                    updateServicePlaylist(playlist);

                    updateAdapter();
                    savePlaylist();
                    if (trackChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();

                    // A paused track of this playlist restarts the blinking time view, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean trackChanged = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                // An expanded list starts with repeat OFF and the current shuffle mode; it is not
                // saved here because expandPlaylist asked the manager to save after expanding.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Radio195534_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    updateAdapter();
                    if (trackChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The busy refresh ends even when the manager returns no playlist.
                hideRefreshAction();
            } else if (!"com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195534.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names the step that failed; only ERROR_EXPANDING changes the
                // UI.
                final String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity; doInBackground reads its playlist and services and onPostExecute its
         * recycler view, so it must be set before execute.
         */
        Radio195534 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Brings each playlist item's cache record in line with the files on disk and with
            // what the audio service is doing, and returns whether any record changed. The loops
            // stop early once the task is cancelled.
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // currentItem is acted on only together with playingPlaylist, so its result
                    // against AudioItem.empty(), used when another playlist plays, changes
                    // nothing.
                    final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem current = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int ndx = 0, size = activity.playlist.size(); ndx < size && !isCancelled(); ++ndx) {
                        final AudioItem item = activity.playlist.getItem(ndx);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentItem = item.isSameAs(current);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned item stays marked downloaded only while its file
                                // exists; otherwise it is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items are queued again while downloads are allowed, unless they are live
                                // or cannot be downloaded.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !currentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (playingPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: a flagged record whose file is
                    // gone loses the flag, a DOWNLOADED record gets the flag or NONE depending on
                    // the file, and records needing no change are skipped with continue.
                    for (int ndx = 0, size = activity.playlist.size(); ndx < size && !isCancelled(); ++ndx) {
                        final AudioItem item = activity.playlist.getItem(ndx);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes Object results to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The list is redrawn only when the task was not cancelled, a record changed and the
            // recycler view exists.
            final boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
