/*
 * Runs the radio station screen: it lists a playlist in a RecyclerView, controls an AudioService
 * through start-service intents, and stays bound to that service and to AudioCacheService to read
 * playback and cache state. The playlist is either built at once from resource arrays or, when
 * expandable, requested from Radio194888_PlaylistManager, whose local broadcasts replace
 * `playlist` and pass it on to the player. onCreate builds the UI and starts loading. onStart
 * binds both services and registers three local receivers. onStop saves the playlist, unbinds and
 * unregisters. The service references arrive asynchronously through the ServiceConnection
 * callbacks, so most methods check them for null first. Other features are a track-info dialog fed
 * by background metadata tasks, setting tracks as system sounds through a two-step permission
 * flow, and shuffle and repeat modes kept in shared preferences.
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity serves as the click listener for the transport buttons and as both PlaylistAdapter
 * listeners, so refreshList passes `this` for all three adapter roles.
 */
public class Radio194888 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //----------------------------------------------------------------------------------------------
    // Variables
    //----------------------------------------------------------------------------------------------

    int stationIndex = -1;
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists. It is saved in
     * instance state and compared with the no_track string to decide whether to blank the title
     * when playback stops.
     */
    private String statusText;
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1, and then used as the
     * background of the music controls.
     */
    private int toolbarColor;

    // Handler used to post work to the UI thread
    private final Handler handler = new Handler();

    // Local broadcast manager used to register receivers
    private LocalBroadcastManager localBroadcastManager;

    // Audio player service
    private AudioService audioService;
    /**
     * Becomes true in onServiceConnected and false in onServiceDisconnected or after the unbind in
     * onStop; onStop calls unbindService only while it is true.
     */
    private boolean serviceBound = false;
    /**
     * Stops onStart from binding a second time while a bind is still pending; playTrack sets it
     * when it binds itself. It is reset only in onStop, together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Audio player broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * onStart binds the cache service only while this is false, and onStop unbinds only while it
     * is true.
     */
    private boolean cacheBound;

    // Task to sync cache state with player state
    private CacheSyncTask cacheTask;

    // Context menu group IDs
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The MENU_GROUP_* values (1 to 4) also serve as runtime-permission request codes:
     * setAsSoundWithPermission passes the group as the request code, and
     * onRequestPermissionsResult switches on the same values to pick the sound type.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;

    // ID of the "track info" item on the audio context menu
    private static final int MENU_ID_TRACK_INFO = 6;

    /**
     * onContextItemSelected compares these ids with the menu item's group id in the same switch as
     * the MENU_GROUP_* values and MENU_ID_TRACK_INFO, so every id here must differ from those
     * values.
     */
    private static final int MENU_ID_PLAY_ORIGINAL_RECORDING = 11;
    private static final int MENU_ID_DOWNLOAD_FILE = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_PLAY_AUDIO = 14;
    private static final int MENU_ID_PLAY_CACHED_AUDIO = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_RESET = 18;
    private static final int MENU_ID_DELETE_FILE = 19;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while track metadata is fetched. onPrepareDialog for this id is where the fetch task
     * actually starts, reading the item from gettingTrackInfo.
     */
    private static final int DIALOG_INFO_PROGRESS = 3;

    // Request code used when asking the user to allow writing system settings
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Receiver for set-as-ringtone broadcasts
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Keeps the requested menu group while a permission dialog or the system settings screen is
     * open, because the answer arrives in a later callback. A value of -1 means no request is
     * pending. It is cleared on cancel, denial or completion.
     */
    private int pendingRingtoneType = -1;
    /**
     * The track position that goes with pendingRingtoneType. onRequestPermissionsResult passes it
     * to setAsSound before both values are reset to -1.
     */
    private int pendingTrackIndex = -1;

    // Playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The currently selected playlist
    private Playlist playlist;

    // Menu item that shows the playlist refresh progress
    private MenuItem refreshMenuItem;

    // Key used to save/restore current track index when app activity is shut down
    private static final String CURRENT_TRACK_INDEX = "currentTrack";

    // Key used to save/restore playlist mode (sequential, shuffle) between runs of the app
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    // Key used to save/restore playlist repeat mode (all, one, off) between runs of the app
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // If this is not negative, user wants to automatically start playing this track index
    private int autoPlayTrackIndex = -1;

    // If this is true, user wants to automatically start playing the first track in the playlist
    private boolean autoPlayPending;

    // Saved title, album, artist, year and description of current track---
    // populated once when the user selects "track info" for a given track
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * A multi-line summary of online status, listener counts and bitrate, built by setTrackInfo.
     * It is empty when the item has no stream metadata, which hides the matching section of the
     * dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Saved reference to audio item for which track info is currently being downloaded
    AudioItem gettingTrackInfo;

    // Current screen orientation (one of Surface.ROTATION_90, etc) or -1 if unknown
    private int rotation = -1;

    // Whether a playlist is expandable or not
    private boolean playlistExpandable;

    // RecyclerView used to show playlist to user
    protected RecyclerView recycler;

    // Layout manager for the RecyclerView
    protected LinearLayoutManager layoutManager;

    // True while the activity is being retained across a configuration change
    private boolean retainingInstance;

    // Time string displayed when there is no position
    private static final String TIME_ZERO = "0:00";

    // Last unknown-file html
    volatile String lastBadHtml;

    // Key used to save/restore lastBadHtml
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    // Key used to save/restore dialog showing state
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    // Boolean indicating whether track info dialog is showing
    boolean showingTrackInfo;

    // Key used to save/restore scroll position in track info dialog
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // View shown in the track info dialog
    private View trackInfoView;

    // Y-position of track info scroll
    int trackInfoScrollY;

    // Task to asynchronously retrieve metadata for a given track
    TrackInfoTask metadataTask;

    // Key used to save/restore audio track for which metadata is being retrieved
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    // Key used to save/restore track info for an audio track
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    // Key used to save/restore status text
    private static final String STATUS_TEXT = "StatusText";

    // If this is true, we should start the refresh progress as soon as the refreshMenuItem
    // becomes available
    private boolean startProgressWhenReady;
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    // If this is true, the refresh menu item is shown
    private boolean needRefreshAction;
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    // Key used to save/restore playlistExpandable
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Intent extras read when the activity is started
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    // Provides routines required by superclass in calculating parent activity
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // SharedPreference key for most-recently-used list index
    private static final String MRU_LIST_INDEX = "listIndex";

    // SharedPreference key for playerState
    private static final String PLAYER_STATE = "playerState";

    // UI element showing the song's title
    private TextView trackTitleView;

    // UI element showing the song's current playback position
    private TextView timeCurrentView;

    // Player UI
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Toast reused for status messages
    private Toast toast = null;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoader connectionHandle;

    // Default control colors until the toolbar theme is applied
    private int primaryColor = Color.WHITE & 0xdfffffff;
    /**
     * applyToolbarColors replaces both defaults with colors from the toolbar theme once the theme
     * or the swatch is known.
     */
    private int secondaryColor = Color.WHITE & 0xdfffffff;

    // Whether this app is allowed to set the ringtone
    private boolean ringtoneEnabled = false;

    // Whether this app is allowed to set the notification sound
    private boolean notificationSoundEnabled = false;

    // Whether this app is allowed to set the alarm sound
    private boolean alarmSoundEnabled = false;

    // Whether this app is allowed to share the ringtone
    private boolean shareEnabled = true;

    // Whether this app is allowed to show the share menu item
    private boolean shareMenuShown = true;

    // Whether timeCurrentView should be shown or hidden
    private boolean blinkState = false;

    // Connection to the audio player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once bindService succeeds. Everything that needs a live service
        // reference waits for this callback, including pending auto-play requests.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes a reference holder; get() can return null, which is why the later
            // steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // refreshPlayerUi does nothing unless the service holds this screen's playlist, so a
            // service busy with another list leaves the controls alone.
            refreshPlayerUi();
            // If the service is paused on this playlist when the screen reconnects, the time
            // display starts blinking again, just as a Paused broadcast would make it.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that is the same list, the
                // screen adopts the service's instance, so that the current index and playback
                // state match what is playing. A different non-empty list is left alone, so the
                // other playback is not replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter must be pointed at the adopted instance as well, otherwise
                        // the rows would show the old object's current track and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it gets this screen's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // The track index from the launch intent has priority. The return skips the
                // autoPlayPending branch, so only one start request is ever sent.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // A pending auto-play without an explicit index starts the first track.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The shared cache file is selected first. Only then is mergeAndDeleteCache called
            // with this screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194888_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            connectionHandle = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; blinkState records
        // which of the two the next tick applies. resetTimeBlink stops the timer and forces the
        // view back to visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports isPlaying(). Once
        // playback pauses or stops, the chain ends until refreshPlayerUi posts it again. A
        // position of -1 means the service has none, and the text then shows 0:00.
        public void run() {
            if (audioService != null) {
                // Update play position
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText(TIME_ZERO);
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                } else {   // For smaller screens
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText(TIME_ZERO);
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(this, 1000);
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Class methods
    //----------------------------------------------------------------------------------------------

    /**
     * Builds the "listening to" text for the given audio item.
     */
    private String describeNowPlaying(AudioItem item) {
        // Builds "title (artist, album, year)" and leaves out missing parts. For example, title
        // "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no artist,
        // album or year the bare title is used. A shareable uri is added after a space. An item
        // without a title falls back to its uri. A null item, or one with neither title nor uri,
        // passes empty text into the listening_to format string.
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
                // The parenthesised part is added only when at least one detail exists, so a track
                // with just a title never shows "()".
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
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
     * Sets the sound if external storage may be written, otherwise asks for the permission.
     */
    private void setAsSoundWithPermission(int menuGroup, int trackIndex) {
        // The pending values are stored before anything else, because permission answers arrive
        // later in onRequestPermissionsResult, which reads pendingTrackIndex to know which track
        // to set.
        pendingRingtoneType = menuGroup;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the explanation dialog comes first.
            // Its OK button then makes the actual request, with pendingRingtoneType as the request
            // code. Cancel, or dismissing the dialog, clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio194888.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                } else {
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The menu group is used as the request code, so onRequestPermissionsResult can tell
            // which sound type the grant was for.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuGroup);
            return;
        }
        // The permission is already granted, so the sound is set right away. MENU_GROUP_SHARE and
        // any other value fall through to default and do nothing.
        switch (menuGroup) {
            case MENU_GROUP_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // When the permission was already granted, the pending values are used synchronously and
        // can be cleared at once.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file.
     */
    private void loadPlaylistFile(long maxAge) {
        // maxAge is given in milliseconds; onCreate passes 24 hours or 0. The manager answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts. PlaylistManagerReceiver handles both,
        // and the second one makes it expand the playlist again.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.action.LOAD", null, this,
                Radio194888_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194888_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the track info dialog for the given item on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
        // The task and item fields are cleared at once, so a new track-info request can start. The
        // dialog work is posted to the handler, which keeps those calls on the main thread
        // whichever thread calls this method.
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog appears. The scroll
                    // offset is reset to the top because this is a new item, not a restored one.
                    removeDialog(DIALOG_INFO_PROGRESS);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode is written to both the local playlist and the service's playlist, because the
     * service may hold a different object or none. It is also saved under PLAYLIST_MODE, where
     * getPlaylistMode reads it for later expansions and loads. A null or empty message, as the
     * options menu passes, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit() writes synchronously, so a getPlaylistMode call right after this sees
                // the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, not through its playlist field. The value
     * is saved under REPEAT_MODE, where the PLAYLIST_LOADED handler reads it back when a saved
     * playlist is reloaded.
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
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills in the track info fields from the item and its stream metadata.
     */
    private void setTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcast;
        // StreamInfo.empty() is compared by reference and treated like null: both mean there is no
        // metadata, and the shoutcast section stays empty.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a stream song title, the dialog title becomes the item title, two line
            // separators, then the song, for example "Station", a blank line, then "Artist -
            // Song". Without a song title, the item title is used alone.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // metadata.status is tested only against zero: any nonzero value shows the online
            // text. The remaining lines list current and unique listeners, peak, maximum and
            // bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // rows for every track this method fills.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, and the caller tells them apart by `which`. Back or a
     * tap outside the dialog goes to cancelListener, so callers must clear pending state in both
     * places.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button while playing the current playlist, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while playing and while the service holds this screen's
        // playlist; in every other case play is shown. Each button is looked up lazily and skipped
        // when the layout has none.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Also called from CacheSyncTask's background thread. It returns false when the cache service
     * is not bound or the file name is null or empty, so a missing service counts as a missing
     * file.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. For a live stream whose uri equals
     * lastBadHtml, onPrepareDialog skips the network fetch and shows empty metadata.
     */
    private boolean isNewHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Explains why the app needs to write system settings and opens the settings screen.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackIndex) {
        // Opens the system screen where the user lets this package write settings. The result
        // comes back to onActivityResult as REQUEST_WRITE_SETTINGS, which continues with
        // setAsSoundWithPermission for the storage permission. The whole chain is: context menu,
        // write-settings check, storage permission, then setAsSound.
        pendingRingtoneType = menuGroup;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        } else {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        // Callers have already assigned newPlaylist to `playlist`, so the isIdentical check
        // compares the service's list with the new one. When they match, no index mapping is
        // needed. When the service holds a different playlist altogether, the method returns
        // without replacing it, so the other playback goes on.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it points at the item the
                    // service is actually playing. Otherwise the playing item is looked up in the
                    // new list, first by identity and then by uri. For example, a track at index 4
                    // in the old list and index 6 in the new one gives setCurrentIndex(6).
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that the rows drawn from the new list show the
                // real player state. This also happens when the service had no playlist before.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so quick taps, such as toggling shuffle twice, replace the text instead
     * of queueing several toasts.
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
     * Applies the control colors derived from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // -1 means no color was supplied, so the text color of the toolbar theme is used. If the
        // theme attribute cannot be resolved, primaryColor keeps its current value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and alpha but paints all of it in primaryColor.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the service that sets the selected track as ringtone, notification or alarm sound.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones. Each failure shows its own toast and returns.
        // getSoundTypeName throws for any type other than ringtone, notification or alarm, so
        // callers must pass one of those three.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService does the work. It receives the item, the playlist folder that locates
        // the file, and the RingtoneManager type, and replies with RINGTONE_SET or ERROR local
        // broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear this cache, unlike
     * trackTitleView and seekBar.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts playing the given track of the current playlist.
     */
    private void playTrack(int position) {
        // The current index moves even when playback cannot start, so a click with no bound
        // service still selects the row. recycler must already exist, because it is used without a
        // null check.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The service is given this screen's playlist before the play intent, and the intent
            // carries the position, so the service plays exactly this row.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi set the title again from the
            // service, because it writes the title only when trackTitleView is null.
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind it.
            // onServiceConnected then refreshes the UI instead of refreshPlayerUi being called
            // here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so onSaveInstanceState can store
        // the text across a rotation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(int ringToneType) {
        int nameResId;
        switch (ringToneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringToneType);
            }
        }
        return getString(nameResId);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, returns false and hides or blocks the ringtone option.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Called when an item in the RecyclerView is clicked.
     *
     * @param position The position that was clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when a context menu is about to be displayed.
     *
     * @param menu     The menu to be displayed.
     * @param position The position of the selected item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Bail out if there is no list of tracks or if track index is invalid
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Each entry uses the track position as its item id, so onContextItemSelected can read the
        // position back from getItemId(). The group id chooses the action.
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone option also needs telephony, which matches the check in setAsSound.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194888_activity_title);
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
        // parentChecker decides, with the "material" key, whether the parent activity can be
        // reached for up navigation.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user may come back from the settings screen without changing anything, so
        // canWriteSettings is checked again instead of trusting the result code. If permission is
        // now granted and a request is still pending, the storage-permission step runs next;
        // otherwise the pending values are dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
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
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play works only with a bound service. The current playlist is handed over again each
        // time, so the service plays this screen's list, starting at its current index, or at 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist already ensures audioService is not null. When the service
            // holds another list or none, only the local index moves and the rows are redrawn;
            // nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, such as SHUFFLE, switches back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
            // the cycle starts from OFF, so the first press gives ONE_TRACK. A null repeatMode, or
            // a mode the switch does not list, changes nothing.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String toastText;
            if (repeatMode != null) {
                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;
                    }

                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;
                    }

                    default:
                        return;
                }
                setRepeatMode(repeatMode, toastText);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id holds the track position set by onCreateItemContextMenu. An id of -1 marks
        // an entry that belongs to no track, so the superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        AudioItem audioItem;
        switch (item.getGroupId()) {
            case MENU_ID_TRACK_INFO: {
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(position);

                if (audioItem == null) {
                    break;
                }

                audioItem.type.isLiveStream();
                // gettingTrackInfo must be set before showDialog, because onPrepareDialog for the
                // progress dialog reads it to choose and start the metadata task.
                gettingTrackInfo = audioItem;
                showDialog(DIALOG_INFO_PROGRESS);
                break;
            }

            case MENU_GROUP_RINGTONE: {
                // The enabled flag is checked again here because the menu entry is only added when
                // it is true. Without write-settings permission the settings screen comes first,
                // and storage permission is asked afterwards.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(MENU_GROUP_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                }

                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(MENU_GROUP_NOTIFICATION, position);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, position);
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(MENU_GROUP_ALARM, position);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, position);
                }
                break;
            }

            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    String trackText;
                    // Flag indicating whether user clicked on a real track
                    boolean showShareIntent = true;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackText = describeNowPlaying(trackItem);
                        } else {
                            showShareIntent = false;
                            trackText = "";
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        showShareIntent = false;
                        trackText = "";
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    intent = null;
                    if (showShareIntent) {
                        // If we have no text to send back, just fill in something
                        if (trackText.length() == 0) {
                            // Used when describeNowPlaying gave empty text: the share text then
                            // names the station at stationIndex.
                            trackText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackText);
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case MENU_ID_PLAY_ORIGINAL_RECORDING: {
                // Bail out if we're missing anything important
                if (playlist == null) {
                    break;
                }
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
                    break;
                }

                // Download the item and play it when the download is done
                int pendingIntentId = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String itemTitle = trackItem.title;

                // This play intent waits inside a PendingIntent until the download finishes. It
                // carries everything AudioService needs without this activity: track index,
                // playlist id, manager prefix, optional title and a pending intent that reloads
                // the playlist file.
                Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio194888_PlaylistManager.getPrefix());
                if (itemTitle != null && !itemTitle.isEmpty()) {
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
                }

                intent = Radio194888_PlaylistManager.createLoadIntent(this, "Radio194888_playlist.json");
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                PendingIntent retryOrAutoPlayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);

                if (retryOrAutoPlayIntent != null) {
                    // A bound cache service is called directly. Without it, a DOWNLOAD
                    // start-service intent with the same uri, autoplay flag and play intent does
                    // the same job.
                    if (audioCacheService != null) {
                        audioCacheService.download(trackItem.uri, false, true, retryOrAutoPlayIntent);
                    } else {
                        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                retryOrAutoPlayIntent);
                        startService(serviceIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }

            case MENU_ID_DOWNLOAD_FILE: {
                if (playlist != null) {
                    // If something's gone wrong, bail out
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(trackItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; without one the action is silently ignored.
            case MENU_ID_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem == null) {
                        break;
                    }

                    audioCacheService.cancelDownload(trackItem.uri);
                }
                break;
            }

            case MENU_ID_PLAY_AUDIO:
            case MENU_ID_PLAY_CACHED_AUDIO: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop apply only when the chosen row is the current track of the list the
            // service is holding. Any other row does nothing.
            case MENU_ID_PAUSE: {
                // Only applies if the selected item is the current track of the playing playlist
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Tell the media player service to pause
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case MENU_ID_STOP: {
                // Only applies if the selected item is the current track of the playing playlist
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Tell the media player service to stop
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // For the current track of the service's list, playback stops first and the stored
            // progress goes back to 0. For any other row, only the progress is reset, and only
            // when the cache service is bound. The rows are redrawn only when something changed.
            case MENU_ID_RESET: {
                if (audioService != null && playlist != null) {
                    boolean proceed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        proceed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        proceed = true;
                    }

                    if (proceed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case MENU_ID_DELETE_FILE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when a guard inside the case made it do nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194888_activity_title);

        // The controls are inflated from radio_controls into the stub, and the stub is hidden when
        // inflation gives no view.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(0xffffffff);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up the play button for click events
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set up the pause button for click events
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set up stop button click event
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler: playTrack, onClick and the receivers use it
        // without null checks.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores the dialog, track-info and refresh state saved by onSaveInstanceState. A
        // restored gettingTrackInfo means a metadata fetch was running, so the dialog counts as
        // showing.
        if (state != null) {
            showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
            wasShowingTrackInfo = showingTrackInfo;

            lastBadHtml = state.getString(LAST_BAD7_HTML);

            gettingTrackInfo = (AudioItem) state.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) wasShowingTrackInfo = true;

            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restore status text
            statusText = state.getString(STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = state.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Auto-play extras are read only on a fresh start, not after recreation, so a rotation
        // does not restart the requested track.
        if (intent != null && state == null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // Check the playlist here to see if it's expandable
        if (!Radio194888_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194888_track_types,
                    R.array.Radio194888_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload the playlist if it's more than 24 hours old, unless track info is shown
                if (!showingTrackInfo && !wasShowingTrackInfo) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. While track info is showing, 0
                    // is passed instead.
                    loadPlaylistFile(24 * 60 * 60 * 1000L);
                } else {
                    loadPlaylistFile(0);
                }
            } else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194888/radio_playlist_586937_236164_194888";
                expander = expander.withResources(this,
                        R.array.Radio194888_track_files,
                        R.array.Radio194888_track_titles,
                        R.array.Radio194888_track_descriptions,
                        R.array.Radio194888_track_types);
                // A fixed list starts with repeat OFF and with the shuffle mode saved in
                // preferences.
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Preserve status in case device has been rotated
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194888_track_types,
                        R.array.Radio194888_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio194888_PlaylistManager.isExpanding(this)) {
                // After a rotation, need to keep updating the status
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept in `rotation` as one of the Surface.ROTATION_* values; -1 stays when no display
            // is available.
            rotation = display.getRotation();
        }
        // -1 applies colors from the toolbar theme now. onToolbarSwatchReady may apply computed
        // colors later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // These are managed dialogs: onCreateDialog runs once per id, and onPrepareDialog runs
        // before each showing.
        switch (dialogId) {
            // Show track info in an alert dialog box
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)

                        .setView(trackInfoView)

                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // shown again after the next recreation.
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })

                        .create();
            }

            // Show progress indicator while getting track info
            case DIALOG_INFO_PROGRESS: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running task and removes the dialog, so the
                        // next request creates and prepares it from scratch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_INFO_PROGRESS);
                        }
                    }
                });
                return pd;
            }

            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater factory = getMenuInflater();
        factory.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon, or removed from the menu
        // when sharing is off.
        if (shareMenuShown) {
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

        // The refresh item is kept so updateRefreshItem can expand its action view as progress. If
        // a refresh started before the menu existed, startProgressWhenReady is true and the
        // progress starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(factory, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Load the ad
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stop the metadata task if it is still running
        if (metadataTask != null) {
            // cancel(true) also interrupts the task's worker thread.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            // The scroll position and playback state are saved before the manager rebuilds the
            // list, so they can be restored once it is done.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            // The shuffle items leave processed false, so they are also offered to the superclass,
            // which decides the return value.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }

            // The service's now-playing text is preferred, unless it is the no_track placeholder,
            // and a shareable uri is added after it. Without a current service track, the
            // playlist's current item is described. When the text is still empty, the station name
            // is used.
            case R.id.share: {
                String trackText = "";

                // Figure out what to share
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackName);
                    }

                    // If the item is a link, append it too
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (trackText.length() > 0) {
                                trackText += " ";
                            }
                            trackText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = describeNowPlaying(playlist.getCurrentItem());
                }

                // If we have no text to send, just fill in something
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                processed = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }

            default:
                break;
        }

        if (!processed) {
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
        // The list position and current track are saved on every pause, so they survive even when
        // the process is killed later.
        super.onPause();

        // Save the list position and current track
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Every optional section (artist, album, year, shoutcast, description) shows its
                // heading, divider and text only when its value is non-empty; otherwise all three
                // are set to GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (scLine != null) {
                            scLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView knows its content height; an earlier scrollTo could
                                // be clamped to 0.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Start metadata task while the progress dialog is showing
            case DIALOG_INFO_PROGRESS: {
                // The fetch starts here, while the progress dialog is being prepared. Live streams
                // use StreamInfoTask unless their uri equals lastBadHtml, in which case empty info
                // is shown at once. Assets use AssetInfoTask, and remote files use RemoteInfoTask.
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.gettingTrackInfo = audioItem;
                            Radio194888LoadListener7 listener = new Radio194888LoadListener7(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        this.gettingTrackInfo = audioItem;
                        Radio194888LoadListener loadListener = new Radio194888LoadListener(this, audioItem);

                        // Does the item refer to an asset (instead of a remote location)?
                        if (audioItem.isAsset()) {
                            // Look for track info in the assets
                            AssetInfoTask assetInfoTask = new AssetInfoTask(loadListener);
                            metadataTask = assetInfoTask;
                            try {
                                // The playlist folder is put in front of the asset path: folder
                                // "a" with uri "b.mp3" opens "a/b.mp3". An empty or null folder
                                // leaves the uri unchanged.
                                String filePath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                assetInfoTask.execute(getAssets().openFd(filePath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                this.gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Look for track info at the remote location
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(loadListener);
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // Get rid of the progress dialog on the main thread
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty
        switch(requestCode) {
            // The request code is the menu group passed by setAsSoundWithPermission. An empty
            // grantResults array means the request was cancelled, and a denial does nothing.
            case MENU_GROUP_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared on every path, including codes passed to the superclass.
        // setAsSound has already read pendingTrackIndex above.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload playlists, if necessary
        if (playlistExpandable)  {
            AdManager.refresh();
            PlaylistStatus thisPlaylistStatus = Radio194888_PlaylistManager.readStatus(this);
            if (thisPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (thisPlaylistStatus == PlaylistStatus.SAVED) {
                    loadPlaylistFile(24 * 60 * 60 * 1000L);
                }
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
        // Marks that the activity is being kept across a configuration change; onPause sets the
        // flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // A running fetch is saved, so onCreate can treat the dialog as showing and restart the
        // fetch after recreation.
        if (gettingTrackInfo != null) {
            state.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }

        state.putString(LAST_BAD7_HTML, lastBadHtml);

        // Save info about showing track info dialog
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view, because the field keeps only the last
            // restored or saved value.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save track info in case the user changes the device orientation
        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save state of the Refresh action
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save status text
        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Figure out what type of player the user wants to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service if not already bound
        if (!serviceBound) {
            // START with BIND_AUTO_CREATE creates the service if needed. serviceBindRequested
            // stops a second bind while the first one is still pending.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register a listener to receive playback state change messages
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

        // Register a listener to receive playlist status change messages
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the play time
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist
        if (playlistExpandable) {
            if (!Radio194888_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the cache sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service
        if (serviceBound) {
            // The flags are reset after unbinding, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the receivers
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
            // Ends the progressUpdater chain that refreshPlayerUi posts on the time view.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // The title view and seek bar are looked up again after a restart. A null trackTitleView
        // also makes refreshPlayerUi set the title again.
        trackTitleView = null;
        seekBar = null;
        resetTimeBlink();

        // Make sure we get rid of the refresh action progress indicator when we stop
        hideRefreshProgress();
    }

    /**
     * Called when the toolbar colors have been computed.
     *
     * @param swatch       The desired background color
     * @param correctColor The color used for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int correctColor) {
        // A swatch of -1 means none was computed, and the controls keep their background.
        // correctColor is passed on either way, and -1 there falls back to the theme.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(correctColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays.
     */
    private void expandPlaylist() {
        // The manager gets a playlist with only the path and modes set, through its static
        // setCurrentPlaylist, before EXPAND starts. The resource-array ids tell it what to expand,
        // and SAVE_AFTER_EXPANDING makes it write the JSON file afterwards. The result arrives as
        // PLAYLIST_EXPANDED or ERROR, and both hide the progress.
        Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194888_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194888/radio_playlist_586937_236164_194888";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio194888_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194888_track_files);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194888_track_titles);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194888_track_descriptions);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194888_track_types);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194888_playlist.json");
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh progress
        updateRefreshItem();
    }

    /**
     * updates the UI with the current playlist
     */
    private void refreshList() {
        // The first call creates the adapter with `this` as context and both listeners; later
        // calls only swap its playlist.
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio194888));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll back to the last saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt(MRU_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // Start any requested automatic playback
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Returns a SharedPreferences settings object for this activity
     *
     * @return Returns settings object
     */
    private SharedPreferences getPrefs() {
        // A named preference file that holds the shuffle and repeat modes. It is separate from the
        // getPreferences file used for the scroll position.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the playlist mode for the current playlist
     *
     * @return The playlist mode for the current playlist
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String saved = prefs.getString(PLAYLIST_MODE, null);
            if (saved != null) {
                // valueOf throws IllegalArgumentException when the saved name is not a ShuffleMode
                // constant.
                mode = Playlist.ShuffleMode.valueOf(saved);
            }
        }

        // Fallback order: the local playlist's mode, then the service's mode, then SEQUENTIAL.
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
     * Saves the list position, player state and current track in the preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Get the adapter position of the first completely visible view
            int firstVisiblePosition;
            // Returns -1 when no row is fully visible, as with an empty list; that is stored as 0
            // so the later scrollToPosition stays in range.
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            int scrollBackPosition = firstVisiblePosition;

            // Save the list index so we can scroll back when we come back in
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(MRU_LIST_INDEX, scrollBackPosition);
                    // Playback state and index are written only with a playlist, and nothing at
                    // all is saved while layoutManager is null.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if audio player is playing the current playlist
     *
     * @return true if audio player is playing the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds the same playlist, whatever its playback state, so
        // callers check isPlaying() or getState() on their own.
        boolean playingCurrentPlaylist = false;

        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist())) {
            playingCurrentPlaylist = true;
        }
        return playingCurrentPlaylist;
    }

    /**
     * Stops the blink timer and makes sure the time is being shown.
     */
    private void resetTimeBlink() {
        // Needs both the timer and the view. Without a view the timer is not stopped either.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if we are allowed to modify system settings
     *
     * @return true if we are allowed to modify system settings, or false if permission
     * should be granted
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), writing system settings needs no runtime permission, so
        // true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows the refresh progress, or remembers to do so once the menu item exists.
     */
    private void updateRefreshItem() {
        // Expanding the action view is what shows the progress. Before the menu exists, the flag
        // asks onCreateOptionsMenu to do it later.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText(TIME_ZERO);
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the title, time and buttons from the player service state.
     */
    private void refreshPlayerUi() {
        // Acts only while the service holds this screen's playlist. The title is taken from the
        // service only when no title view is cached.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : TIME_ZERO);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Pending callbacks are removed before posting, so only one progressUpdater
                    // chain runs at a time.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText(TIME_ZERO);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.action.SAVE", null, this,
                Radio194888_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194888_playlist.json");
        // The manager reads the playlist from its static current-playlist slot, so the slot must
        // be set before the SAVE intent starts.
        Radio194888_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives status messages from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(what)) {
                // sameList is computed before `playlist` is replaced. It is true when the service
                // has no playlist or holds the same list as the old local one, and only then does
                // the service get the new instance.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist starts with the saved repeat mode (OFF when none is saved) and
                // the shuffle mode from getPlaylistMode().
                SharedPreferences prefs = getPrefs();
                String repeatName = prefs != null ? prefs.getString(REPEAT_MODE, null) : null;
                // A saved name such as "ALL_TRACKS" is turned back into the enum; valueOf throws
                // when the name is unknown.
                Playlist.RepeatMode savedRepeat = repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio194888_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncPlayerPlaylist(playlist);
                    refreshList();
                    // The loaded list is saved again right away, carrying the repeat and shuffle
                    // modes just applied.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // Restores the paused blink in case the service was already paused on this
                    // list when the load finished.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(what)) {
                // The saved playlist could not be loaded, so expand it again
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(what)) {
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // A freshly expanded list always starts with repeat OFF, unlike a loaded one,
                // which takes the saved repeat mode.
                Playlist.RepeatMode savedRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffle = getPlaylistMode();
                Playlist newPlaylist = Radio194888_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncPlayerPlaylist(playlist);
                    refreshList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.renbelix.narodnamuzika.Radio194888.PlaylistManager.broadcast.ERROR".equals(what)) {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
                    // UI, by stopping the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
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
     * Receives status information from the media player service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String what = intent.getAction();
            // Broadcasts are ignored while the service holds another playlist or none, so another
            // list's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(what)) {
                String stringState = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringState)) {
                    // Preparing already counts as playing for the buttons. The position resets to
                    // 0 and the title takes the service's now-playing text.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(TIME_ZERO);
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // A stopped player blanks the title, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        refreshPlayerUi();

                        // Switch UI to indicate play state
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    }

                    case Paused: {
                        // Switch UI to indicate pause state
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Update the UI
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(what)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(what)) {
                String newText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the service is stopped and the
                // title holds real text, the new text is blanked. For example, a Stopped state
                // with title "Song" sets "" instead of the incoming text.
                if (newText == null || newText.length() == 0)
                    newText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(what)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs doInBackground on a worker thread and reads the activity's playlist and services
         * directly, so it must be set before execute.
         */
        Radio194888 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles each playlist item's cache record with the files on disk and with the player.
         * The returned Boolean says whether any record changed and the rows need redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return new Boolean(false);
            }

            boolean textChanged = false;

            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            int itemCount = activity.playlist.size();

            if (activity.audioService != null) {
                // Get now-playing data
                boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                // For a different list, current is compared against AudioItem.empty(), so
                // isCurrent is expected to stay false for every item.
                if (same) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                // Loop through items
                for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String fromUri = item.uri;
                    boolean isCurrent = item.isSameAs(currentItem);

                    if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                        // If a downloaded file is no longer available, clear its downloaded state
                        if (cacheItem.downloaded) {
                            // The record says downloaded, but the file may be gone: then the
                            // downloaded flag is cleared.
                            boolean cachedFileExists = activity.isCachedFileAvailable(cacheItem.fileName);
                            if (!cachedFileExists) {
                                activity.audioCacheService.setDownloaded(fromUri, false);

                                // Remember to force a UI update
                                textChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // The state is DOWNLOADED without the flag: the flag is set when the
                            // file exists, and the state goes back to NONE when it does not.
                            boolean cachedFileExists = activity.isCachedFileAvailable(cacheItem.fileName);
                            if (cachedFileExists) {
                                activity.audioCacheService.setDownloaded(fromUri, true);
                            } else {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }

                            // Remember to force a UI update
                            textChanged = true;
                        }

                        // Start downloads of queued items
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued downloads start only on an unmetered network, and only for downloadable items
                        // that are not streams.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.enqueueDownload(item.uri);
                            }
                        }

                        // Items no longer being played are marked stopped
                        else if (cacheState == CacheItem.CacheState.PLAYING
                                || cacheState == CacheItem.CacheState.STREAMING) {
                            // Items marked PLAYING or STREAMING that are not the service's current
                            // item of this list are set to STOPPED, so no row keeps a stale
                            // playing badge.
                            if (!same || !isCurrent) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);

                                // Remember to force a UI update
                                textChanged = true;
                            }
                        }
                    }

                    // If the item is the current media service item, make sure the cache
                    // state is updated accordingly
                    if (!same || !isCurrent) {
                        continue;
                    }

                    // For the current item, the player's live state decides the record: STREAMING
                    // or PLAYING while playing, PAUSED while paused. Any other state leaves the
                    // record as it is.
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                        } else {
                            activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                        }
                        textChanged = true;
                    } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);

                        // Remember to force a UI update
                        textChanged = true;
                    }
                }
            } else {
                // Loop through items
                for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String fromUri = item.uri;

                    if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                        // If a downloaded file is no longer available, clear its downloaded state
                        if (cacheItem.downloaded) {
                            boolean cachedFileExists = activity.isCachedFileAvailable(cacheItem.fileName);
                            if (cachedFileExists) {
                                continue;
                            }
                            activity.audioCacheService.setDownloaded(fromUri, false);
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean cachedFileExists = activity.isCachedFileAvailable(cacheItem.fileName);
                            if (cachedFileExists) {
                                activity.audioCacheService.setDownloaded(fromUri, true);
                            } else {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }

                        // Remember to force a UI update
                        textChanged = true;
                    }
                }
            }

            return new Boolean(textChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task skips the redraw.
            if (!isCancelled()) {
                Boolean textChanged = (Boolean) result;
                if (textChanged && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
